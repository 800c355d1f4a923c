/*
 * Shows, hides and stacks fragments on a FragmentActivity through support FragmentManager
 * transactions. Long-lived fragments are added once in a hidden state, and the animation name is
 * stored in a static weak map. Later DisplayFragment or TransitionFragment calls show them,
 * calling FillView first on any IInitFragment and usually pushing a back-stack entry named after
 * the simple class name. SetCustomAnimations reads the stored name and falls back to the fade
 * style. Every commit here allows state loss and drops any IllegalStateException it throws.
 */
package com.teltalin.teltalin.Common;

import android.os.Build;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.teltalin.teltalin.IInitFragment;
import com.teltalin.teltalin.TeltaLin_App;
import com.teltalin.teltalin.R;

import java.util.WeakHashMap;

public class Fragments
{
    /**
     * Animation names keyed by fragment instance. The keys are weak, so an entry goes with its
     * fragment once nothing else holds it.
     */
    private static WeakHashMap<Fragment, String> mAnimations = new WeakHashMap<Fragment, String>();

    public final static String SlideLeftRight = "slideLeftRight";
    public final static String SlideUpDown = "slideUpDown";
    public final static String FadeInOut = "fadeInOut";
    public final static String PopInOut = "fadeInOut";
    public final static String SlideRightLeft = "slideRightLeft";

    // Initialize and leave fragments alive even if they are not current
    // hides all those fragments that are not active and displays it
    // otherwise
    public static <T extends Fragment> T InitializeLifeTimeFragment(FragmentActivity parent, T fragment, int resourceOfViewGroup,
                                                                    String animationName)
    {
        FragmentTransaction transact = parent.getSupportFragmentManager().beginTransaction();
        // The tag is the fully qualified class name. Back-stack entries use the simple name
        // instead (see GetStackName).
        transact.add(resourceOfViewGroup, fragment, fragment.getClass().getName());

        // Added and hidden in one transaction, so the fragment is attached but never drawn until a
        // later show. No back-stack entry is made, so Back and CloseAllFragments leave it in
        // place.
        transact.hide(fragment);

        try
        {
            // If the commit throws IllegalStateException, the exception is dropped and the
            // animation name below is still recorded.
            transact.commitAllowingStateLoss();
        } catch (IllegalStateException ex)
        {
        }

        // Read back by SetCustomAnimations whenever this same instance is shown.
        mAnimations.put(fragment, animationName);
        return fragment;
    }


    private static void DoInitFragment(Fragment fragment)
    {
        // Null fragments are skipped without error.
        if (fragment == null)
        {
            return;
        }

        // Runs before the transaction is built, so the view is filled before the show takes
        // effect.
        if (fragment instanceof IInitFragment)
        {
            ((IInitFragment) fragment).FillView();
        }
    }


    static void SetCustomAnimations(FragmentTransaction transact, Fragment fragment)
    {
        String animationName = mAnimations.get(fragment);
        // A fragment never passed to InitializeLifeTimeFragment has no entry. It then gets
        // FadeInOut, which maps to the pop_in and pop_out animations.
        if (animationName == null)
        {
            animationName = Fragments.FadeInOut;
        }

        // Names are compared by reference, so callers should pass these constant fields. A string
        // with the same text built at runtime falls through to the final else.
        if (animationName == Fragments.SlideLeftRight)
        {
            transact.setCustomAnimations(R.anim.slide_in, R.anim.slide_out, R.anim.slide_in, R.anim.slide_out);
        }
        else if (animationName == Fragments.SlideUpDown)
        {
            transact.setCustomAnimations(R.anim.slide_up, R.anim.slide_down, R.anim.slide_up, R.anim.slide_down);
        }
        else if (animationName == Fragments.FadeInOut)
        {
            transact.setCustomAnimations(R.anim.pop_in, R.anim.pop_out, R.anim.pop_in, R.anim.pop_out);
        }
        else if (animationName == Fragments.SlideRightLeft)
        {
            transact.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right, R.anim.slide_in_right, R.anim.slide_out_right);
        }
        else // it will be normal
        {
            transact.setCustomAnimations(R.anim.abc_fade_in, R.anim.abc_fade_out, R.anim.abc_fade_in, R.anim.abc_fade_out);
        }
    }

    public static void CloseAllFragments(FragmentActivity parent)
    {
        // A null name with the inclusive flag pops every back-stack entry.
        parent.getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    public static String GetStackName(Fragment fragment)
    {
        // Used as the back-stack entry name by TransitionFragment and DisplayFragment.
        return fragment.getClass().getSimpleName();
    }

    public static void DisplayDialogFragment(FragmentActivity parent, DialogFragmentExt dlgFragment)
    {
        DoInitFragment(dlgFragment);
        FragmentTransaction transact = parent.getSupportFragmentManager().beginTransaction();
        SetCustomAnimations(transact, dlgFragment);

        // Placed in the dialog_container view. The unnamed back-stack entry lets Back remove it
        // again.
        transact.add(R.id.dialog_container, dlgFragment, dlgFragment.getClass().getName());
        transact.addToBackStack(null);

        try
        {
            transact.commitAllowingStateLoss();
        } catch (IllegalStateException ex)
        {
        }
    }

    public static void DisplayFragment(FragmentActivity parent, Fragment fragment)
    {
        // Defaults to pushing a back-stack entry.
        DisplayFragment(parent, fragment, true);
    }

    public static void TransitionFragment(FragmentActivity parent, Fragment currFragment, Fragment fragment, boolean hideFragment)
    {
        DoInitFragment(fragment);
        FragmentTransaction transact = parent.getSupportFragmentManager().beginTransaction();

        // Phones get the stored per-fragment animation only below Lollipop and none on newer
        // versions. Tablets always get slide up and down, whatever name was stored.
        if (!TeltaLin_App.isTablet(parent))
        {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            {
                SetCustomAnimations(transact, fragment);
            }
        }
        else
        {
            transact.setCustomAnimations(R.anim.slide_up, R.anim.slide_down, R.anim.slide_up, R.anim.slide_down);
        }
        // With false, the current fragment stays visible under the new one.
        if (hideFragment)
        {
            transact.hide(currFragment);
        }

        transact.show(fragment);
        // Back reverses both the hide and the show in one step.
        transact.addToBackStack(GetStackName(fragment));

        try
        {
            transact.commitAllowingStateLoss();
        } catch (IllegalStateException ex)
        {
        }
    }

    public static void DisplayFragment(FragmentActivity parent, Fragment fragment, boolean addToBackStack)
    {
        DoInitFragment(fragment);
        FragmentTransaction transact = parent.getSupportFragmentManager().beginTransaction();

        // This transaction only shows the fragment, so it must already be added, for example by
        // InitializeLifeTimeFragment.
        SetCustomAnimations(transact, fragment);
        transact.show(fragment);

        // Without an entry, Back does not hide the fragment again.
        if (addToBackStack)
        {
            transact.addToBackStack(GetStackName(fragment));
        }

        try
        {
            transact.commitAllowingStateLoss();
        } catch (IllegalStateException ex)
        {
        }
    }
}
