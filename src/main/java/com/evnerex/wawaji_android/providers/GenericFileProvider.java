/*
 * Empty FileProvider subclass; all behavior comes from the support library class.
 */
package com.evnerex.wawaji_android.providers;

import android.support.v4.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
