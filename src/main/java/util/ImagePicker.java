/*
 * Opens the system gallery's pick screen for images. The choice comes back through the activity's
 * onActivityResult with the caller's requestCode.
 */
package util;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;

/**
 * 打开系统相册选图，结果交回activity的onActivityResult(requestCode)。
 */
public abstract class ImagePicker
{
	public static void pickImage(Activity activity, int requestCode)
	{
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		intent.setType("image/*");
		activity.startActivityForResult(intent, requestCode);
	}
}
