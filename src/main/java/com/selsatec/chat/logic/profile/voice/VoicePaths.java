package com.selsatec.chat.logic.profile.voice;

import android.content.Context;

import com.selsatec.chat.MyApplication;

import java.io.File;

import app.ui.helper.AppUtils;

public abstract class VoicePaths
{
    public static String getVoiceDir(Context context)
    {
        File rootDir = AppUtils.getDefaultCacheDir();//获取根目录

        // Returns null when the cache root is absent or does not exist yet; callers must then
        // handle a null directory.
        return (rootDir == null || !rootDir.exists()) ? null : rootDir.getAbsolutePath()+ "/rainbowchatx_pro/pvoice";
    }

    public static String getVoiceDirWithSlash(Context context)
    {
        String srcDir = getVoiceDir(context);

        return (srcDir == null) ? null : srcDir + "/";
    }

    /**
     * 获得语音文件下载URL.
     *
     * 本方法不对参数合法性做检查，请使用者谨慎处理.
     *
     * @param ownerUid 语音说说所属用户的uid
     * @param fileName 文件名：必填
     * @return 下载URL，没有本地用户信息时返回null
     */
    public static String getDownloadUrl(Context context, String ownerUid, String fileName)
    {
        // The URL names the owner of the clip (the viewed profile's uid).
        return (MyApplication.getInstanceFrom(context).getHelper().getLocalUserInfo() != null)
                ?"https://www.voicefiles.example/BinaryDownloader?action=pvoice_d&user_uid="+ ownerUid+"&file_name="+fileName
                :null;
    }
}
