/*
 * Checks that filePath names a regular file, builds a multipart form from params plus that file,
 * and POSTs it with the shared OkHttp client. The HTTP outcome comes back as a boolean.
 */
package com.selsatec.chat.network.http;

import android.util.Log;

import java.io.File;
import java.util.Map;

import app.util.HttpClientProvider;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 把一个本地文件（语音、位置预览图等）以multipart表单POST到服务端的上传地址，附带params中的表单字段
 * （如user_uid、file_name）；文件部分名为"file"。在工作线程中调用。
 */
public abstract class VoiceUploader
{
	private static final String TAG = VoiceUploader.class.getSimpleName();

	/** @return 服务端应答成功（HTTP 2xx）时为true */
	public static boolean upload(String filePath, String fileName, String url, Map<?, ?> params)
	{
		File f = filePath == null ? null : new File(filePath);
		// A null path, a missing path or a directory all end here with false, and no request is
		// made.
		if (f == null || !f.isFile())
		{
			Log.w(TAG, "no file to upload: " + filePath);
			return false;
		}
		MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
		// Keys and values go through String.valueOf, so a null value is sent as the text "null".
		if (params != null)
			for (Map.Entry<?, ?> e : params.entrySet())
				body.addFormDataPart(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
		body.addFormDataPart("file", fileName, RequestBody.create(MediaType.parse("application/octet-stream"), f));
		Request req = new Request.Builder().url(url).post(body.build()).build();
		// try-with-resources closes the response. Any exception during the call is logged and
		// turned into false.
		try (Response res = HttpClientProvider.getHttpClient().newCall(req).execute())
		{
			return res.isSuccessful();
		}
		catch (Exception e)
		{
			Log.w(TAG, e);
			return false;
		}
	}
}
