/*
 * Loads the emoji face list once, synchronously, when the provider is constructed. loadFaces reads
 * face/face_data.json from assets, and parseFaces turns it into FaceEntity objects with Gson. Each
 * face then gets its image from the assets as a BitmapDrawable so transparency is kept. The
 * results are appended to the list that getFaces hands out.
 */
package com.selsatec.chat.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.logic.chat_root.model.FaceEntity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public class FaceDataProvider
{
	private Context context;
	private static final String TAG = FaceDataProvider.class.getSimpleName();
	// 装表情数据对象
	private ArrayList faces = new ArrayList();

	private void loadFaces() {

		// Null is skipped because Gson can return null for empty input.
		ArrayList afaces = parseFaces(WidgetUtils.readAssetText(context, "face/face_data.json"));
		if (afaces != null)
			faces.addAll(afaces);

		Log.d(TAG, "表情数据加载完成了");
	}

	private void loadFaceImage(FaceEntity face, String location, int width, int height) {
		// Removes the asset URL prefix that parseFaces adds, leaving the plain asset path for
		// loadAssetBitmap.
		Bitmap bitmap = WidgetUtils.loadAssetBitmap(context, location.replace("file:///android_asset/", ""), width, height);
		if(bitmap != null)
		{
			try
			{
				// 支持显示透明图
				BitmapDrawable bd=new BitmapDrawable(context.getResources(), bitmap);
				face.setImage(bd);
			}
			catch(Exception e)
			{
				Log.w(TAG, "加载表情图片，将Bitmap对象转化为Drawable对象时出错了:"+e.toString());
			}
		}
		else{
			Log.w(TAG, "读取表情bitmap时为null");
		}
	}

	/**
	 * 解析表情，把表情JSON数据转换为FaceEntity对象列表
	 */
	private ArrayList parseFaces(String emotionJSON)
	{
		ArrayList emotions = new ArrayList();
		
		try {
			// Any parse or image failure is only logged. What is returned may then be the empty
			// list, a partly loaded list, or a null from Gson on empty input.
			emotions = new Gson().fromJson(emotionJSON, new TypeToken<ArrayList<FaceEntity>>(){}.getType());
			// 加载每个表情的图片
			for(FaceEntity e : (ArrayList<FaceEntity>) emotions)
			{
				// The file name from JSON is joined to the emoji asset folder; a face whose image
				// fails to load keeps no image.
				loadFaceImage(e, "file:///android_asset/face/emoji/"+e.getFileName(), 0, 0);
			}
		}
		catch(Exception e)
		{
			Log.w(TAG, "解析表情数据字符串为数组时出错了:"+e);
		}
		
		return emotions;
	}
	
	public ArrayList getFaces() {
		// Returns the live list rather than a copy, so caller changes show up in this provider.
		return faces;
	}

	public FaceDataProvider(Context context)
	{
		// Must be set before loadFaces, which reads assets through it on the constructing thread.
		this.context = context;
		// 加载本地表情数据
		loadFaces();
	}
}
