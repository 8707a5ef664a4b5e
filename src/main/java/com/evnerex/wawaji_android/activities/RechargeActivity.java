/*
 * Hosts RechargeFragment as a standalone screen, passing "show_back" as true and placing the
 * fragment into main_container through FragmentSwitcher, with null given as the fragment it
 * replaces.
 */
package com.evnerex.wawaji_android.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.evnerex.wawaji_android.R;
import com.evnerex.wawaji_android.fragments.RechargeFragment;
import com.evnerex.wawaji_android.utils.FragmentSwitcher;

public class RechargeActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recharge);

        FragmentManager fragmentManager = getSupportFragmentManager();

        Bundle args = new Bundle();
        args.putBoolean("show_back", true);
        RechargeFragment fragment = RechargeFragment.newInstance(args);

        FragmentSwitcher.switchFragment(fragmentManager, null, fragment, R.id.main_container);
    }
}
