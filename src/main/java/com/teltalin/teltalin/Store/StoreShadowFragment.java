/*
 * Fragment whose only job is to inflate the shadow_fragment layout, without attaching it to the
 * container, and to keep the resulting view in mShadowView.
 */
package com.teltalin.teltalin.Store;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.teltalin.teltalin.R;

public class StoreShadowFragment extends Fragment {
    View mShadowView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mShadowView = inflater.inflate(R.layout.shadow_fragment, container, false);
        return mShadowView;
    }
}
