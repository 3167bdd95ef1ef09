/*
 * Binds one friend row in the search results: it shows or hides the category label, picks the
 * remark or the nickname as the title with the search word highlighted, and loads the avatar into
 * the views inherited from the base holder. When a remark exists but does not contain the search
 * word, the nickname is shown in the sub view below it, so the row still shows which text matched.
 */
package com.selsatec.chat.logic.search.viewholder;

import android.text.SpannableStringBuilder;
import android.view.View;

import androidx.fragment.app.Fragment;

import util.StringUtils;

import com.bumptech.glide.Glide;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.GroupAvatarLoader;
import com.selvanor.chat.http.logic.dto.UserEntity;

/**
 * 搜索结果显示页的好友列表项ViewHolder实现。
 */
public class FriendViewHolder extends AbstractViewHolder<UserEntity> {
    public FriendViewHolder(Fragment _fragment, View _itemView) {
        super(_fragment,_itemView);
    }

    /**
     * 绑定（更新）整行数据。
     *
     * @param seekWord 搜索关键字
     * @param _u 好友信息对象
     * @param showCategory 是否显示左侧分类文本
     */
    public void bindFriendItem(String seekWord, UserEntity _u, boolean showCategory) {
        // 是否显示左侧的分类文本
        itemView.findViewById(R.id.search_result_item_categoryLL).setVisibility(showCategory?View.VISIBLE:View.GONE);
        categoryView.setText(showCategory?"好友":null);

        // 默认不显示详情描述，仅在备注未命中关键字时才显示昵称
        subView.setVisibility(View.GONE);

        String title = _u.getNickname();
        String desc = _u.getFriendRemark();

        // A remark counts as present only when StringUtils.isEmpty(desc, true) is false. The match
        // lower-cases both sides, so remark "Tom" matches search word "to", and a null search word
        // never matches.
        boolean hasRemarkName = !StringUtils.isEmpty(desc, true);
        // 如果有备注，则直接使用备注，显示之
        boolean isDescEquals = hasRemarkName && seekWord != null ? desc.toLowerCase().contains(seekWord.toLowerCase()) : false;// 忽略大小写匹配
        if(hasRemarkName) {
            if(isDescEquals) {
                SpannableStringBuilder totalStr = WidgetUtils.highlightKeyword(fragment.getContext(), desc, seekWord, R.color.common_list_light_red_for_text);
                // If highlightKeyword returns null, the unhighlighted text is shown instead; every
                // highlighted field below uses the same fallback.
                nameView.setText(totalStr != null ? totalStr : desc);
            }
            else {
                nameView.setText(desc);
                subView.setVisibility(View.VISIBLE);

                SpannableStringBuilder totalStr = WidgetUtils.highlightKeyword(fragment.getContext(), title, seekWord, R.color.common_list_light_red_for_text);
                // The nickname gets the "昵称: " prefix only when highlighting returned a result;
                // with a null result the bare nickname is shown.
                subView.setText(totalStr != null ? (new SpannableStringBuilder("昵称: ")).append(totalStr) : title);
            }
        }
        // 没备注则直接显示昵称
        else {
            SpannableStringBuilder totalStr = WidgetUtils.highlightKeyword(fragment.getContext(), title, seekWord, R.color.common_list_light_red_for_text);
            nameView.setText(totalStr != null ? totalStr : title);
        }

        // 加载头像图片
        Glide.with(fragment).clear(avatarView);
        avatarView.setImageResource(R.drawable.default_avatar_for_contact_40dp_21pxround);
        String avatarFileName = _u.getUserAvatarFileName();
        // Without an avatar file name no load is started, and the default placeholder set just
        // above stays.
        if(!StringUtils.isEmpty(avatarFileName, true)) {
            GroupAvatarLoader.loadUserAvatarInFragment(fragment, _u.getUser_uid(), avatarFileName, avatarView, 7, R.drawable.default_avatar_for_contact_40dp_21pxround, false, false);
        }
    }
}
