package searchmodule;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.selsatec.chat.R;

/**
 * What the search modules share: the show-all flag, the keyword of the last search (the rows
 * highlight it), the row layout and opening the module's own search screen for "see more".
 */
public abstract class AbstractSearchModule implements SearchModule
{
	private boolean showAll = false;
	/** The keyword of the last search. */
	protected volatile String keyword = null;

	@Override
	public void setShowAllResult(boolean showAll)
	{
		this.showAll = showAll;
	}

	@Override
	public boolean isShowAll()
	{
		return showAll;
	}

	@Override
	public String getMoreDescription()
	{
		return getLabel();
	}

	/** A row of the search result list (R.layout.search_result_item). */
	protected static View inflateRow(ViewGroup parent)
	{
		return LayoutInflater.from(parent.getContext()).inflate(R.layout.search_result_item, parent, false);
	}

	/** Opens the given search screen with the current keyword and every hit listed. */
	protected void openFullSearch(Fragment fragment, Class<?> screen)
	{
		// The full screen lists every hit, opens with the keyword, and does not focus the search
		// box.
		fragment.startActivity(new Intent(fragment.getContext(), screen).putExtra("keyword", keyword)
				.putExtra("showAllResult", true).putExtra("autoFocusSearchInputView", false));
	}

	/** Case-insensitive "text contains keyword". */
	protected static boolean matches(String text, String keyword)
	{
		// Case folding uses the default locale. A null on either side never matches, and an empty
		// keyword matches any non-null text.
		return text != null && keyword != null && text.toLowerCase().contains(keyword.toLowerCase());
	}
}
