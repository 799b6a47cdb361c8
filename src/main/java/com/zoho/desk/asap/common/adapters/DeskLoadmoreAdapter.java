/*
 * A scroll listener on the given RecyclerView calls the listener when the last adapter position
 * becomes visible. It then sets isLoading to block repeat requests. A data observer clears the
 * flag on a full change or an insert, so the next request can only follow new data.
 */
package com.zoho.desk.asap.common.adapters;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Base of the paged list adapters: tells its listener to load more once the list is scrolled to
 * its last item, and again only after the adapter's data has changed.
 */
public abstract class DeskLoadmoreAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    private boolean isLoading;

    public DeskLoadmoreAdapter(RecyclerView recyclerView, final OnLoadMoreListener onLoadMoreListener) {
        registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                isLoading = false;
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                isLoading = false;
            }
        });
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView view, int dx, int dy) {
                RecyclerView.LayoutManager layoutManager = view.getLayoutManager();
                // Loading works only with LinearLayoutManager or a subclass such as
                // GridLayoutManager; other managers never trigger it.
                if (isLoading || onLoadMoreListener == null || !(layoutManager instanceof LinearLayoutManager)) {
                    return;
                }
                int lastVisible = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
                // With 10 items the request fires when position 9 shows; an empty adapter never
                // fires.
                if (getItemCount() > 0 && lastVisible == getItemCount() - 1) {
                    isLoading = true;
                    onLoadMoreListener.onLoadMore();
                }
            }
        });
    }
}
