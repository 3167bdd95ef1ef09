package message;

import android.content.Context;
import android.content.Intent;

import com.selsatec.chat.logic.search.SearchMsgsDetailActivity;
import com.selsatec.chat.logic.search.model.MsgSummaryContentDTO;

/**
 * Opens the search of the messages of one conversation (SearchMsgsDetailActivity).
 */
public abstract class MessageIntents
{
	/** @param keyword the search text to start with, or null for an empty search box */
	public static Intent buildIntent(Context context, String keyword, MsgSummaryContentDTO conversation)
	{
		// With no keyword the search box takes focus for typing. With a keyword the search opens
		// with it and the box is not focused.
		return new Intent(context, SearchMsgsDetailActivity.class)
				.putExtra("keyword", keyword)
				.putExtra("autoFocusSearchInputView", keyword == null)
				.putExtra("msgSummarySS", conversation);
	}
}
