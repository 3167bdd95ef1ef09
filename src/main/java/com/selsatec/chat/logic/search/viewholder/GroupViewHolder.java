/*
 * Binds one group row in the search results: the category label, the group avatar, the highlighted
 * group name and a hint line that says why the group matched. The hit's index selects the hint
 * through buildMatchHint, which also makes the sub view visible. For that reason the sub view is
 * hidden first and shown again only for a known index.
 */
package com.selsatec.chat.logic.search.viewholder;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.GroupAvatarLoader;
import com.selsatec.chat.logic.search.model.GroupHit;
import com.selvanor.chat.http.logic.dto.GroupEntity;

public class GroupViewHolder extends AbstractViewHolder<GroupHit> {
    /**
     * 根据命中原因返回描述文本（有描述时同时显示详情描述控件）。
     *
     * @return 无对应的命中原因时返回null
     */
    private String buildMatchHint(int index, String seekWord) {
        // Index 1 gives "包含: word" and index 2 the longer hint. Any other index returns null and
        // leaves the sub view's visibility as it is.
        switch(index) {
        case 1:
            subView.setVisibility(View.VISIBLE);
            return "包含: "+seekWord;
        case 2:
            subView.setVisibility(View.VISIBLE);
            return "群名称和群成员都包含: "+seekWord;
        }

        return null;
    }

    public GroupViewHolder(Fragment _fragment, View _itemView) {
        super(_fragment,_itemView);
    }

    /**
     * 绑定（更新）整行数据。
     *
     * @param seekWord 搜索关键字
     * @param _h 群组信息对象
     * @param showCategory 是否显示左侧分类文本
     */
    public void bindGroupItem(String seekWord, GroupHit _h, boolean showCategory) {
        Context context = fragment.getContext();
        GroupEntity g = _h.getGroup();
        // If the hit has no group entity, a warning is logged and the row keeps whatever an
        // earlier binding put there.
        if(g == null) {
            Log.w(GroupViewHolder.class.getSimpleName(), "GroupViewHolder中无效的GroupEntity，g=null!");
            return;
        }

        // 是否显示左侧的分类文本
        itemView.findViewById(R.id.search_result_item_categoryLL)
                .setVisibility(showCategory?View.VISIBLE:View.GONE);
        categoryView.setText(showCategory?"群组":null);

        // 加载头像图片
        Glide.with(context).clear(avatarView);
        avatarView.setImageResource(R.drawable.groupchat_groups_icon_default_r21px);
        // The group avatar is requested only for a non-null id; otherwise the default group icon
        // set just above remains.
        if(g.getG_id()!=null) {
            GroupAvatarLoader.loadGroupAvatar(Glide.with(context), g.getG_id(), avatarView, 7, false, R.drawable.groupchat_groups_icon_default_r21px);
        }

        String title = g.getG_name();

        SpannableStringBuilder totalStr = WidgetUtils.highlightKeyword(context, title, seekWord, R.color.common_list_light_red_for_text);
        // 显示群名称
        nameView.setText(totalStr != null ? totalStr : title);
        // 默认不显示详情描述信息
        subView.setVisibility(View.GONE);
        // 显示群组命中的原因情况
        String matchHintStr = buildMatchHint(_h.getIndex(), seekWord);
        // A null hint clears the text, so the row does not keep the hint from its previous
        // binding.
        subView.setText(matchHintStr == null ? "" : matchHintStr);
    }
}
