/*
 * Tracks the item count a RecyclerView reaches after each load and calls onLoadMore with the next
 * page number once the last visible row comes within five rows of the end.
 */
package util;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Asks for the next page (2, 3, ...) once a page, when the list is scrolled near its end. A list
 * that shrinks (a reload) counts from page 1 again.
 */
public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {
	private static final int VISIBLE_THRESHOLD = 5;

	private final LinearLayoutManager layoutManager;
	private int currentPage = 1;
	private int previousTotal = 0;
	/**
	 * Starts true so nothing is requested until page 1's items first appear.
	 */
	private boolean loading = true;

	public EndlessScrollListener(LinearLayoutManager layoutManager) {
		this.layoutManager = layoutManager;
	}

	public abstract void onLoadMore(int currentPage);

	@Override
	public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
		int totalItemCount = layoutManager.getItemCount();
		if (totalItemCount < previousTotal) {
			currentPage = 1;
			previousTotal = totalItemCount;
			// Shrinking to zero waits for page 1 again; shrinking to a non-empty list may ask for
			// page 2 at once.
			loading = totalItemCount == 0;
		}
		if (loading && totalItemCount > previousTotal) {
			loading = false;
			previousTotal = totalItemCount;
		}
		// Example: with 20 items, once row 15 is visible 15+5 >= 20, so page 2 is asked for, and
		// loading stays true until the count grows. A load that adds nothing leaves it true.
		if (!loading && layoutManager.findLastVisibleItemPosition() + VISIBLE_THRESHOLD >= totalItemCount) {
			loading = true;
			currentPage++;
			onLoadMore(currentPage);
		}
	}
}
