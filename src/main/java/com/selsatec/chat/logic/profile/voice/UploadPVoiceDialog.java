/*
 * Bottom-anchored recording popup. On first show, the dialog builds its content and a
 * VoiceRecordPanel whose view lookups resolve inside this dialog. Every show then starts
 * recording, and every hide or dismiss stops it. A finished recording's path reaches the subclass
 * through onRecorded, and the panel's own dismiss request only hides the dialog so it can be shown
 * again.
 */
package com.selsatec.chat.logic.profile.voice;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;

import androidx.appcompat.app.AppCompatDialog;

import com.selsatec.chat.R;

/**
 * 语音录制的popup
 */
public abstract class UploadPVoiceDialog extends AppCompatDialog
{
    private Activity activity;

    protected VoiceRecordPanel recordPanel = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // A transparent window background leaves only the popup layout visible.
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        getWindow().setGravity(Gravity.BOTTOM);

        setupDialog();
    }

    private void setupDialog()
    {
        createRecordPanel();
        onSetupContent();
    }

    /**
     * 该方法可由子类用来改变对话框的可点击状态等参数。
     * */
    protected void onSetupContent()
    {
    }

    /**
     * 创建语音录制面板UI并将其跟当前的dialog关联起来。
     */
    protected void createRecordPanel()
    {
        // The content must be set before the panel is built, because the panel looks up its views
        // through this dialog.
        setContentView(R.layout.main_more_profile_pvoice_recording_popup);
        setCanceledOnTouchOutside(false);
        recordPanel = new VoiceRecordPanel(activity)
        {
            @Override
            protected View findViewById(int res)
            {
                return UploadPVoiceDialog.this.findViewById(res);
            }

            @Override
            protected void onRecordReady(String localFilePath)
            {
                UploadPVoiceDialog.this.onRecorded(localFilePath);
            }

            @Override
            public void dismissPopup()
            {
                UploadPVoiceDialog.this.hide();
            }
        };
    }

    protected abstract void onRecorded(String paramString);

    public UploadPVoiceDialog(Activity activity)
    {
        super(activity);

        this.activity = activity;
    }

    @Override
    public void show() {
        // super.show() runs first so that onCreate has already created recordPanel before
        // recording starts.
        super.show();
        //--自动开始录音
        recordPanel.startRecording();
    }

    @Override
    public void hide() {
        super.hide();

        //--停止录音
        recordPanel.stopAndHide(false);
    }

    @Override
    public void dismiss()
    {
        //--停止录音
        recordPanel.stopAndHide(false);

        super.dismiss();
    }
}
