/*
 * Lists the users found by a search whose value and type arrive in the launching Intent.
 * requestData sends both, along with the local user's uid, to HttpRestHelper.searchUsers.
 * onDataLoaded parses the returned string into UserEntity objects, and the private adapter renders
 * them. The title bar's refresh button asks for confirmation and then calls loadData again.
 * resultData and the adapter's items are replaced together, so a click position maps to the row
 * the user saw.
 */
package com.selsatec.chat.logic.sns_friend;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.selsatec.android.widget.ARecyclerViewAdapter;
import com.selsatec.android.widget.DataLoadableActivity;
import com.selsatec.android.widget.alert.AlertDialogHelper;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.GroupAvatarLoader;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.framework.dto.DataFromServer;

import app.ui.helper.ActivityIntents;

import util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/** 查询结果显示 */
public class FindFriendResultActivity2 extends DataLoadableActivity
{
	/** 上个页面传来的查询条件类型和查询条件参数 */
	private String searchValue, searchType;
	/** 结果列表 */
	private RecyclerView resultListView = null;
	/**
	 * Bound to resultData through createItems; onDataChanged switches between the list and
	 * noResultLayout depending on whether any items exist.
	 */
	private ResultAdapter resultAdapter = null;
	private LinearLayout noResultLayout = null;
	/**
	 * Starts empty so item clicks and createItems never see null before the first load; each
	 * successful load replaces it.
	 */
	private ArrayList<UserEntity> resultData = new ArrayList<>();
	private Button refreshBtn = null;

	@Override
	protected void onPrepare()
	{
		// Index 0 is the search value and index 1 the search type, which is the reverse of the
		// order requestData passes them.
		final ArrayList<String> args = ActivityIntents.getSearchArgs(getIntent());
		searchValue = args.get(0);
		searchType = args.get(1);
	}

	@Override
	protected void onInitViews()
	{
		refreshBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Re-running the search needs confirmation; only the positive button calls
				// loadData.
				new AlertDialogHelper.AlertDialogBuilder(FindFriendResultActivity2.this)
						.setTitle(FindFriendResultActivity2.this.getResString(R.string.general_prompt))
						.setMessage(FindFriendResultActivity2.this.getResString(R.string.find_result_refresh))
						.setPositiveButton(FindFriendResultActivity2.this.getResString(R.string.general_ok)
								, new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										loadData();
									}
								})
						.setNegativeButton(FindFriendResultActivity2.this.getResString(R.string.general_cancel)
								, null)
						.show();
			}
		});
	}

	private void setupRecyclerView()
	{
		resultListView.setHasFixedSize(true);
		DividerItemDecoration itemDiver = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
		itemDiver.setDrawable(ContextCompat.getDrawable(this, R.drawable.sns_find_friend_result_recyclerview_divider2));
		resultListView.addItemDecoration(itemDiver);
		LinearLayoutManager layoutManager = new LinearLayoutManager(this);
		resultListView.setLayoutManager(layoutManager);
		// Clicks read resultData rather than the adapter's list, which works because onDataLoaded
		// assigns the same list to both. Null entries are skipped.
		resultAdapter = new ResultAdapter(this, new ARecyclerViewAdapter.ItemClickListener()
		{
			@Override
			public void onItemClick(int position)
			{
				UserEntity userEntity = resultData.get(position);
				if (null != userEntity)
				{
					startActivity(ActivityIntents.createUserInfoIntent(FindFriendResultActivity2.this, userEntity));
				}
			}

		});
		resultListView.setAdapter(resultAdapter);
		resultAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onInitData(final Bundle savedInstanceState)
	{
		titleBarId = R.id.sns_friend_list_form_titleBar;
		setContentView(R.layout.sns_friend_result_list2);
		setTitle(R.string.sns_friend_list_form_title);
		// The title bar's generic right button is repurposed as an icon-only refresh button.
		refreshBtn = getTitleBar().getRightGeneralButton();
		refreshBtn.setVisibility(View.VISIBLE);
		refreshBtn.setText("");
		refreshBtn.setBackgroundResource(R.drawable.common_title_btn_refresh_t);

		noResultLayout = (LinearLayout) findViewById(R.id.sns_friend_list_form_noAlarmsLL);
		resultListView = (RecyclerView) findViewById(R.id.sns_friend_list_form_listView);
		setupRecyclerView();
	}

	@Override
	protected DataFromServer requestData(String... params)
	{
		// Throws NullPointerException if no local user is stored, since its uid is read without a
		// check.
		return HttpRestHelper.searchUsers(MyApplication.getInstanceFrom(this)
						.getHelper().getLocalUserInfo().getUser_uid(),
				searchType,
				searchValue);
	}

	@Override
	protected void onDataLoaded(Object data)
	{
		// Null data means the request produced nothing, so only a "no result" dialog appears and
		// the current list stays as it was.
		if (null != data)
		{
			Object result = data;
			ArrayList<UserEntity> resultList = HttpRestHelper.parseUserList((String) result);
			if (null == resultList)
			{
				// A null parse result becomes an empty list, so the adapter always receives a
				// list.
				resultList = new ArrayList<UserEntity>();
			}
			resultData = resultList;
			resultAdapter.setItems(resultList);
			resultAdapter.notifyDataSetChanged();
		}
		else
		{
			new AlertDialogHelper.AlertDialogBuilder(this)
					.setTitle(getResources().getString(R.string.general_prompt))
					.setMessage(getResString(R.string.fint_result_no_result))
					.setPositiveButton(getResString(R.string.general_ok)
							, null).show();

		}
	}

	private class ResultAdapter extends ARecyclerViewAdapter
	{
		@Override
		protected List createItems()
		{
			return resultData;
		}

		@Override
		protected void onDataChanged()
		{
			// A count of zero shows the empty-result layout and hides the list; any items reverse
			// that.
			if (getItemCount() <= 0)
			{
				noResultLayout.setVisibility(View.VISIBLE);
				resultListView.setVisibility(View.GONE);
			}
			else
			{
				noResultLayout.setVisibility(View.GONE);
				resultListView.setVisibility(View.VISIBLE);
			}
		}

		public ResultAdapter(final Activity activity, final ItemClickListener listener)
		{
			super(activity, R.layout.sns_friend_result_list_item2, listener);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position)
		{
			super.onBindViewHolder(holder, position);
			final ResultViewHolder itemViewHolder = (ResultViewHolder) holder;
			// The cast is safe because onCreateViewHolder only creates ResultViewHolder instances.
			final UserEntity user = (UserEntity) items.get(position);

			itemViewHolder.getNicknameView().setText(user.getNickNameWithRemark());

			// A non-blank status text takes the uid's place and hides the "uid" label; otherwise
			// the uid is shown with its label.
			if (!StringUtils.isBlank(user.getWhatsUp(), true))
			{
				itemViewHolder.getUidLabelView().setVisibility(View.GONE);
				itemViewHolder.getUidView().setText(user.getWhatsUp());
			}
			else
			{
				itemViewHolder.getUidLabelView().setVisibility(View.VISIBLE);
				itemViewHolder.getUidView().setText(user.getUser_uid());
			}

			itemViewHolder.getAvatarView().setImageResource(R.drawable.default_avatar_yuan_50_3x);
			// Exactly one of the online and offline flags is visible, and likewise one of the man
			// and woman flags.
			itemViewHolder.getOnlineFlagView().setVisibility(user.isOnline() ? View.VISIBLE : View.GONE);
			itemViewHolder.getOfflineFlagView().setVisibility(user.isOnline() ? View.GONE : View.VISIBLE);
			itemViewHolder.getManFlagView().setVisibility(user.isMan() ? View.VISIBLE : View.GONE);
			itemViewHolder.getWomanFlagView().setVisibility(user.isMan() ? View.GONE : View.VISIBLE);

			// Recycled rows may still have a pending avatar load for an earlier user. Clearing it
			// first stops that image from landing in this row. The default is then shown until a
			// new load finishes.
			Glide.with(context).clear(itemViewHolder.getAvatarView());
			itemViewHolder.getAvatarView().setImageResource(R.drawable.default_avatar_yuan_50_3x);
			// Only users with a non-blank avatar file name trigger a load, so the rest keep the
			// default image.
			if (!StringUtils.isBlank(user.getUserAvatarFileName(), true))
			{
				GroupAvatarLoader.loadUserAvatar(context, user.getUser_uid(), user.getUserAvatarFileName()
						, itemViewHolder.getAvatarView(), 25, R.drawable.default_avatar_yuan_50_3x, false, false);
			}
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType)
		{
			// inflater and layoutId are inherited from ARecyclerViewAdapter, and this constructor
			// passes it the item layout.
			return new ResultViewHolder(inflater.inflate(layoutId, parent, false));
		}

		class ResultViewHolder extends RecyclerView.ViewHolder
		{
			private TextView nicknameView = null;
			private TextView uidView = null;
			private ImageView avatarView = null;
			private TextView uidLabelView = null;
			private TextView manFlagView = null;
			private TextView womanFlagView = null;
			private TextView onlineFlagView = null;
			private TextView offlineFlagView = null;

			public ImageView getAvatarView()
			{
				return avatarView;
			}

			public TextView getNicknameView()
			{
				return nicknameView;
			}

			public TextView getOfflineFlagView()
			{
				return offlineFlagView;
			}

			public TextView getOnlineFlagView()
			{
				return onlineFlagView;
			}

			public TextView getManFlagView()
			{
				return manFlagView;
			}

			public TextView getWomanFlagView()
			{
				return womanFlagView;
			}

			public TextView getUidView()
			{
				return uidView;
			}

			public TextView getUidLabelView()
			{
				return uidLabelView;
			}

			public ResultViewHolder(View itemView)
			{
				super(itemView);
				// Caches every child view once per holder, so binding does no lookups.
				nicknameView = (TextView) itemView.findViewById(R.id.sns_friend_list_form_item_nickname);
				uidView = (TextView) itemView.findViewById(R.id.sns_friend_list_form_item_uid);
				avatarView = (ImageView) itemView.findViewById(R.id.sns_friend_list_form_item_nickname_imageView);
				uidLabelView = (TextView) itemView.findViewById(R.id.sns_friend_list_form_item_uidLabel);
				manFlagView = (TextView) itemView.findViewById(R.id.sns_friend_list_form_item_sexManFlagView);
				womanFlagView = (TextView) itemView.findViewById(R.id.sns_friend_list_form_item_sexWomanFlagView);
				onlineFlagView = (TextView) itemView.findViewById(R.id.sns_friend_list_form_item_statusOnlineFlagView);
				offlineFlagView = (TextView) itemView.findViewById(R.id.sns_friend_list_form_item_statusOfflineFlagView);
			}

		}
	}


}
