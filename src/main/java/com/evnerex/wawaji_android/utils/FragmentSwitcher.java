/*
 * Shows one fragment in a container in place of another inside a single transaction. The target is
 * added the first time and shown after that, and the old fragment is hidden rather than removed,
 * so it stays alive between switches.
 */
package com.evnerex.wawaji_android.utils;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.evnerex.wawaji_android.fragments.BaseFragment;

public class FragmentSwitcher {
    public static void switchFragment(FragmentManager fragmentManager, BaseFragment from, BaseFragment to, int containerId) {
        LogUtils.logError(FragmentSwitcher.class.getName(), to.getFragmentTag());
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // With no current fragment, the target is added without checking for a fragment already
        // under its tag.
        if (from == null) {
            transaction.add(containerId, to, to.getFragmentTag());
        } else if (from == to) {
            transaction.commitAllowingStateLoss();
            return;
        } else {
            transaction.hide(from);
            // Adds the fragment only when it is neither attached nor found by tag; otherwise it is
            // shown, which avoids a second instance in the container.
            if (!to.isAdded() && fragmentManager.findFragmentByTag(to.getFragmentTag()) == null) {
                transaction.add(containerId, to, to.getFragmentTag());
                LogUtils.logError(FragmentSwitcher.class.getName(), "isAdded false");
            } else {
                transaction.show(to);
                LogUtils.logError(FragmentSwitcher.class.getName(), "isAdded true");
            }
        }
        // Allows the commit after the activity has saved its state, at the cost of losing the
        // change if that state is restored.
        transaction.commitAllowingStateLoss();
    }
}
