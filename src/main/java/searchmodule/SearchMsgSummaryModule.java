/*
 * Searches chat records by conversation. search() stores the keyword, opens the message DAO, asks
 * it for the summaries of conversations that contain the keyword, and closes it again. Each
 * summary is bound by MsgSummaryViewHolder. A click opens the per-conversation message search
 * pre-filled with the same keyword, and "see more" opens SearchMsgSummaryActivity.
 */
package searchmodule;

import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.logic.search.SearchMsgSummaryActivity;
import com.selsatec.chat.logic.search.model.MsgSummaryContentDTO;
import com.selsatec.chat.logic.search.viewholder.MsgSummaryViewHolder;

import java.util.List;

import app.chat.db.PrivateChatMessageDao;
import message.MessageIntents;

/**
 * Chat records: one row per conversation with matching messages; a click opens the messages of
 * that conversation found with the keyword.
 */
public class SearchMsgSummaryModule extends AbstractSearchModule
{
	@Override
	public String getLabel()
	{
		return "聊天记录";
	}

	@Override
	public int getViewType()
	{
		// Row type 4 keeps summary rows apart from friends (2), groups (3) and details (5).
		return 4;
	}

	@Override
	public List search(String keyword, boolean showAll)
	{
		this.keyword = keyword;
		PrivateChatMessageDao dao = PrivateChatMessageDao.getInstance(MyApplication.getInstance());
		// Opening and closing are paired around the query through try/finally, so the database is
		// closed even when the search throws.
		dao.openDatabase();
		try
		{
			// The summaries are returned as produced by the DAO. The finally block still runs
			// after this return.
			return dao.searchAllMessageSummaries(keyword, 0);
		}
		finally
		{
			dao.close();
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(Fragment fragment, ViewGroup parent, int viewType)
	{
		return new MsgSummaryViewHolder(fragment, inflateRow(parent));
	}

	@Override
	public void onBindViewHolder(Fragment fragment, RecyclerView.ViewHolder holder, Object hit, boolean first)
	{
		((MsgSummaryViewHolder) holder).bindMessageSummary(keyword, (MsgSummaryContentDTO) hit, first);
	}

	@Override
	public void onItemClick(Fragment fragment, RecyclerView.ViewHolder holder, View view, Object hit)
	{
		// The keyword here is non-null after a search, so MessageIntents sets
		// autoFocusSearchInputView to false and the detail screen starts with that text searched.
		fragment.startActivity(MessageIntents.buildIntent(fragment.getContext(), keyword, (MsgSummaryContentDTO) hit));
	}

	@Override
	public void onMoreClick(Fragment fragment, View view)
	{
		openFullSearch(fragment, SearchMsgSummaryActivity.class);
	}
}
