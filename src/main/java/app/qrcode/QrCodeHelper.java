package app.qrcode;

import android.util.Log;

public abstract class QrCodeHelper
{
	private final static String TAG = "a";

	public static class QrCodeInfo
	{
		private String path = null;
		private String code = null;

		public String getPath()
		{
			return path;
		}

		public String getCode()
		{
			return code;
		}

		public QrCodeInfo setPath(String path)
		{
			this.path = path;
			return this;
		}

		public QrCodeInfo setCode(String code)
		{
			this.code = code;
			return this;
		}
	}

	public static String concat(String prefix, String suffix)
	{
		return prefix + suffix;
	}

	public static String buildJoinGroupUri(String gid
			, String ownerUid)
	{
		return concat("qrapp://join_group/", joinKey(gid, ownerUid));
	}

	public static String joinKey(String gid
			, String ownerUid)
	{
		return gid + "_" + ownerUid;
	}

	public static boolean isAddUserUri(String uri)
	{
		return "qrapp://add_user/".equals(uri);
	}

	public static boolean isJoinGroupUri(String uri)
	{
		return "qrapp://join_group/".equals(uri);
	}

	public static QrCodeInfo parseQrCode(String qrcodeStr)
	{
		QrCodeInfo qrInfo = new QrCodeInfo();
		try
		{
			// A null input returns a QrCodeInfo whose path and code are both null.
			if(qrcodeStr != null)
			{
				// With no slash, lastIndexOf gives -1, so the path is "" and the code is the whole
				// string.
				String uri = qrcodeStr.substring(0, qrcodeStr.lastIndexOf("/")+1);
				String uriParam = qrcodeStr.substring(qrcodeStr.lastIndexOf("/")+1);

				qrInfo.setPath(uri).setCode(uriParam);
			}
		}
		// 要识别的二维码内容不是本程序生成的
		catch (Exception e)
		{
			Log.w(TAG, "无效的qrcodeStr="+qrcodeStr);
		}

		return qrInfo;
	}
}
