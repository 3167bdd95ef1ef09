/*
 * Handles an incoming video call request whose update data is the caller's id. The caller is
 * looked up in the friends list. If a real-time voice chat or a video chat is already active, an
 * alert tells the user the request came in during it. Otherwise an online caller opens the video
 * call screen, and an offline or unknown caller is only logged.
 */
package app.chat.notify;

import android.app.Activity;
import android.util.Log;

import app.util.UiObserver;

import com.selsatec.android.widget.alert.AlertDialogHelper;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_friend.vv.VideoActivityNew;
import com.selvanor.chat.http.logic.dto.UserEntity;

import java.text.MessageFormat;
import java.util.Observable;

import app.voice2.RealTimeVoiceWrapper;

import app.ui.helper.ActivityIntents;

public class VideoCallRequestObserver extends UiObserver {
    private static final String TAG = "t";
    private Activity activity = null;

    public VideoCallRequestObserver(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onObservableUpdate(Observable observable, Object data) {
        String A_UID = (String)data;
        UserEntity caller = MyApplication.getInstanceFrom(this.activity).getHelper().getFriendsListProvider().getFriend(A_UID);
        System.out.println(">>>>A_UID=" + A_UID);
        AlertDialogHelper.AlertDialogBuilder builder;
        // The checks run in order, so an active voice chat is checked before an active video chat,
        // and either one blocks the call screen even for an online caller.
        if(RealTimeVoiceWrapper.isActive()) {
            builder = (new AlertDialogHelper.AlertDialogBuilder(this.activity)).setTitle(this.activity.getString(R.string.general_prompt));
            // An unknown caller fills the name slot with an empty string; a known one adds the
            // nickname from getNickNameWithRemark plus a trailing space.
            builder.setMessage(MessageFormat.format(this.activity.getString(R.string.video_chat_request_at_real_time_chating), new Object[]{caller != null?caller.getNickNameWithRemark() + " ":""})).setPositiveButton(this.activity.getString(R.string.general_got_it), null).show();
        } else if(VideoActivityNew.isActive()) {
            builder = (new AlertDialogHelper.AlertDialogBuilder(this.activity)).setTitle(this.activity.getString(R.string.general_prompt));
            builder.setMessage(MessageFormat.format(this.activity.getString(R.string.video_chat_request_at_video_chating), new Object[]{caller != null?caller.getNickNameWithRemark() + " ":""})).setPositiveButton(this.activity.getString(R.string.general_got_it), null).show();
        } else if(caller != null && caller.isOnline()) {
            Log.i(TAG, "！接收到的视频请求用户的UID是：" + A_UID + ",user_id=" + caller.getUser_uid());
            // The intent uses the uid stored on the friend record, not the raw update string.
            this.activity.startActivity(ActivityIntents.createVideoCallIntent(this.activity, caller.getUser_uid()));
        } else {
            Log.w(TAG, "！！！！！！！！！接收到的视频请求用户的UID是：" + A_UID + "，但他现在不在线，视频聊天取消！");
        }

    }
}
