package avatar;

import android.app.Activity;
import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;

/**
 * Shows a user's avatar full screen; a tap closes it.
 */
public abstract class AvatarViewer
{
	/** @param signature the avatar's cache signature (e.g. its file name), or null */
	public static Dialog viewAvatar(Activity activity, String uid, String signature)
	{
		ImageView image = new ImageView(activity);
		image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		dialog.setContentView(image, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// The image fills the whole dialog, so a tap anywhere closes it.
		image.setOnClickListener(v -> dialog.dismiss());
		// The signature is part of Glide's cache key, so a new signature fetches the URL again.
		// With null the entry is keyed by the URL alone, and a cached image is reused.
		RequestOptions options = signature == null ? new RequestOptions() : new RequestOptions().signature(new ObjectKey(signature));
		Glide.with(activity).load(AvatarHelper.getUserAvatarUrl(uid)).apply(options).into(image);
		dialog.show();
		// The dialog is already shown; the caller may keep it to dismiss it.
		return dialog;
	}
}
