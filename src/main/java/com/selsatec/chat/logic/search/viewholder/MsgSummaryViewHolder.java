/*
 * Binds one conversation-level row of the message search results, which sums up that
 * conversation's hits in a single entry. With exactly one hit it shows the date and the
 * highlighted text; otherwise it shows a count line. Chat type 0 is resolved as a user through the
 * friends list or the cached session, and any other type as a group through the groups provider,
 * each with its own default avatar. resolveDisplayName is static, so MsgDetailViewHolder shares
 * the same stranger fallback.
 */
package com.selsatec.chat.logic.search.viewholder;

import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.GroupAvatarLoader;
import com.selsatec.chat.logic.search.model.MsgSummaryContentDTO;
import com.selvanor.chat.http.logic.dto.GroupEntity;
import com.selvanor.chat.http.logic.dto.TimeToolKit;
import com.selvanor.chat.http.logic.dto.UserEntity;

import util.StringUtils;
import alarm.AlarmItem;
import f0.AuthSession;

public class MsgSummaryViewHolder extends AbstractViewHolder<MsgSummaryContentDTO> {
    protected TextView dateView;

    public MsgSummaryViewHolder(Fragment _fragment, View _itemView) {
        super(_fragment,_itemView);

        dateView = (TextView)_itemView.findViewById(R.id.search_result_item_dateView);
    }

    /**
     * Looks up the cached session for the uid and returns its title. Without a session it returns
     * a stranger label with the uid; for example, uid "u42" gives "陌生人（UID: u42）".
     */
    public static String resolveDisplayName(String uid){
        AuthSession authSession = MyApplication.getInstance().getHelper();
        AlarmItem session_nil = authSession.getAlarmCache().getAlarm(8, uid);

        if (session_nil != null)
        {
            return session_nil.getTitle();
        }
        else
        {
            return "陌生人（UID: "+uid+"）";
        }
    }

    public void bindMessageSummary(String seekWord, MsgSummaryContentDTO _s, boolean showCategory) {
        // 是否显示左侧的分类文本
        itemView.findViewById(R.id.search_result_item_categoryLL).setVisibility(showCategory?View.VISIBLE:View.GONE);
        categoryView.setText(showCategory?"聊天记录":null);

        // 只有1条搜索记录时，才显示日期和消息内容，否则显示简要的“N条相关的聊天记录”即可
        if(_s.getResultCount() == 1) {
            dateView.setVisibility(View.VISIBLE);
            // 日期
            dateView.setText(TimeToolKit.getTimeStringAutoShort2(TimeToolKit.getDateTime(_s.getDate()), false, false));
            // 消息原文
            String str = _s.getText();
            SpannableStringBuilder totalStr = WidgetUtils.highlightKeyword(fragment.getContext(), str, seekWord, R.color.common_list_light_red_for_text);
            subView.setText(totalStr==null?str:totalStr);
        }
        // 多条的，只简要显示“N条相关的聊天记录”
        else {
            dateView.setVisibility(View.GONE);
            // The text is cleared as well as hidden, so the row does not carry a date from an
            // earlier binding.
            dateView.setText(null);
            subView.setText(_s.getResultCount()+"条相关的聊天记录");
        }

        // 加载头像图片
        Glide.with(fragment).clear(avatarView);

        if(_s.getChatType() == 0) {
            avatarView.setImageResource(R.drawable.default_avatar_for_contact_40dp_21pxround);

            String dataId = _s.getDataId();
            // 显示名称（默认为dataId）
            String title = _s.getDataId();
            if(dataId != null) {
                String fileName = null;
                // 是否应该异步刷新头像
                boolean needAsyncRefreshAvatar = false;

                UserEntity u = MyApplication.getInstance().getHelper().getFriendsListProvider().getFriend(dataId);

                if (u != null)
                {
                    fileName =u.getUserAvatarFileName();
                    title = u.getNickNameWithRemark();
                    // 没有头像文件名时才需要异步刷新头像
                    needAsyncRefreshAvatar = StringUtils.isEmpty(fileName, true);
                }
                else
                {
                    AlarmItem session = MyApplication.getInstance().getHelper().getAlarmCache().getAlarm(8, dataId);
                    if (session != null)
                    {
                        fileName = session.getAvatarFileName();
                    }
                    title = resolveDisplayName(dataId);
                    // 必须异步刷新头像
                    needAsyncRefreshAvatar = true;
                }

                GroupAvatarLoader.loadUserAvatarInFragment(fragment, dataId, fileName, avatarView, 7, R.drawable.default_avatar_for_contact_40dp_21pxround, needAsyncRefreshAvatar, false);
            }

            nameView.setText(title);
        }
        else {
            avatarView.setImageResource(R.drawable.groupchat_groups_icon_default_r21px);

            String groupId = _s.getDataId();
            String title = _s.getDataId();

            if(groupId != null) {
                // 群组对象
                GroupEntity groupDto = MyApplication.getInstance().getHelper().getGroupsProvider().findGroup(groupId);
                // An id not found in the groups provider is shown as the title itself; the avatar
                // is requested by id in either case.
                title = groupDto!=null?groupDto.getG_name():groupId;
                // 加载群组头像
                GroupAvatarLoader.loadGroupAvatar(Glide.with(fragment), groupId, avatarView, 7, false, R.drawable.groupchat_groups_icon_default_r21px);
            }

            // 群名称
            nameView.setText(title);
        }
    }
}
