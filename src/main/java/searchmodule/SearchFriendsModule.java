/*
 * Searches the friend list. search() stores the keyword in the shared field, scans a copy of the
 * provider's friends and keeps those whose remark or nickname contains the keyword, ignoring case.
 * The stored keyword is then used to highlight each bound row. A click opens the friend's profile,
 * and "see more" opens SearchFriendsActivity.
 */
package searchmodule;

import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.logic.search.SearchFriendsActivity;
import com.selsatec.chat.logic.search.viewholder.FriendViewHolder;
import com.selvanor.chat.http.logic.dto.UserEntity;

import java.util.ArrayList;
import java.util.List;

import app.ui.helper.ActivityIntents;

/** Friends whose remark or nickname contains the keyword; a click opens the profile. */
public class SearchFriendsModule extends AbstractSearchModule
{
	@Override
	public String getLabel()
	{
		return "好友";
	}

	@Override
	public int getViewType()
	{
		// Row type 2 must stay different from the other modules' types (groups 3, summaries 4,
		// details 5) and from 1.
		return 2;
	}

	@Override
	public List search(String keyword, boolean showAll)
	{
		// The keyword is stored before scanning, so rows bound afterwards highlight this search's
		// keyword.
		this.keyword = keyword;
		List<UserEntity> hits = new ArrayList<>();
		// The loop runs over a new list copied from the provider's data. The showAll argument is
		// not used, and every match is returned.
		for (Object o : new ArrayList<Object>(MyApplication.getInstance().getHelper().getFriendsListProvider().getFriends(null, false).getDataList()))
		{
			UserEntity u = (UserEntity) o;
			// A friend whose remark and nickname both match is added only once. A null remark or
			// nickname simply does not match.
			if (matches(u.getFriendRemark(), keyword) || matches(u.getNickname(), keyword))
				hits.add(u);
		}
		return hits;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(Fragment fragment, ViewGroup parent, int viewType)
	{
		return new FriendViewHolder(fragment, inflateRow(parent));
	}

	@Override
	public void onBindViewHolder(Fragment fragment, RecyclerView.ViewHolder holder, Object hit, boolean first)
	{
		((FriendViewHolder) holder).bindFriendItem(keyword, (UserEntity) hit, first);
	}

	@Override
	public void onItemClick(Fragment fragment, RecyclerView.ViewHolder holder, View view, Object hit)
	{
		fragment.startActivity(ActivityIntents.createUserInfoIntent(fragment.getContext(), (UserEntity) hit));
	}

	@Override
	public void onMoreClick(Fragment fragment, View view)
	{
		openFullSearch(fragment, SearchFriendsActivity.class);
	}
}
