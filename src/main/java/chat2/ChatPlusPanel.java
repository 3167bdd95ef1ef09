package chat2;

import android.app.Activity;
import android.widget.FrameLayout;

import com.selsatec.chat.R;

import chatui.PlusFunctionsViewPager;
import app.widgets.PlusMenuModel;

import java.util.ArrayList;

/**
 * 聊天输入框底部+号扩展组件
 *
 */
public abstract class ChatPlusPanel extends PlusFunctionsViewPager {

    public ChatPlusPanel(Activity activity, FrameLayout viewPage) {
        super(activity, viewPage);
    }

    @Override
    protected ArrayList loadItems() {
        // Items show in the order added. The number given to createItemListener identifies the
        // action, not the position: 5 is not used here, so from the fifth item on they
        // differ.
        ArrayList<PlusMenuModel.PlusMenuItem> contents = new ArrayList<PlusMenuModel.PlusMenuItem>();

        contents.add(new PlusMenuModel.PlusMenuItem(createItemListener(activity, 1), "照片", activity.getResources().getDrawable(R.drawable.chat_plus_func_image_selector)));

            contents.add(new PlusMenuModel.PlusMenuItem(createItemListener(activity, 2), "拍照",
                    activity.getResources().getDrawable(R.drawable.chat_plus_func_photo_selector)));
        contents.add(new PlusMenuModel.PlusMenuItem(createItemListener(activity, 3), "大文件",
                activity.getResources().getDrawable(R.drawable.chat_plus_func_file_selector)));
        contents.add(new PlusMenuModel.PlusMenuItem(createItemListener(activity, 4), "短视频", activity.getResources().getDrawable(R.drawable.chat_plus_func_shortvideo_selector)));
        contents.add(new PlusMenuModel.PlusMenuItem(createItemListener(activity, 6), "位置",
                activity.getResources().getDrawable(R.drawable.chatting_location_gps_red)));


        contents.add(new PlusMenuModel.PlusMenuItem(createItemListener(activity, 7), "个人名片",
                activity.getResources().getDrawable(R.drawable.chat_plus_func_contact_selector)));
        contents.add(new PlusMenuModel.PlusMenuItem(createItemListener(activity, 8), "群名片",
                activity.getResources().getDrawable(R.drawable.chat_plus_func_contact2_selector)));

        // Only group chats get the @ item, so a single chat shows seven items and a group chat
        // eight.
        if (!isSingleChat()) {
            contents.add(new PlusMenuModel.PlusMenuItem(createItemListener(activity, 9), "@某人",
                    activity.getResources().getDrawable(R.drawable.chat_plus_func_at_selector)));
        }

        return contents;
    }

    /**
     * Subclasses answer this; loadItems asks it each time it builds the list.
     */
    protected abstract boolean isSingleChat();
}
