// Stand-in for the small banner library's click listener.
package com.youth.banner.listener;

public interface OnBannerListener {
    void OnBannerClick(int position);
}
