/*
 * Works only with a LinearLayoutManager, because it relies on findLastVisibleItemPosition. Three
 * fields hold the paging state: onScrolled advances them, and reset and onLoadFailed roll them
 * back. The owner calls reset when it reloads page 1 and onLoadFailed when a page request fails.
 */
package com.evnerex.wawaji_android.listeners;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Asks for the next page when the user scrolls down to the last item. The caller loads page 1
 * itself, so the first call carries 2. A requested page is pending until the item count grows;
 * a page that adds nothing leaves it pending, which ends the paging until reset().
 */
public abstract class EndlessRecyclerOnScrollListener extends RecyclerView.OnScrollListener {

    /**
     * Read on every scroll for the item count and the last visible row.
     */
    private LinearLayoutManager layoutManager;
    private int currentPage = 1;
    /**
     * The item count when the pending page was requested. A larger count later means that page has
     * arrived.
     */
    private int previousTotal = 0;
    private boolean loading = false;

    public EndlessRecyclerOnScrollListener(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        int totalItemCount = layoutManager.getItemCount();
        // Example: page 2 was asked for with 20 items. Once the adapter holds 40, loading clears
        // and the next page can be requested.
        if (loading && totalItemCount > previousTotal) {
            loading = false;
        }
        // Fires only on downward scrolls that bring the last row into view. Example: with 20
        // items, a last visible position of 19 meets 19 >= 19, so page 2 is requested with
        // previousTotal 20.
        if (!loading && dy > 0 && layoutManager.findLastVisibleItemPosition() >= totalItemCount - 1) {
            currentPage++;
            // Stores the count before the new page arrives, so the check above can tell when it
            // grows.
            previousTotal = totalItemCount;
            loading = true;
            onLoadMore(currentPage);
        }
    }

    /**
     * Starts over from page 1, which the caller loads again.
     */
    public void reset() {
        // Back to page 1 with nothing pending, so the next scroll to the end asks for page 2
        // again.
        currentPage = 1;
        previousTotal = 0;
        loading = false;
    }

    /**
     * The requested page did not arrive: the next scroll to the end asks for it again.
     */
    public void onLoadFailed() {
        // Rolls back only a request that is still pending. A late failure report after the page
        // already arrived does not lower currentPage below the pages loaded.
        if (loading) {
            currentPage--;
            loading = false;
        }
    }

    public abstract void onLoadMore(int page);
}
