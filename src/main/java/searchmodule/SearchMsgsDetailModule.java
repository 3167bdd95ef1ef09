/*
 * Searches within one conversation. The constructor fixes which conversation is searched and
 * forces show-all on. search() runs the DAO's message search for that conversation's chat type and
 * id, using the stored keyword. A click opens the conversation itself: a group chat for chat type
 * 1, a private chat otherwise. "See more" does nothing, because every hit is already listed.
 */
package searchmodule;

import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.logic.search.model.MsgDetailContentDTO;
import com.selsatec.chat.logic.search.model.MsgSummaryContentDTO;
import com.selsatec.chat.logic.search.viewholder.MsgDetailViewHolder;

import java.util.ArrayList;
import java.util.List;

import app.chat.db.PrivateChatMessageDao;
import app.ui.helper.ActivityIntents;

/**
 * The messages of one conversation (a friend, chat type 0, or a group, 1) that contain the
 * keyword; a click opens that chat. Every hit is listed.
 */
public class SearchMsgsDetailModule extends AbstractSearchModule
{
	private final MsgSummaryContentDTO conversation;

	public SearchMsgsDetailModule(MsgSummaryContentDTO conversation)
	{
		this.conversation = conversation;
		// This calls the overriding setShowAllResult below, so the flag becomes true whatever is
		// passed.
		setShowAllResult(true);
	}

	@Override
	public void setShowAllResult(boolean showAll)
	{
		// The argument is ignored, so a caller asking for a shortened list still gets every hit.
		super.setShowAllResult(true);
	}

	@Override
	public String getLabel()
	{
		return "聊天记录";
	}

	@Override
	public int getViewType()
	{
		// Row type 5 is unique among the modules, and the "see more" row type 1 never appears
		// here.
		return 5;
	}

	@Override
	public List search(String keyword, boolean showAll)
	{
		this.keyword = keyword;
		// With no conversation, an empty list is returned without opening the database.
		if (conversation == null)
			return new ArrayList();
		PrivateChatMessageDao dao = PrivateChatMessageDao.getInstance(MyApplication.getInstance());
		dao.openDatabase();
		try
		{
			// The result comes back before finally closes the DAO. The conversation's chat type
			// and id select which messages are searched.
			return dao.searchMessages(conversation.getChatType(), conversation.getDataId(), keyword);
		}
		finally
		{
			dao.close();
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(Fragment fragment, ViewGroup parent, int viewType)
	{
		return new MsgDetailViewHolder(fragment, inflateRow(parent));
	}

	@Override
	public void onBindViewHolder(Fragment fragment, RecyclerView.ViewHolder holder, Object hit, boolean first)
	{
		((MsgDetailViewHolder) holder).bindMessageDetail(keyword, (MsgDetailContentDTO) hit, first);
	}

	@Override
	public void onItemClick(Fragment fragment, RecyclerView.ViewHolder holder, View view, Object hit)
	{
		MsgDetailContentDTO d = (MsgDetailContentDTO) hit;
		// Only chat type 1 opens a group chat, with a null name. Every other type, including 0,
		// opens a private chat with the hit's id.
		fragment.startActivity(d.getChatType() == 1
				? ActivityIntents.createGroupChatIntent(fragment.getContext(), d.getDataId(), null)
				: ActivityIntents.createChatIntent(fragment.getContext(), d.getDataId()));
	}

	@Override
	public void onMoreClick(Fragment fragment, View view)
	{
		// every hit is already listed: there is no "see more" row
	}
}
