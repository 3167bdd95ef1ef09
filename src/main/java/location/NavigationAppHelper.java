/*
 * Each navigate method builds a URI for one map app's route planner, with the start and end
 * coordinates as numbers and the titles URL-encoded. It opens that URI through open, which first
 * checks the package is installed. The ChoicePopup lets the user pick one of the three apps.
 */
package location;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.selsatec.chat.R;

/**
 * 用手机上已装的地图应用（高德、百度、腾讯）从起点导航到终点（坐标为高德/国测局坐标系）。
 * 未安装时navigate*抛出异常。
 */
public abstract class NavigationAppHelper
{
	/**
	 * Package names are used both for the install check and to restrict the view intent to that
	 * app.
	 */
	private static final String GAODE = "com.autonavi.minimap";
	private static final String BAIDU = "com.baidu.BaiduMap";
	private static final String TENCENT = "com.tencent.map";

	/** 底部弹出的选择框：三个地图应用按钮的点击交给listener（按钮id见布局），取消按钮关闭 */
	public static class ChoicePopup extends PopupWindow
	{
		public ChoicePopup(Activity activity, View.OnClickListener listener)
		{
			// The last argument makes the popup focusable.
			super(LayoutInflater.from(activity).inflate(R.layout.chatting_location_goto_3rdnavi_choice_dialog, null),
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
			View v = getContentView();
			v.findViewById(R.id.chatting_location_goto_3rdnavi_dialog_btn_pick_gaode).setOnClickListener(listener);
			v.findViewById(R.id.chatting_location_goto_3rdnavi_dialog_btn_pick_baidu).setOnClickListener(listener);
			v.findViewById(R.id.chatting_location_goto_3rdnavi_choice_dialog_btn_tencent).setOnClickListener(listener);
			v.findViewById(R.id.chatting_location_goto_3rdnavi_dialog_btn_cancel).setOnClickListener(x -> dismiss());
			// A transparent background, together with outside-touchable, lets a touch outside the
			// popup close it.
			setBackgroundDrawable(new ColorDrawable(0));
			setOutsideTouchable(true);
		}
	}

	public static boolean isGaodeInstalled(Context context)
	{
		return isInstalled(context, GAODE);
	}

	public static boolean isBaiduInstalled(Context context)
	{
		return isInstalled(context, BAIDU);
	}

	public static boolean isTencentInstalled(Context context)
	{
		return isInstalled(context, TENCENT);
	}

	public static void navigateGaode(Context context, double srcLat, double srcLon, String srcTitle, double destLat, double destLon, String destTitle)
	{
		// Coordinates go in as Java's double text; names are encoded and a null name becomes
		// empty.
		open(context, GAODE, "amapuri://route/plan/?sourceApplication=" + enc(context.getPackageName())
				+ "&slat=" + srcLat + "&slon=" + srcLon + "&sname=" + enc(srcTitle)
				+ "&dlat=" + destLat + "&dlon=" + destLon + "&dname=" + enc(destTitle) + "&dev=0&t=0");
	}

	public static void navigateBaidu(Context context, double srcLat, double srcLon, String srcTitle, double destLat, double destLon, String destTitle)
	{
		// The whole "latlng:…|name:…" value is encoded as one parameter; coord_type states which
		// coordinate system the numbers are in.
		open(context, BAIDU, "baidumap://map/direction?origin=" + enc("latlng:" + srcLat + "," + srcLon + "|name:" + nz(srcTitle))
				+ "&destination=" + enc("latlng:" + destLat + "," + destLon + "|name:" + nz(destTitle))
				+ "&coord_type=gcj02&mode=driving&src=" + enc(context.getPackageName()));
	}

	public static void navigateTencent(Context context, double srcLat, double srcLon, String srcTitle, double destLat, double destLon, String destTitle)
	{
		open(context, TENCENT, "qqmap://map/routeplan?type=drive&from=" + enc(srcTitle) + "&fromcoord=" + srcLat + "," + srcLon
				+ "&to=" + enc(destTitle) + "&tocoord=" + destLat + "," + destLon + "&referer=" + enc(context.getPackageName()));
	}

	private static void open(Context context, String pkg, String uri)
	{
		// Callers get an exception rather than a silent no-op when the app is missing.
		if (!isInstalled(context, pkg))
			throw new IllegalStateException(pkg + " is not installed");
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setPackage(pkg);
		// Starting an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK.
		if (!(context instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	private static boolean isInstalled(Context context, String pkg)
	{
		try
		{
			// getPackageInfo throws NameNotFoundException for a package that is not installed,
			// which is the only failure mapped to false.
			context.getPackageManager().getPackageInfo(pkg, 0);
			return true;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return false;
		}
	}

	private static String nz(String s)
	{
		return s == null ? "" : s;
	}

	private static String enc(String s)
	{
		return Uri.encode(nz(s));
	}
}
