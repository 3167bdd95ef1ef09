package com.selsatec.chat.logic.contact.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import util.StringUtils;

import com.bumptech.glide.Glide;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.GroupAvatarLoader;
import com.selsatec.chat.logic.contact.FriendListAdapter;

import listitem.ContactListItem;

/**
 * Binds one friend row: optional category header, display name, online or offline flag, and
 * avatar. Every field is reset on each bind because holders are recycled.
 */
public class FriendItemViewHolder extends RecyclerView.ViewHolder {

    private Fragment fragment;
    private FriendListAdapter adapter;

    private ImageView ivAvatar;
    private TextView tvOnlineFlag = null;
    private TextView tvOfflineFlag = null;
    private TextView tvNickname;
    private TextView tvCatlog;

    public FriendItemViewHolder(Fragment fragment, FriendListAdapter adapter, View itemView) {
        super(itemView);
        this.fragment = fragment;
        this.adapter = adapter;

        ivAvatar = (ImageView) itemView.findViewById(R.id.contact_item_avatarView);
        tvNickname = (TextView)itemView.findViewById(R.id.contact_item_nameView);
        tvCatlog = (TextView)itemView.findViewById(R.id.contact_item_categoryTextView);
        tvOnlineFlag = (TextView)itemView.findViewById(R.id.contact_item_friend_statusOnlineFlagView); // 好友状态：在线
        tvOfflineFlag = (TextView)itemView.findViewById(R.id.contact_item_friend_statusOfflineFlagView); // 好友状态：离线
    }

    public void onBind(ContactListItem data)
    {
        // The category label shows only on the first item of its category; otherwise it is GONE so
        // recycled rows do not keep a stale header.
        boolean isFirst = data.isFirstInCategory();
        if(isFirst) {
            tvCatlog.setVisibility(View.VISIBLE);
            tvCatlog.setText(data.getCategoryName());
        }
        else {
            tvCatlog.setVisibility(View.GONE);
        }

        tvNickname.setText(data.getUserEntity().getNickNameWithRemark());

        // 用户在线状态显示
        if(data.getUserEntity().getLiveStatus() == 0) {
            // 0表示好友为下线状态
            tvOnlineFlag.setVisibility(View.GONE);
            tvOfflineFlag.setVisibility(View.VISIBLE);
        }
        else if(1 == data.getUserEntity().getLiveStatus()) {
            // 1表示好友为在线状态
            tvOnlineFlag.setVisibility(View.VISIBLE);
            tvOfflineFlag.setVisibility(View.GONE);
        }
        // Clearing the previous request first stops an older, slower load from landing on this
        // reused ImageView after the new image is set.
        Glide.with(this.fragment).clear(ivAvatar); // 清除该ImageView上之前的图片加载请求

        // The default avatar is set before loading so a row with no avatar file name never shows a
        // previous friend's picture.
        ivAvatar.setImageResource(R.drawable.default_avatar_for_contact_40dp_21pxround);
        String b64Avatar = data.getUserEntity().getUserAvatarFileName();
        if(!StringUtils.isEmpty(b64Avatar, true)) {
            GroupAvatarLoader.loadUserAvatarInFragment(this.fragment, data.getUserEntity().getUser_uid(), b64Avatar, ivAvatar, 7, R.drawable.default_avatar_for_contact_40dp_21pxround, false, false);
        }
    }
}
