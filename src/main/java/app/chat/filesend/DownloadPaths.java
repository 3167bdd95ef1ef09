/*
 * Builds the large-file download URL from the logged-in user's uid, the file MD5 and a resume
 * offset, and works out the local file directory under the app cache directory. Either one returns
 * null when its input is unavailable.
 */
package app.chat.filesend;

import android.content.Context;

import com.selsatec.chat.MyApplication;
import com.selvanor.chat.http.logic.dto.UserEntity;

import java.io.File;

import app.ui.helper.AppUtils;

/**
 * 一些方便下载逻辑编码所用的逻辑封装。
 * <p>
 * 本类有以下作用：<br>
 * 1）根据当前登录的用户信息，生成大文件下载的url链接；<br>
 * 2）获得本地文件的存放目录.<br>
 */
public abstract class DownloadPaths
{
	/**
	 * 生成大文件下载的url链接.
	 *
	 * @param fileMd5 要下载的文件的MD5值。此参数不能为空
	 * @param skipLength 断点续传的已传输大小
	 * @return 大文件下载地址，当前无登录用户时返回null
	 */
	public static String buildDownloadUrl(Context ct, String fileMd5, long skipLength)
	{
		UserEntity me = MyApplication.getInstanceFrom(ct).getHelper().getLocalUserInfo();
		if(me != null)
		{
            // Values are joined as they are; e.g. uid 1001, md5 abc and skip 2048 end in
            // user_uid=1001&file_md5=abc&skip_length=2048.
            return "https://www.chatserver.example/BigFileDownloader?user_uid="+me.getUser_uid()+"&file_md5="+fileMd5+"&skip_length="+skipLength;
		}

		return null;
	}

    /**
     * 获得用于存放本地文件的目录（以斜杠结尾）.
     * <p>
     * 如：返回结果可能是"/mnt/sdcard/rainbowchatx_pro/file/"。
     */
    public static String getFileDirectorySlash()
    {
        String ret = getFileDirectory();
        if(ret == null)
            return null;
        // A null from getFileDirectory is passed on; otherwise e.g. <cache>/rainbowchatx_pro/file
        // becomes <cache>/rainbowchatx_pro/file/.
        return ret+"/";
    }

    public static String getFileDirectory(){
        File cacheDir = AppUtils.getDefaultCacheDir();//app used cache dir
        // Only the cache directory's existence is checked; the rainbowchatx_pro/file subdirectory
        // is neither created nor checked here.
        if(cacheDir == null || !cacheDir.exists()){
            return null;
        }

        return cacheDir.getAbsolutePath()+"/rainbowchatx_pro/file";
    }
}
