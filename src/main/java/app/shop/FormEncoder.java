/*
 * Helpers for the shop screens. returnValueOf unwraps a DataFromServer to its return value, or
 * null when the call failed, and objectOf, listOf and vectorOf turn that value into typed data
 * with Gson: they parse a String as JSON and serialise anything else to JSON first. encode builds
 * a URL-encoded form body. fitListViewHeight makes a ListView exactly as tall as all its rows.
 */
package app.shop;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.selsatec.chat.R;
import com.selvanor.framework.dto.DataFromServer;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * 商城界面的小工具：服务端应答的解析、表单编码、校验与显示辅助。
 * 服务端应答的returnValue是JSON文本，objectOf/listOf/vectorOf把它转为对象。
 */
public abstract class FormEncoder
{
	/** 金额前显示的币种符号（美元） */
	public static final String CURRENCY = "$";
	/** 不显示币种时使用的空文本 */
	public static final String EMPTY = "";

	/**
	 * Allows word characters and . % + - before the @, then a dotted domain whose last label has
	 * two or more letters; callers' input is trimmed before matching.
	 */
	private static final Pattern EMAIL = Pattern.compile("^[\\w.%+-]+@[\\w.-]+\\.[A-Za-z]{2,}$");

	/** 失败的应答（如未登录时不发请求） */
	public static DataFromServer newFailResult()
	{
		DataFromServer r = new DataFromServer();
		r.setSuccess(false);
		return r;
	}

	/** 把参数编为application/x-www-form-urlencoded文本（UTF-8） */
	public static String encode(Map params)
	{
		StringBuilder sb = new StringBuilder();
		try
		{
			for (Object o : params.entrySet())
			{
				Map.Entry e = (Map.Entry) o;
				// A separator goes before every pair except the first, and a null value becomes an
				// empty string, so {a=1, b=null} gives "a=1&b=" in the map's iteration order.
				if (sb.length() > 0)
					sb.append('&');
				sb.append(URLEncoder.encode(String.valueOf(e.getKey()), "UTF-8")).append('=')
						.append(URLEncoder.encode(e.getValue() == null ? "" : String.valueOf(e.getValue()), "UTF-8"));
			}
		}
		catch (java.io.UnsupportedEncodingException e)
		{
			// Every Java platform must support UTF-8, so this only rewraps a checked exception
			// that is not expected to occur.
			throw new IllegalStateException(e);
		}
		return sb.toString();
	}

	public static boolean isEmpty(String s)
	{
		// Text made only of whitespace also counts as empty.
		return s == null || s.trim().length() == 0;
	}

	public static boolean isValidEmail(String s)
	{
		// Null is not a valid address; surrounding spaces are ignored.
		return s != null && EMAIL.matcher(s.trim()).matches();
	}

	/** 商品的图标（按商品名称；目前所有商品用同一图标） */
	public static int getDeviceIcon(String deviceName)
	{
		return R.drawable.common_mall_default_pic;
	}

	/** 让不滚动的ListView的高度正好容下所有行（放在ScrollView中时使用） */
	public static void fitListViewHeight(ListView listView)
	{
		// Without an adapter there is nothing to measure, and the height is left unchanged.
		ListAdapter adapter = listView.getAdapter();
		if (adapter == null)
			return;
		// When the list already has a width, rows are measured no wider than it; before layout
		// (width 0) they are measured without a limit.
		int width = View.MeasureSpec.makeMeasureSpec(Math.max(listView.getWidth(), 0),
				listView.getWidth() > 0 ? View.MeasureSpec.AT_MOST : View.MeasureSpec.UNSPECIFIED);
		int total = 0;
		for (int i = 0; i < adapter.getCount(); i++)
		{
			// No view is recycled (convertView is null), so every row is built and measured once;
			// the height spec is unlimited so each row reports its full height.
			View item = adapter.getView(i, null, listView);
			item.measure(width, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			total += item.getMeasuredHeight();
		}
		ViewGroup.LayoutParams lp = listView.getLayoutParams();
		// A list without layout params keeps its current height, and the measured total is
		// discarded.
		if (lp == null)
			return;
		// Dividers lie only between rows: 3 rows of 40 px with 2 px dividers give 120 + 2 × 2 =
		// 124; an empty adapter gives 0.
		lp.height = total + listView.getDividerHeight() * Math.max(adapter.getCount() - 1, 0);
		listView.setLayoutParams(lp);
	}

	/**
	 * 服务端返回值转为type的对象：data可以是DataFromServer（失败时得null）或其returnValue（JSON文本）
	 */
	public static <T> T objectOf(Object data, Class<T> type)
	{
		Object value = returnValueOf(data);
		// A value that already has the wanted type is returned as is, and null stays null.
		if (value == null || type.isInstance(value))
			return type.cast(value);
		Gson gson = new Gson();
		// A non-String value, such as a Map, is turned into JSON and then parsed into the target
		// class.
		return gson.fromJson(value instanceof String ? (String) value : gson.toJson(value), type);
	}

	/**
	 * 服务端返回值（JSON数组）转为type对象的列表；DataFromServer失败或没有返回值时得null
	 */
	public static <T> ArrayList<T> listOf(Object data, Class<T> type)
	{
		Object value = returnValueOf(data);
		if (value == null)
			return null;
		Gson gson = new Gson();
		String json = value instanceof String ? (String) value : gson.toJson(value);
		// getParameterized builds the type ArrayList<type>, so Gson creates elements of that class
		// instead of generic maps.
		return gson.fromJson(json, TypeToken.getParameterized(ArrayList.class, type).getType());
	}

	/**
	 * 查询结果（JSON的二维数组，每行一个数组）转为Vector的Vector，单元格为文本；没有结果时为空Vector
	 */
	public static Vector vectorOf(Object data)
	{
		Vector<Vector<String>> rows = new Vector<Vector<String>>();
		Object value = returnValueOf(data);
		if (value == null)
			return rows;
		JsonElement parsed = value instanceof String ? JsonParser.parseString((String) value) : new Gson().toJsonTree(value);
		// A JSON object or a single value at the top level yields no rows.
		if (!parsed.isJsonArray())
			return rows;
		for (JsonElement row : parsed.getAsJsonArray())
		{
			Vector<String> cells = new Vector<String>();
			// A row that is not an array becomes a one-cell row, so [[1,"a"],2] gives ["1","a"]
			// and ["2"]; nested objects stay as JSON text, and JSON null becomes null.
			JsonArray arr = row.isJsonArray() ? row.getAsJsonArray() : new JsonArray();
			if (!row.isJsonArray())
				arr.add(row);
			for (JsonElement c : arr)
				cells.add(c == null || c.isJsonNull() ? null : (c.isJsonPrimitive() ? c.getAsString() : c.toString()));
			rows.add(cells);
		}
		return rows;
	}

	private static Object returnValueOf(Object data)
	{
		if (data instanceof DataFromServer)
		{
			DataFromServer r = (DataFromServer) data;
			// A failed response yields null whatever it carries; any object that is not a
			// DataFromServer is taken to be the value itself.
			return r.isSuccess() ? r.getReturnValue() : null;
		}
		return data;
	}
}
