package app.feeditem.ui;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Asks for the next page when a scroll toward the end brings the last visible row within
 * VISIBLE_THRESHOLD rows of the end; it asks again only after the list has grown.
 */
public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {
    private static final int VISIBLE_THRESHOLD = 5;

    private final GridLayoutManager layoutManager;
    private int currentPage;
    private int previousTotal;
    private boolean loading;

    public EndlessScrollListener(GridLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    /** Starts counting again, for a list that was loaded anew. */
    public void reset() {
        currentPage = 0;
        previousTotal = 0;
        loading = false;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        int total = layoutManager.getItemCount();
        if (loading && total > previousTotal)
            loading = false;
        if (!loading && dy > 0 && layoutManager.findLastVisibleItemPosition() + VISIBLE_THRESHOLD >= total) {
            previousTotal = total;
            loading = true;
            currentPage++;
            onLoadMore(currentPage);
        }
    }

    public abstract void onLoadMore(int page);
}
