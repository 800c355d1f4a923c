/*
 * Empty subclass of StoreFragment that adds only a public no-argument constructor.
 */
package com.teltalin.teltalin.Store;

import com.teltalin.teltalin.StoreFragment;

public class NewStoreFragmentBase extends StoreFragment {

    public NewStoreFragmentBase() {
        // Required empty public constructor
    }

}
