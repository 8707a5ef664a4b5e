/*
 * Gives every fragment do-nothing hooks that the hosting screens call. Subclasses override only
 * the hooks they need.
 */
package com.evnerex.wawaji_android.fragments;

import android.support.v4.app.Fragment;

/**
 * Base of the app's fragments. The tag is unique per instance, so two fragments of one class can
 * live in the same FragmentManager.
 */
public class BaseFragment extends Fragment {

    public String getFragmentTag() {
        // The tag comes from the class name and the hex of the identity hash, for example
        // HomeFragment@1b6d3586, so two instances of one class get different tags.
        return getClass().getSimpleName() + "@" + Integer.toHexString(hashCode());
    }

    /**
     * Called when the shown fragment's tab is selected again. Does nothing by default.
     */
    public void refresh() {
    }

    /**
     * Loads the fragment's data again from the start. Does nothing by default.
     */
    public void reload() {
    }

    /**
     * Returns true when the fragment consumed the back press. By default it does not.
     */
    public boolean handleBackPressed() {
        return false;
    }

    /**
     * The fragment's own back button: goes back as the hosting activity's back key would.
     */
    public void handleBack() {
        // getActivity() is null once the fragment is detached, so this must be called only while
        // the fragment is attached.
        getActivity().onBackPressed();
    }
}
