/*
 * Holds a banner's name, title and URL, all fixed by the constructor; only the title and URL can
 * be read back.
 */
package com.evnerex.wawaji_android.data;

public class BannerItem {
    private String url;
    private String title;
    private String name;

    public BannerItem(String name, String title, String url) {
        this.name = name;
        this.title = title;
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }
}
