/*
 * Abstract RecyclerView.Adapter subclass with no members, using the raw adapter type.
 */
package com.evnerex.wawaji_android.utils;

import android.support.v7.widget.RecyclerView;

public abstract class BaseAdapter extends RecyclerView.Adapter {
}
