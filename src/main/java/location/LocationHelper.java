/*
 * Turns AMap location fixes and reverse-geocode results into GetLocationPOIEntity objects, maps
 * AMap error codes to readable messages, and builds the static-map and preview-download URLs. It
 * also saves a map preview bitmap as a JPEG under the cache directory and uploads it on a
 * background task. saveMapPreview writes the file under getScreenshotDirPath using a bare name
 * such as one from randomImageName. UploadPreviewTask sends that path and name with a file_name
 * parameter, and buildDownloadUrl puts a file name into its own file_name query parameter. Every
 * method is static, and the only state they share is the TAG constant.
 */
package location;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import app.util.AppInfoUtils;
import app.util.BitmapLoader;

import com.amap.api.location.AMapLocation;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.BusinessArea;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.logic.chat_root.sendlocation.impl.GetLocationPOIEntity;
import com.selsatec.chat.network.http.VoiceUploader;
import com.selvanor.chat.http.logic.dto.UserEntity;

import task.AsyncTaskBase;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import app.ui.helper.AppUtils;

/**
 * Declared abstract but holds only static methods and a static nested task, so callers use it
 * through the class name without creating an instance.
 */
public abstract class LocationHelper
{
	/**
	 * One log tag shared by saveMapPreview and UploadPreviewTask, so the save and upload log lines
	 * can be filtered together.
	 */
	private static final String TAG = "c";

	/**
	 * 将高德AMapLocation实例转换成自己的GetLocationPOIEntity实例。
	 *
	 * @param aLocation
	 *            高德地图提供的AMapLocation实例对象
	 * @return 经转换后的数据实例对象，转换出错时返回null
	 */
	public static GetLocationPOIEntity fromAMapLocation(AMapLocation aLocation)
	{
		// A null location gives null, and any exception thrown during conversion also gives null,
		// so callers only need to check for null.
		if (aLocation != null)
		{
			try
			{
				// 标题优先顺序：description > poiName > street > 默认值
				String baseLocationTitle = null;
				// Each step runs only while the title is still empty; for example, an empty
				// description and a poiName of "Cafe" give "Cafe", and the street is never
				// consulted.
				if(!TextUtils.isEmpty(aLocation.getDescription()))
					baseLocationTitle = aLocation.getDescription();
				if(TextUtils.isEmpty(baseLocationTitle))
					baseLocationTitle = aLocation.getPoiName();
				if(TextUtils.isEmpty(baseLocationTitle))
					baseLocationTitle = aLocation.getStreet();
				if(TextUtils.isEmpty(baseLocationTitle))
					baseLocationTitle = "位置";

				// The address is passed to the constructor and is also stored as the location
				// content further down, so both fields hold the same text.
				GetLocationPOIEntity poiEntity = new GetLocationPOIEntity(aLocation.getBuildingId()
						, new LatLonPoint(aLocation.getLatitude(), aLocation.getLongitude())
						, baseLocationTitle
						, aLocation.getAddress());
				poiEntity.setAdCode(aLocation.getAdCode());
				poiEntity.setAdName(aLocation.getDistrict());
				// The street fills the business area field here, and it may also have been used as
				// the title.
				poiEntity.setBusinessArea(aLocation.getStreet());
				poiEntity.setCityCode(aLocation.getCityCode());
				poiEntity.setCityName(aLocation.getCity());
				poiEntity.setProvinceName(aLocation.getProvince());
				poiEntity.setLocationContent(aLocation.getAddress());
				return poiEntity;
			}
			catch (Exception e)
			{
				e.printStackTrace();
				return null;
			}
		}
		return null;
	}

	public static GetLocationPOIEntity fromRegeocodeResult(RegeocodeResult regeocodeResult)
	{
		if (regeocodeResult != null)
		{
            try
            {
				// A null RegeocodeAddress makes the next calls throw, and the catch below turns
				// that into a null return.
				RegeocodeAddress regeocodeAddress = regeocodeResult.getRegeocodeAddress();

				// 标题优先顺序：building > neighborhood > township > formatAddress > 默认值
                String baseLocationTitle = null;
                if(TextUtils.isEmpty(baseLocationTitle))
                    baseLocationTitle = regeocodeAddress.getBuilding();
                if(TextUtils.isEmpty(baseLocationTitle))
                    baseLocationTitle = regeocodeAddress.getNeighborhood();
                if(TextUtils.isEmpty(baseLocationTitle))
                    baseLocationTitle = regeocodeAddress.getTownship();
                if(TextUtils.isEmpty(baseLocationTitle))
                    baseLocationTitle = regeocodeAddress.getFormatAddress();
                if(TextUtils.isEmpty(baseLocationTitle))
					baseLocationTitle = "位置";

                // The coordinates come from the original query point, not from the address, so the
                // entity keeps the exact point that was looked up.
                GetLocationPOIEntity poiEntity = new GetLocationPOIEntity(regeocodeAddress.getBuilding()
                        , regeocodeResult.getRegeocodeQuery().getPoint()
                        , baseLocationTitle
                        , regeocodeAddress.getFormatAddress());
                poiEntity.setAdCode(regeocodeAddress.getAdCode());
                poiEntity.setAdName(regeocodeAddress.getDistrict());
                List<BusinessArea> businessAreaList = regeocodeAddress.getBusinessAreas();
                // Only the first business area's name is kept; an empty list leaves the field
                // null.
                poiEntity.setBusinessArea(businessAreaList.size() > 0 ? businessAreaList.get(0).getName() : null);
                poiEntity.setCityCode(regeocodeAddress.getCityCode());
                poiEntity.setCityName(regeocodeAddress.getCity());
                poiEntity.setProvinceName(regeocodeAddress.getProvince());
                poiEntity.setLocationContent(regeocodeAddress.getFormatAddress());
				return poiEntity;
            }
		    catch (Exception e)
            {
                e.printStackTrace();
                return null;
            }
		}
		return null;
	}

	/**
	 * 生成用来给定位图片用的文件名（返回的不带目录路径，仅仅是个文件名哦。JPEG格式用".jpg"文件后缀名结尾）。
	 *
	 * @return 生成的用来给定位图片用的文件名
	 */
	public static String randomImageName()
	{
		// A random UUID string has 36 characters including four hyphens, so stripping them leaves
		// 32 hex characters before the ".jpg" suffix.
		String uuid = UUID.randomUUID().toString();
		if (uuid != null)
		{
			return uuid.replaceAll("-", "") + ".jpg";
		}
		return uuid;
	}

	public static String getAmapApiKey(Context context)
	{
		// Reads the key from the app manifest meta-data; buildStaticMapUrl sends it as the key
		// parameter.
		return AppInfoUtils.getMetaData(context, "com.selsatec.chat.amap.web.apikey");
	}

	/**
	 * 返回高德定位错误码对应的用户友好提示信息。
	 *
	 * @param errorCode 定位错误码
	 * @return 提示信息
	 */
	public static String getLocationErrorMessage(int errorCode)
	{
		// Codes not listed keep this default text, so for example code 5 yields the prefix
		// followed by 5.
		String errorMsg = "定位错误码：" + errorCode;
		switch (errorCode){
			case 7:
				errorMsg = "请仔细检查key绑定的sha1值与apk签名sha1值是否对应。";
				break;
			case 4:
				errorMsg = "请检查设备网络是否通畅，检查通过接口设置的网络访问超时时间，建议采用默认的30秒。";
				break;
			case 18:
				errorMsg = "建议手机关闭飞行模式，并打开WIFI开关";
				break;
			case 12:
				errorMsg = "请在设备的设置中开启app的定位权限。";
				break;
			case 19:
				errorMsg = "建议手机插上sim卡，打开WIFI开关";
				break;
		}
		return errorMsg;

	}
	/**
	 * @return 返回截屏文件所在目录。注意返回的路径末尾不带斜线，当拼接自己想要上传的文件名时别忘了在目录路径和文件名之间拼接上斜线。
	 */
	public static String getScreenshotDir()
	{
		// Gives null when the cache directory is null or missing; it does not try to create the
		// directory.
		File defaultCacheDir = AppUtils.getDefaultCacheDir();
		if (defaultCacheDir != null && defaultCacheDir.exists())
		{
			return defaultCacheDir.getAbsolutePath()+"/rainbowchatx_pro/img";
		}
		return null;
	}

	public static String getScreenshotDirPath()
	{
		// Adds the trailing slash that getScreenshotDir leaves off, so callers can append a bare
		// file name directly.
		String screenshotDir = getScreenshotDir();
		if (screenshotDir == null)
			return null;
		return screenshotDir + "/";
	}

	/**
	 * 构造出用来下载地址预览图的下载URL。
	 *
	 * @param context
	 * @param previewFileName 地址预览图的文件名
	 * @return NULL表示没有能构造出正确的URL
	 */
	public static String buildDownloadUrl(Context context, String previewFileName, boolean isGroupChat)
	{
		// With no logged-in local user the method returns null instead of a URL.
		UserEntity loginUserEntity = MyApplication.getInstanceFrom(context).getHelper().getLocalUserInfo();

		String url = null;
		if (loginUserEntity != null)
		{
			// need_dump is "1" for group chats and "0" otherwise, and file_name is appended as
			// given.
			StringBuilder urlBuilder = new StringBuilder()
					.append("https://www.chatserver.example/BinaryDownloader?action=location_d&user_uid=")
					.append(MyApplication.getInstanceFrom(context).getHelper().getLocalUserInfo().getUser_uid())
					.append("&file_name=").append(previewFileName)
					.append("&need_dump=").append(isGroupChat ? "1" : "0");

			url = urlBuilder.toString();
		}
		return url;
	}

	/**
	 * 构造静态地图URL。
	 *
	 * @param context
	 * @param longitude
	 * @param latitude
	 * @return 静态地图URL
	 */
	public static String buildStaticMapUrl(Context context, double longitude, double latitude)
	{
		// Longitude comes before latitude in the location value, and zoom 14, scale 2 and size
		// 240*100 are fixed for every request.
		StringBuilder urlBuilder = new StringBuilder()
				.append("https://restapi.amap.com/v3/staticmap?")
				.append("location=").append(longitude).append(",").append(latitude)
				.append("&zoom=").append(14)
				.append("&scale=").append(2)
				.append("&size=").append(240).append("*").append(100)
				.append("&key=").append(getAmapApiKey(context));

		return urlBuilder.toString();
	}

	/**
	 * 获取高德地图搜索错误码映射的错误信息。
	 *
	 * @param errorCode 错误码
	 * @return 错误信息
	 */
	public static String getSearchErrorMessage(int errorCode)
	{
		// Known codes get a description appended after the number; any other code returns just the
		// prefix and the number.
		String msg = "搜索结果错误码：" + errorCode;
		if (errorCode == 1001)
			msg += ", 开发者签名未通过";
		else if (errorCode == 1002)
			msg += ", 用户Key不正确或过期";
		else if (errorCode == 1003)
			msg += ", 没有权限使用相应的接口";
		else if (errorCode == 1008)
			msg += ", MD5安全码未通过验证";
		else if (errorCode == 1009)
			msg += ", 请求Key与绑定平台不符";
		else if (errorCode == 1012)
			msg += ", 权限不足，服务请求被拒绝";
		else if (errorCode == 1013)
			msg += ", 该Key被删除";

		else if (errorCode == 1100)
			msg += ", 引擎服务响应错误";
		else if (errorCode == 1101)
			msg += ", 引擎返回数据异常";
		else if (errorCode == 1102)
			msg += ", 高德服务端请求链接超时";
		else if (errorCode == 1103)
			msg += ", 读取服务结果返回超时";

		else if (errorCode == 1200)
			msg += ", 请求参数非法";
		else if (errorCode == 1201)
			msg += ", 请求条件中，缺少必填参数";
		else if (errorCode == 1202)
			msg += ", 服务请求协议非法";
		else if (errorCode == 1203)
			msg += ", 服务端未知错误";

		else if (errorCode == 1800)
			msg += ", 服务端新增错误";
		else if (errorCode == 1801)
			msg += ", 协议解析错误";
		else if (errorCode == 1802)
			msg += ", socket 连接超时 - SocketTimeoutException";
		else if (errorCode == 1803)
			msg += ", url异常 - MalformedURLException";
		else if (errorCode == 1804)
			msg += ", 未知主机 - UnKnowHostException";
		else if (errorCode == 1806)
			msg += ", http或socket连接失败 - ConnectionException";

		else if (errorCode == 1900)
			msg += ", 未知错误";
		else if (errorCode == 1901)
			msg += ", 参数无效";
		else if (errorCode == 1902)
			msg += ", IO 操作异常 - IOException";
		else if (errorCode == 1903)
			msg += ", 空指针异常 - NullPointException";

		else if (errorCode == 2000)
			msg += ", Tableid格式不正确";
		else if (errorCode == 2001)
			msg += ", 数据ID不存在";
		else if (errorCode == 2002)
			msg += ", 云检索服务器维护中";
		else if (errorCode == 2003)
			msg += ", Key对应的tableID不存在";

		else if (errorCode == 2100)
			msg += ", 找不到对应的userid信息";
		else if (errorCode == 2101)
			msg += ", App Key未开通“附近”功能";

		else if (errorCode == 2200)
			msg += ", 在开启自动上传功能的同时对表进行清除或者开启单点上传的功能";
		else if (errorCode == 2201)
			msg += ", USERID非法";
		else if (errorCode == 2202)
			msg += ", NearbyInfo对象为空";
		else if (errorCode == 2203)
			msg += ", 两次单次上传的间隔低于7秒";
		else if (errorCode == 2204)
			msg += ", Point为空，或与前次上传的相同";

		else if (errorCode == 3000)
			msg += ", 规划点（包括起点、终点、途经点）不在中国陆地范围内";
		else if (errorCode == 3001)
			msg += ", 规划点（包括起点、终点、途经点）附近搜不到路";
		else if (errorCode == 3002)
			msg += ", 路线计算失败，通常是由于道路连通关系导致";
		else if (errorCode == 3003)
			msg += ", 步行算路起点、终点距离过长导致算路失败。";

		else if (errorCode == 4000)
			msg += ", 短串分享认证失败";
		else if (errorCode == 4001)
			msg += ", 短串请求失败";

		return msg;
	}

	/**
	 * 上传预览图文件的task。
	 *
	 */
	public static class UploadPreviewTask extends AsyncTaskBase
	{
		// 本次上传的要上传的文件的全路径（目录路径+文件名）
		private String filePath;
		/**
		 * Set from the second task parameter and sent as file_name, while filePath locates the
		 * local file.
		 */
		private String fileName;


		public UploadPreviewTask(Context context)
		{
			super(context, false);
		}

		@Override
		protected void onTaskResult(Object result)
		{
			// A null result skips logging; otherwise it is the Boolean returned by doInBackground.
			if (result != null)
			{
				boolean r = (Boolean) result;
				if (r)
					Log.i(TAG, "【位置截图-上传】预览图文件上传成功【OK】（" + filePath + "）");
				else
					Log.w(TAG, "【位置截图-上传】预览图文件上传失败【NO】（" + filePath + "）");
			}
		}

		@Override
		protected Boolean doInBackground(Object... params)
		{
			// Callers must pass the full file path first and the bare file name second; a
			// different order or fewer parameters fails here.
			filePath = (String) params[0];
			fileName = (String) params[1];
			boolean result;

			String serverUrl = "https://www.chatserver.example/LocationPreviewUploader";

			// When no user is logged in, the upload still runs and sends an empty user_uid.
			UserEntity loginUserEntity = MyApplication.getInstance().getHelper().getLocalUserInfo();
			// 上传时附带给服务端的参数
			HashMap<Object, Object> params1 = new HashMap<>();
			params1.put("user_uid", loginUserEntity != null ? loginUserEntity.getUser_uid() : "");
			params1.put("file_name", fileName);

			// VoiceUploader performs the multipart upload of this image, and its boolean becomes
			// the task result.
			result = VoiceUploader.upload(filePath, fileName, serverUrl, params1);

			return result;
		}
	}


	/**
	 * （本方法内含耗时操作哦，请一定要放到异步线程中执行哦）保存位置预览图到本地指定目录。
	 *
	 *
	 * @param bitmap 位置预览图bitmap对象
	 * @param mapRenderCompleted 指示地图是否已渲染完成（非0表示渲染完成，0表示尚未渲染完成），仅用于日志输出
	 * @param locationTitle 位置标题，用于日志输出
	 * @param fileName [地址预览图]要存放的文件名（不含文件目录，仅文件名）
	 * @return Object[] {是否成功，保存的地址预览图本地文件对象}
	 */
	public static Object[] saveMapPreview(Bitmap bitmap, int mapRenderCompleted, String locationTitle, String fileName)
	{
		// saveFile stays null on every failure that happens before the file object is built, so
		// callers need to check both entries of the returned array.
		File saveFile = null;
		boolean isSuccess = true;

		if (bitmap == null)
		{
			Log.w(TAG, "【位置截图-保存】bitmap为空，没有成功截到位置预览图！");
			isSuccess = false;
		}
		else
		{
			try
			{
				if (fileName != null)
				{
					Log.i(TAG, "【位置截图-保存】要保存的文件名为："+fileName+"，预览图保存进入下一步.....");

					// 压缩mapImg的图片尺寸
					bitmap = BitmapLoader.scaleBitmap(bitmap, 1f, true);
					if (bitmap != null)
					{
						// 建立预览图文件对象
						saveFile = new File(getScreenshotDirPath()+fileName);
						// 确保保存目录存在
						if(!saveFile.getParentFile().exists())
							saveFile.getParentFile().mkdirs();
						// Saved with quality 30; the return value alone decides success, and a
						// failed write gets no log line of its own here.
						isSuccess = BitmapLoader.saveBitmapToFile(bitmap, 30, saveFile);

						// 生成地图是否已渲染完成的日志标识
						String mapRenderCompletedStr = mapRenderCompleted != 0?"地图渲染完成|截屏无网格":"地图未渲染完成|截屏有网格";

						if(isSuccess)
							Log.i(TAG, "【位置截图-保存】预览图保存文件成功【OK】（位置："+saveFile.getAbsolutePath()+"，"+mapRenderCompletedStr+"）");
					}
					else
					{
						Log.w(TAG, "【位置截图-保存】预览图尺寸压缩失败了，结果为null，预览图保存处理提前结束！");
						isSuccess = false;
					}
				}
				else
				{
					Log.w(TAG, "【位置截图-保存】要保存的fileName为空，位置预览图无法成功保存哦！");
					isSuccess = false;
				}
			}
			catch (OutOfMemoryError e)
			{
				Log.w(TAG, "【位置截图-保存】位置"+locationTitle+"的预览图尺寸压缩时OOM了", e);
				isSuccess = false;
			}
			catch (Exception e)
			{
				Log.w(TAG, "【位置截图-保存】位置"+locationTitle+"的预览图保存过程中出错了，原因："+e.getMessage(), e);
				isSuccess = false;
			}
		}

		// Index 0 is the Boolean success flag and index 1 is the File or null; the File can be
		// non-null even when writing failed.
		return new Object[]{isSuccess, saveFile};
	}

}
