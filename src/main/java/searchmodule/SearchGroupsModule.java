/*
 * Searches the user's groups by name. search() stores the keyword and scans a copy of the
 * provider's group list. It wraps each case-insensitive name match in a GroupHit, which
 * GroupViewHolder binds with the stored keyword. A click opens that group's chat with its id and
 * name, and "see more" opens SearchGroupsActivity.
 */
package searchmodule;

import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.logic.search.SearchGroupsActivity;
import com.selsatec.chat.logic.search.model.GroupHit;
import com.selsatec.chat.logic.search.viewholder.GroupViewHolder;
import com.selvanor.chat.http.logic.dto.GroupEntity;

import java.util.ArrayList;
import java.util.List;

import app.ui.helper.ActivityIntents;

/** My groups whose name contains the keyword (GroupHit index 1); a click opens the group chat. */
public class SearchGroupsModule extends AbstractSearchModule
{
	@Override
	public String getLabel()
	{
		return "群组";
	}

	@Override
	public int getViewType()
	{
		// Row type 3 is unique among the modules and is never the "see more" type 1.
		return 3;
	}

	@Override
	public List search(String keyword, boolean showAll)
	{
		// The keyword is saved first, because onBindViewHolder highlights with this field rather
		// than with an argument.
		this.keyword = keyword;
		List<GroupHit> hits = new ArrayList<>();
		// The loop iterates a snapshot of the group list. showAll is ignored, so every matching
		// group is returned.
		for (Object o : new ArrayList<Object>(MyApplication.getInstance().getHelper().getGroupsProvider().getGroups(null, false).getDataList()))
		{
			GroupEntity g = (GroupEntity) o;
			if (matches(g.getG_name(), keyword))
				hits.add(new GroupHit(g, 1));
		}
		return hits;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(Fragment fragment, ViewGroup parent, int viewType)
	{
		return new GroupViewHolder(fragment, inflateRow(parent));
	}

	@Override
	public void onBindViewHolder(Fragment fragment, RecyclerView.ViewHolder holder, Object hit, boolean first)
	{
		((GroupViewHolder) holder).bindGroupItem(keyword, (GroupHit) hit, first);
	}

	@Override
	public void onItemClick(Fragment fragment, RecyclerView.ViewHolder holder, View view, Object hit)
	{
		// The hit is unwrapped back to its GroupEntity so the chat can be opened with its id and
		// name.
		GroupEntity g = ((GroupHit) hit).getGroup();
		fragment.startActivity(ActivityIntents.createGroupChatIntent(fragment.getContext(), g.getG_id(), g.getG_name()));
	}

	@Override
	public void onMoreClick(Fragment fragment, View view)
	{
		openFullSearch(fragment, SearchGroupsActivity.class);
	}
}
