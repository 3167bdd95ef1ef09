/*
 * Binds one matched message row: the date, the highlighted message text, the sender name and the
 * sender avatar. The sender is resolved in order: the local user through the auth session, then
 * the friends list, then the cached session entry for that id. The name and avatar file name come
 * from the first source that applies. Without a sender id, the row keeps the default avatar and
 * the display name carried by the DTO.
 */
package com.selsatec.chat.logic.search.viewholder;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import util.StringUtils;

import com.bumptech.glide.Glide;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.GroupAvatarLoader;
import com.selsatec.chat.logic.search.model.MsgDetailContentDTO;
import com.selvanor.chat.http.logic.dto.TimeToolKit;
import com.selvanor.chat.http.logic.dto.UserEntity;

import f0.AuthSession;
import alarm.AlarmItem;

public class MsgDetailViewHolder extends AbstractViewHolder<MsgDetailContentDTO> {
    /**
     * The date view is looked up once in the constructor; the other views come from the base
     * holder.
     */
    protected TextView dateView;

    public MsgDetailViewHolder(Fragment _fragment, View _itemView) {
        super(_fragment,_itemView);

        dateView = (TextView)_itemView.findViewById(R.id.search_result_item_dateView);
    }

    public void bindMessageDetail(String seekWord, MsgDetailContentDTO _d, boolean showCategory) {
        // 是否显示左侧的分类文本
        itemView.findViewById(R.id.search_result_item_categoryLL).setVisibility(showCategory?View.VISIBLE:View.GONE);
        categoryView.setText(showCategory?"聊天记录":null);

        // 加载头像图片
        Glide.with(fragment).clear(avatarView);
        avatarView.setImageResource(R.drawable.default_avatar_for_contact_40dp_21pxround);

        // 日期
        dateView.setText(TimeToolKit.getTimeStringAutoShort2(TimeToolKit.getDateTime(_d.getDate()), false, false));
        // 消息原文
        CharSequence totalStr = WidgetUtils.highlightKeyword(fragment.getContext(), _d.getText(),
                seekWord, R.color.common_list_light_red_for_text);
        // totalStr可能为null
        subView.setText(totalStr==null?_d.getText():totalStr);

        String senderId = _d.getSenderId();
        String fileName = null;
        // This starts as the name carried by the DTO. A friend's remark or nickname, the resolved
        // session title or stranger label, or the local user's nickname replaces it.
        String senderName = _d.getSenderDisplayName();
        // 是否应该异步刷新头像
        boolean needAsyncRefreshAvatar = false;
        AuthSession authSession = MyApplication.getInstance().getHelper();
        // “我”自已的信息（用于“我”自已聊天时）
        UserEntity myself = authSession.getLocalUserInfo();
        // 是否是自已的信息
        boolean isMyself = authSession.isLocalUser(senderId);

        if (senderId != null)
        {
            // 优先取好友信息，不是好友时再从本地会话中读取
            if (!isMyself)
            {
                UserEntity u_nil = MyApplication.getInstance().getHelper().getFriendsListProvider().getFriend(senderId);
                if(u_nil != null)
                {
                    fileName =u_nil.getUserAvatarFileName();
                    senderName = u_nil.getNickNameWithRemark();
                    // 没有头像文件名时才需要异步刷新头像
                    needAsyncRefreshAvatar = StringUtils.isEmpty(fileName, true);
                }
                else
                {
                    AlarmItem session_nil = MyApplication.getInstance().getHelper().getAlarmCache().getAlarm(8, senderId);
                    if (session_nil != null)
                    {
                        fileName = session_nil.getAvatarFileName();
                    }
                    // resolveDisplayName returns the session title when a session exists,
                    // otherwise a stranger label containing the uid.
                    senderName = MsgSummaryViewHolder.resolveDisplayName(senderId);
                    // 必须异步刷新头像
                    needAsyncRefreshAvatar = true;
                }
            }
            // “我”自已的消息，在“我”自已的信息可用时显示
            else {
                // If the local profile is unavailable, the DTO's name is kept and fileName stays
                // null.
                if (myself != null)
                {
                    fileName = myself.getUserAvatarFileName();
                    // 显示用户自己的正式昵称
                    senderName = myself.getNickname();
                }
            }

            // This runs for every non-null sender, even when fileName is null, and passes the
            // refresh flag chosen above.
            GroupAvatarLoader.loadUserAvatarInFragment(fragment, senderId, fileName, avatarView, 7, R.drawable.default_avatar_for_contact_40dp_21pxround, needAsyncRefreshAvatar, false);
        }

        nameView.setText(senderName);
    }
}
