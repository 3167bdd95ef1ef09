/*
 * Prepares a voice file by name and id. If preparation reports success, it plays the send sound
 * and passes the prepared path to onLoaded. The path comes from the observer given to
 * prepareVoiceFile, so onLoaded receives whatever that observer stored by the time the call
 * returns, or null if nothing was stored yet.
 */
package com.selsatec.chat.logic.profile.voice;

import android.content.Context;

import java.util.Observable;
import java.util.Observer;

import app.ui.helper.SoundPlayer;
import app.voice.VoiceMessageSender;

/**
 * 根据文件名和ID准备语音文件，就绪后回调onLoaded的功能类。
 * */
public abstract class VoiceLoader
{
    private Context context;
    private String fileName;
    private long fileId;
    private String filePath = null;

    public void load()
    {
        if(VoiceMessageSender.prepareVoiceFile(context, fileName, fileId, 1, new Observer(){
            @Override
            public void update(Observable observable, Object data)
            {
                //--记下文件的存放路径
                filePath = (String)data;
            }

        }))
        {
            SoundPlayer.playVoiceSendSound(context);

            onLoaded(filePath);
        }
    }

    public VoiceLoader(Context context, String fileName, long fileId)
    {
        this.context = context;
        this.fileName = fileName;
        this.fileId = fileId;
    }

    protected abstract void onLoaded(String filePath);
}
