/*
 * Handles an incoming real-time voice call request whose update data is the caller's id. With a
 * non-null activity, it warns if an incoming-call dialog is already showing and shows an alert if
 * the host reports a call in progress. Otherwise it opens an incoming-call dialog for an online
 * caller. The dialog's callbacks show the call container on accept, end the call and hide the
 * container when accepting fails, and start the call through the host once accepting is done.
 */
package app.chat.notify;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import app.util.UiObserver;

import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.alert.AlertDialogHelper;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_friend.vv.VoiceCallComeDialog;
import com.selvanor.chat.http.logic.dto.UserEntity;

import java.text.MessageFormat;
import java.util.Observable;

import app.voice2.VoiceCallHost;

public class VoiceCallRequestObserver extends UiObserver {
    private static final String TAG = "r";
    private Activity activity = null;
    /**
     * View made visible when a call is accepted and hidden when accepting fails.
     */
    private ViewGroup container = null;
    /**
     * The host is asked isCalling before any dialog opens and later drives startCall and endCall;
     * a null host skips the busy check.
     */
    private VoiceCallHost listener = null;


    public VoiceCallRequestObserver(Activity activity, ViewGroup container, VoiceCallHost listener) {
        this.activity = activity;
        this.container = container;
        this.listener = listener;
    }

    @Override
    public void onObservableUpdate(Observable observable, Object data) {
        if(this.activity != null) {
            // A second request while an incoming-call dialog is up gets only a warning toast, so
            // no second dialog is opened.
            if(VoiceCallComeDialog.isCallDialogShowing()) {
                WidgetUtils.showToast(this.activity, this.activity.getString(R.string.real_time_chat_be_request_from_notification_duplicate_be_calling), WidgetUtils.ToastType.WARN);
            } else {
                String A_UID = (String)data;
                Activity activity = this.activity;
                UserEntity caller = MyApplication.getInstanceFrom(activity).getHelper().getFriendsListProvider().getFriend(A_UID);
                // A null listener skips this busy check and goes straight to the online test.
                if(this.listener != null && this.listener.isCalling()) {
                    (new AlertDialogHelper.AlertDialogBuilder(activity)).setTitle(activity.getString(R.string.general_prompt)).setMessage(MessageFormat.format(activity.getString(R.string.real_time_chat_request_at_real_time_voice_chating), new Object[]{caller != null?caller.getNickNameWithRemark() + " ":""})).setPositiveButton(activity.getString(R.string.general_got_it), null).show();
                } else {
                    System.out.println(">>>>A_UID=" + A_UID);
                    // Offline or unknown callers are only logged, and no dialog is shown.
                    if(caller != null && caller.isOnline()) {
                        Log.i(TAG, "！接收到的视频请求用户的UID是：" + A_UID + ",user_id=" + caller.getUser_uid());
                        (new VoiceCallComeDialog(activity, A_UID) {
                            @Override
                            protected void onAccepted() {
                                super.onAccepted();
                                // The call container is shown once the call is accepted.
                                VoiceCallRequestObserver.getContainer(VoiceCallRequestObserver.this).setVisibility(View.VISIBLE);
                            }

                            @Override
                            protected void onAcceptFailed() {
                                super.onAcceptFailed();
                                // When accepting fails, the call is ended and the container is
                                // hidden.
                                VoiceCallRequestObserver.getListener(VoiceCallRequestObserver.this).endCall(false);
                                VoiceCallRequestObserver.getContainer(VoiceCallRequestObserver.this).setVisibility(View.GONE);
                            }

                            @Override
                            protected void onRejected() {
                                super.onRejected();
                            }

                            @Override
                            protected void onAcceptDone() {
                                super.onAcceptDone();
                                // startCall runs only after acceptance is done and uses the id
                                // from the update rather than the friend record's uid.
                                VoiceCallRequestObserver.getListener(VoiceCallRequestObserver.this).startCall(false, A_UID, -1);
                            }
                        }).show();
                    } else {
                        Log.w(TAG, "！接收到的实时语音聊天请求用户的UID是：" + A_UID + "，但他现在不在线，实时语音聊天取消！");
                    }
                }

            }
        }
    }

    /**
     * Package-level accessors that the anonymous dialog subclass uses to reach the host and the
     * container.
     */
    static VoiceCallHost getListener(VoiceCallRequestObserver observer) {
        return observer.listener;
    }

    static ViewGroup getContainer(VoiceCallRequestObserver observer) {
        return observer.container;
    }
}
