/*
 * Shows one user's album as a thumbnail grid; on the user's own album, photos can also be added
 * and deleted. onPrepare reads the target uid and the own-album flag from the intent. requestData
 * asks the server for album rows, and onDataLoaded turns them into PhotoItem objects held by the
 * adapter. Picking an image starts UploadPhotoTask, which copies, renames and uploads it and
 * reloads the list on success. The delete icon asks for confirmation, and DeletePhotoTask removes
 * the item once the server answers "1". The adapter's item list is the state shared by the grid,
 * the click handler and finish.
 */
package com.selsatec.chat.logic.profile.photo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.selsatec.android.widget.DataLoadableActivity;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.alert.AlertDialogHelper;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.GroupAvatarLoader;
import com.selsatec.chat.logic.profile.ProfileHelper;
import com.selsatec.chat.network.http.VoiceUploader;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.framework.dto.DataFromServer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import app.ui.helper.ActivityIntents;
import app.ui.helper.AppUtils;
import app.util.AppInfoUtils;
import app.util.MainIntents;
import task.AsyncTaskBase;
import util.FileUtils;
import util.ImagePicker;

/**
 * “个人”-“相册”界面：用户的照片网格（从服务端加载），本人可添加（从相册选图上传）和删除；
 * 关闭时把当前照片数以"__current_count_"交回打开者。
 */
public class PhotosViewActivity extends DataLoadableActivity
{
	private static final String TAG = PhotosViewActivity.class.getSimpleName();
	/** 从系统相册选图的请求码 */
	private static final int REQUEST_PICK_PHOTO = 1019;
	/** 相册照片的上传地址（表单字段user_uid、file_name，文件部分为file） */
	static final String UPLOAD_URL = "https://www.chatserver.example/MyPhotoUploader";

	/** 要查看其相册的用户uid */
	private String targetUid = null;
	/** true表示打开的是用户自己的相册 */
	private boolean ownProfile = false;

	private View emptyView = null;
	private GridView gridView = null;
	private final PhotoGridAdapter adapter = new PhotoGridAdapter();

	@Override
	protected void onPrepare()
	{
		ArrayList args = ActivityIntents.getPhotoArgs(getIntent());
		// A missing first argument leaves the uid null. The own-album flag is true only if the
		// second argument is Boolean.TRUE; any other value opens the album as someone else's.
		this.targetUid = args.size() > 0 ? (String) args.get(0) : null;
		this.ownProfile = args.size() > 1 && Boolean.TRUE.equals(args.get(1));
	}

	@Override
	protected void onInitData(Bundle savedInstanceState)
	{
		titleBarId = R.id.main_more_profile_photos_list_titleBar;
		setContentView(R.layout.main_more_profile_photos_list);

		emptyView = findViewById(R.id.main_more_profile_photos_list_emptyView);
		gridView = (GridView) findViewById(R.id.main_more_profile_photos_list_gridView);
		gridView.setAdapter(adapter);

		// 只有本人才有“添加”按钮
		if (ownProfile)
		{
			getTitleBar().getRightGeneralButton().setVisibility(View.VISIBLE);
			getTitleBar().getRightGeneralButton().setBackgroundResource(R.drawable.main_more_profile_voice_add_btn);
			setTitle(getResString(R.string.main_more_profile_photos_forme_title));
		}
		else
		{
			getTitleBar().getRightGeneralButton().setVisibility(View.GONE);
			setTitle(getResString(R.string.main_more_profile_photos_forother_title));
		}
		// This runs with the still empty list, so the empty view shows until the server rows
		// arrive.
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onInitViews()
	{
		// The picker result comes back through onActivityResult under REQUEST_PICK_PHOTO; the
		// button is visible only on the own album.
		getTitleBar().getRightGeneralButton().setOnClickListener(v -> ImagePicker.pickImage(this, REQUEST_PICK_PHOTO));
		// 点照片：在应用的图片查看界面中打开大图（本地相册缓存目录中没有时先下载）
		gridView.setOnItemClickListener((parent, view, position, id) -> startActivity(MainIntents.createImageDownloadIntent(this,
				PhotoFileHelper.getPhotoUrl(this, targetUid, adapter.getItem(position).getFileName()),
				new File(AppUtils.getDefaultCacheDir(), "photo").getPath())));
	}

	//--从服务器查询照片列表
	@Override
	protected DataFromServer requestData(String... args)
	{
		// Type 0 selects album photos (1 is voice intros).
		return ProfileHelper.queryFromServer(targetUid, 0);
	}

	@Override
	protected void onDataLoaded(Object resultObj)
	{
		// A null result returns early and keeps whatever the grid already shows.
		if (resultObj == null)
		{
			Log.w(TAG, "result==null!!");
			return;
		}
		// The reply is a JSON array holding one array per photo. parseItem maps each array to an
		// item and turns an unreadable size into 0.
		Vector<Vector> rows = new Gson().fromJson((String) resultObj, new TypeToken<Vector<Vector>>() {}.getType());
		ArrayList<ProfileHelper.PhotoItem> items = new ArrayList<>();
		for (Vector row : rows)
			items.add(ProfileHelper.parseItem(row, targetUid, 0));
		// The list is replaced rather than appended to, so a reload after an upload shows exactly
		// the server's current album.
		adapter.items = items;
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// An upload starts only for a successful pick that carries a content URI.
		if (requestCode == REQUEST_PICK_PHOTO && resultCode == Activity.RESULT_OK && data != null && data.getData() != null)
			new UploadPhotoTask(this).execute(data.getData());
	}

	@Override
	public void finish()
	{
		// Returns the current photo count to the caller under "__current_count_".
		Intent result = new Intent();
		// This runs on every finish, including back, so the caller always gets RESULT_OK with the
		// count. For example, deleting one of four photos returns 3.
		result.putExtra("__current_count_", adapter.getCount());
		setResult(Activity.RESULT_OK, result);
		super.finish();
	}

	/** 照片网格的适配器：缩略图，本人可见删除图标 */
	private class PhotoGridAdapter extends BaseAdapter
	{
		private ArrayList<ProfileHelper.PhotoItem> items = new ArrayList<>();

		@Override
		public int getCount()
		{
			return items.size();
		}

		@Override
		public ProfileHelper.PhotoItem getItem(int position)
		{
			return items.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Rows are recycled, so the thumbnail, the delete visibility and the click target are
			// set anew each time and a reused view never keeps a former item.
			if (convertView == null)
				convertView = getLayoutInflater().inflate(R.layout.main_more_profile_photos_list_item, parent, false);
			ProfileHelper.PhotoItem item = getItem(position);
			ImageView imageView = (ImageView) convertView.findViewById(R.id.main_more_profile_photos_list_item_imageView);
			// The "th_" prefix asks for the thumbnail of the photo.
			GroupAvatarLoader.loadUserAvatarSized(PhotosViewActivity.this,
					PhotoFileHelper.getPhotoUrl(PhotosViewActivity.this, targetUid, "th_" + item.getFileName()),
					null, imageView, 0, R.drawable.common_default_img_no_border_50dp_3x_r30px, -1, false, false);
			View deleteView = convertView.findViewById(R.id.main_more_profile_photos_list_item_deleteView);
			deleteView.setVisibility(ownProfile ? View.VISIBLE : View.GONE);
			// The listener captures this row's item object, so a confirmed delete removes that
			// item even if positions have shifted since.
			deleteView.setOnClickListener(v -> confirmDelete(item));
			return convertView;
		}

		@Override
		public void notifyDataSetChanged()
		{
			super.notifyDataSetChanged();
			// when no data found, show the empty view
			emptyView.setVisibility(getCount() <= 0 ? View.VISIBLE : View.GONE);
			gridView.setVisibility(getCount() <= 0 ? View.GONE : View.VISIBLE);
		}
	}

	private void confirmDelete(ProfileHelper.PhotoItem item)
	{
		new AlertDialogHelper.AlertDialogBuilder(this).setTitle(R.string.general_prompt)
				.setMessage(getResString(R.string.main_more_profile_photos_deletehint))
				.setPositiveButton(R.string.general_yes, (dialog, which) -> new DeletePhotoTask(this, item).execute())
				.setNegativeButton(getResString(R.string.general_no), null)
				.show();
	}

	/** 删除一张照片的异步任务：成功后从网格中移除 */
	private class DeletePhotoTask extends AsyncTaskBase
	{
		private final ProfileHelper.PhotoItem photo;

		DeletePhotoTask(Context context, ProfileHelper.PhotoItem photo)
		{
			super(context, getResString(R.string.chat_from_server_deleting));
			this.photo = photo;
		}

		@Override
		protected Object doInBackground(Object... args)
		{
			// Runs off the main thread; onTaskResult decides success from the server's response.
			return ProfileHelper.deleteFromServer(photo.getResourceId(), photo.getFileName());
		}

		@Override
		protected void onTaskResult(Object result)
		{
			DataFromServer dfs = (DataFromServer) result;
			// Success needs a successful response whose return value is "1". Anything else,
			// including null, keeps the item and shows a warning.
			if (dfs != null && dfs.isSuccess() && "1".equals(dfs.getReturnValue()))
			{
				adapter.items.remove(photo);
				adapter.notifyDataSetChanged();
			}
			else
				WidgetUtils.showToast(PhotosViewActivity.this, getResString(R.string.main_more_profile_photos_deletefaild), WidgetUtils.ToastType.WARN);
		}
	}

	/**
	 * 上传一张选中的照片：复制到本地相册缓存目录，以内容MD5命名（"md5.jpg"），上传后重新加载列表。
	 */
	private class UploadPhotoTask extends AsyncTaskBase
	{
		UploadPhotoTask(Context context)
		{
			super(context, getResString(R.string.main_more_profile_photos_uploading));
		}

		@Override
		protected Object doInBackground(Object... args)
		{
			UserEntity me = getLocalUserInfo();
			File cache = AppUtils.getDefaultCacheDir();
			// With no signed-in user or no cache directory, nothing is uploaded and the task
			// reports false.
			if (me == null || cache == null)
				return false;
			// The copy goes to a timestamped temporary name first, because the final name depends
			// on the content hash.
			File tmp = new File(cache, "photo/temp_" + System.currentTimeMillis());
			if (!FileUtils.copyUriToFile((android.net.Uri) args[0], tmp))
				return false;
			String md5 = AppInfoUtils.getFileMD5(tmp.getAbsolutePath());
			File photo = new File(tmp.getParentFile(), md5 + ".jpg");
			// If the hash or the rename fails, the temporary copy is deleted. Identical content
			// always maps to the same file name.
			if (md5 == null || !tmp.renameTo(photo))
			{
				tmp.delete();
				return false;
			}
			Map<String, Object> form = new HashMap<>();
			form.put("user_uid", me.getUser_uid());
			form.put("file_name", photo.getName());
			return VoiceUploader.upload(photo.getAbsolutePath(), photo.getName(), UPLOAD_URL, form);
		}

		@Override
		protected void onTaskResult(Object result)
		{
			// Only Boolean.TRUE counts as success. A false from any early exit or from the upload
			// shows the failure toast and leaves the grid as it was.
			if (Boolean.TRUE.equals(result))
			{
				WidgetUtils.showToast(PhotosViewActivity.this, getResString(R.string.main_more_profile_photos_uploadok), WidgetUtils.ToastType.OK);
				//request again from server
				loadData();
			}
			else
				WidgetUtils.showToast(PhotosViewActivity.this, getResString(R.string.main_more_profile_photos_uploadfaild), WidgetUtils.ToastType.WARN);
		}
	}
}
