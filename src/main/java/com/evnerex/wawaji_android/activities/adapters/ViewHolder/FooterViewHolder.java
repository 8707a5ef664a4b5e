/*
 * Holds the footer row's root view and its text view so an adapter can show load-state text below
 * a list.
 */
package com.evnerex.wawaji_android.activities.adapters.ViewHolder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.evnerex.wawaji_android.R;

public class FooterViewHolder extends RecyclerView.ViewHolder {
    public final View rootView;
    public TextView footerText;

    public FooterViewHolder(View view) {
        super(view);
        this.rootView = view;
        this.footerText = (TextView) view.findViewById(R.id.footer);
    }
}
