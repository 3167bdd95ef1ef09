/*
 * A transparent dialog anchored at the bottom of the screen that hosts a VoiceRecorder for a chat
 * target. The recorder is built in onCreate through initViews. It reaches the dialog's views
 * through findView and hides the dialog through requestHide. Hiding or dismissing the dialog sets
 * the recorder inactive.
 */
package com.selsatec.chat.logic.chat_root.sendvoice;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;

import androidx.appcompat.app.AppCompatDialog;

import app.voice.VoiceRecorder;

import com.selsatec.chat.R;

public class SendVoiceDialog extends AppCompatDialog {

    private Activity activity;
    private String chatType;
    private String targetId;
    protected VoiceRecorder voiceRecorder = null;

    private void setUp(){
        initViews();
        afterSetup();
    }

    /**
     * A hook for subclasses that runs after the layout and the recorder exist.
     */
    protected void afterSetup(){

    }

    protected void initViews(){
        setContentView(R.layout.chatting_list_view_voice_recording_popup);
        setCanceledOnTouchOutside(false);


        // findView can only find views once setContentView has run just above.
        voiceRecorder = new VoiceRecorder(activity, targetId, chatType) {
            @Override
            public void requestHide() {
                SendVoiceDialog.this.hide();
            }

            @Override
            protected View findView(int id) {
                return SendVoiceDialog.this.findViewById(id);
            }
        };

    }

    public SendVoiceDialog(Activity activity, String targetId, String chatType){
        super(activity);
        this.activity = activity;
        this.targetId = targetId;
        this.chatType = chatType;
    }

    @Override
    public void dismiss() {
        voiceRecorder.setActive(false);
        super.dismiss();
    }

    @Override
    public void hide() {
        super.hide();
        voiceRecorder.setActive(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
        getWindow().setGravity(Gravity.BOTTOM);
        setUp();
    }

    @Override
    public void show() {
        // On the first show, super.show() runs onCreate, which builds voiceRecorder, so it must
        // come before onShow.
        super.show();
        voiceRecorder.onShow();
    }
}
