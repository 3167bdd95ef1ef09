package searchmodule;

import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * One kind of search result (friends, groups, chat records...): it searches (off the main thread),
 * makes and fills the rows of its results and handles clicks on them and on its "see more" row.
 */
public interface SearchModule
{
	/** true: every hit is listed; false: at most 3 and a "see more" row. */
	void setShowAllResult(boolean showAll);

	/**
	 * Reports the flag last set through setShowAllResult.
	 */
	boolean isShowAll();

	/** What is searched, e.g. "好友" (shown in "支持搜索好友、群组..."). */
	String getLabel();

	/** The hits for the keyword; runs on a worker thread. */
	List search(String keyword, boolean showAll);

	/** The row type of this module's hits; unique per module and never 1 (the "see more" row). */
	int getViewType();

	/** The text after "查看更多" on the "see more" row. */
	String getMoreDescription();

	/**
	 * Called with the type returned by getViewType.
	 */
	RecyclerView.ViewHolder onCreateViewHolder(Fragment fragment, ViewGroup parent, int viewType);

	/** @param first whether the hit is the module's first row (it shows the category title) */
	void onBindViewHolder(Fragment fragment, RecyclerView.ViewHolder holder, Object hit, boolean first);

	void onItemClick(Fragment fragment, RecyclerView.ViewHolder holder, View view, Object hit);

	void onMoreClick(Fragment fragment, View view);
}
