package media;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import app.ui.helper.ActivityIntents;
import permission.PermissionHelper;

/**
 * The camera/album helper of the chat screens (media.MediaHelper and media.MediaResultHelper are
 * the same class): takes a photo (request 1001) or picks one from the album (request 1002), copies
 * it into the chat image folder and opens the preview-and-send screen for it.
 */
public class MediaHandler
{
	private static final String TAG = MediaHandler.class.getSimpleName();
	public static final int REQUEST_TAKE_PHOTO = 1001;
	public static final int REQUEST_PICK_IMAGE = 1002;

	private final Activity activity;
	private final String targetId;
	private final String chatType;

	/**
	 * @param rootLayout the chat screen's root layout (not needed by this helper)
	 * @param chatType the chat-type string ("0" friend, "1" guest, "2" group)
	 */
	public MediaHandler(Activity activity, LinearLayout rootLayout, String targetId, String chatType)
	{
		this.activity = activity;
		this.targetId = targetId;
		this.chatType = chatType;
	}

	public MediaHandler(Activity activity, LinearLayout rootLayout, String targetId, int chatType)
	{
		this(activity, rootLayout, targetId, String.valueOf(chatType));
	}

	public void takePhoto()
	{
		// The camera is started only from the permission callback, after access is granted.
		PermissionHelper.requestCameraPermission(activity, (o, arg) ->
				activity.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_TAKE_PHOTO), null);
	}

	public void pickImage()
	{
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		activity.startActivityForResult(intent, REQUEST_PICK_IMAGE);
	}

	/** Handles the results of takePhoto/pickImage; other request codes are ignored. */
	public void handleResult(int requestCode, int resultCode, Intent data)
	{
		// A cancelled result or one without data is dropped; both requests need the intent, the
		// camera one for its bitmap.
		if (resultCode != Activity.RESULT_OK || data == null)
			return;
		try
		{
			// Each call writes a new file named from the current time in milliseconds, so earlier
			// picks are not overwritten.
			File dest = new File(app.chat.media.MessageMediaUtils.getImageDirectorySlash()
					+ "pick_" + System.currentTimeMillis() + ".jpg");
			dest.getParentFile().mkdirs();
			if (requestCode == REQUEST_TAKE_PHOTO)
			{
				// With no output Uri given, the camera returns only a small bitmap in the "data"
				// extra; it is saved as JPEG at quality 100.
				Bitmap photo = data.getExtras() == null ? null : (Bitmap) data.getExtras().get("data");
				if (photo == null)
					return;
				try (OutputStream out = new FileOutputStream(dest))
				{
					photo.compress(Bitmap.CompressFormat.JPEG, 100, out);
				}
			}
			else if (requestCode == REQUEST_PICK_IMAGE)
			{
				Uri uri = data.getData();
				if (uri == null)
					return;
				// The picked content is copied byte for byte, so its own format is kept even under
				// the .jpg name.
				try (InputStream in = activity.getContentResolver().openInputStream(uri);
					 OutputStream out = new FileOutputStream(dest))
				{
					byte[] buf = new byte[8192];
					int n;
					while ((n = in.read(buf)) > 0)
						out.write(buf, 0, n);
				}
			}
			else
				return;
			// The preview screen gets the local copy together with chatType and targetId.
			activity.startActivity(ActivityIntents.createImagePreviewIntent(activity, 0, dest.getAbsolutePath(), chatType, targetId));
		}
		catch (Exception e)
		{
			Log.w(TAG, "image not taken", e);
		}
	}
}
