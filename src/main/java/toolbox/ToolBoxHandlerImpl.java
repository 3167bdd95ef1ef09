/*
 * Supplies the pager base class with its items from a fixed table. loadItems turns each table row
 * into a menu item whose listener comes from the base's createItemListener for that row's id.
 * isOpen and close only forward to the base's isVisible and hide.
 */
package toolbox;

import android.app.Activity;
import android.widget.FrameLayout;

import com.selsatec.chat.R;

import java.util.ArrayList;

import app.widgets.PlusMenuModel;
import chatui.PlusFunctionsViewPager;

/**
 * The friend chat's "+" toolbox (in the chat's bottom panel): item ids 1 image, 2 camera, 3 voice
 * call, 4 video call, 5 gift, 6 file, 7 short video, 8 location, 9 friend card, 10 group card;
 * a tap calls onItemSelected(id).
 */
public abstract class ToolBoxHandlerImpl extends PlusFunctionsViewPager
{
	public ToolBoxHandlerImpl(Activity activity, FrameLayout container)
	{
		super(activity, container);
	}

	@Override
	protected ArrayList loadItems()
	{
		// Each row is {id, label string resource, icon drawable resource}. Items appear in row
		// order. The id is what createItemListener receives, so changing an id changes the action
		// that a tap on that item triggers.
		int[][] items = {
				{1, R.string.chat_toolbox_image, R.drawable.chat_plus_func_image_selector},
				{2, R.string.chat_toolbox_camera, R.drawable.chat_plus_func_photo_selector},
				{3, R.string.chat_toolbox_voice_call, R.drawable.main_alarms_chat_opr_realtime_voice_icon},
				{4, R.string.chat_toolbox_video_call, R.drawable.main_alarms_chat_opr_realtime_video_icon},
				{5, R.string.chat_toolbox_gift, R.drawable.chatting_gift_rose},
				{6, R.string.chat_toolbox_file, R.drawable.chat_plus_func_file_selector},
				{7, R.string.chat_toolbox_short_video, R.drawable.chat_plus_func_shortvideo_selector},
				{8, R.string.chat_toolbox_location, R.drawable.chatting_location_gps_red},
				{9, R.string.chat_toolbox_friend_card, R.drawable.chat_plus_func_contact_selector},
				{10, R.string.chat_toolbox_group_card, R.drawable.chat_plus_func_contact2_selector},
		};
		ArrayList<PlusMenuModel.PlusMenuItem> list = new ArrayList<>();
		// For example, the row {6, chat_toolbox_file, chat_plus_func_file_selector} becomes an
		// item with that string as its label and that drawable as its icon, and its listener is
		// built for id 6.
		for (int[] i : items)
			list.add(new PlusMenuModel.PlusMenuItem(createItemListener(activity, i[0]), activity.getString(i[1]),
					activity.getResources().getDrawable(i[2])));
		return list;
	}

	public boolean isOpen()
	{
		return isVisible();
	}

	public void close()
	{
		hide();
	}
}
