package com.selsatec.android.widget;

import android.content.Context;
import android.widget.Toast;

import com.selsatec.android.widget.alert.AlertDialogHelper;

/**
 * 常用界面提示。
 */
public abstract class WidgetUtils
{
	public enum ToastType
	{
		OK, INFO, WARN, ERROR
	}

	public static void showToast(Context context, String text, ToastType type)
	{
		// ERROR and WARN stay up long; OK and INFO stay up short.
		Toast.makeText(context, text, type == ToastType.ERROR || type == ToastType.WARN
				? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
	}

	public static void showToastLong(Context context, String text, ToastType type)
	{
		Toast.makeText(context, text, Toast.LENGTH_LONG).show();
	}

	/** Shows the drawable resId at the left of the text of view. */
	public static void setTextViewDrawable(Context context, int resId, android.widget.TextView view)
	{
		android.graphics.drawable.Drawable d = androidx.core.content.ContextCompat.getDrawable(context, resId);
		view.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
	}

	/** dp to pixels on this device */
	public static int dip2px(Context context, float dp)
	{
		// Adding 0.5 rounds to the nearest pixel for positive values, e.g. 3dp at density 2.625 is
		// 7.875, then 8.375, then 8. For negative dp the cast truncates toward zero, so -3dp gives
		// -7.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/** The text of an asset file (UTF-8), or null when it can't be read. */
	public static String readAssetText(Context context, String path)
	{
		// The stream is closed on both paths. Any IOException, including a missing file, gives
		// null.
		try (java.io.InputStream in = context.getAssets().open(path))
		{
			return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
		}
		catch (java.io.IOException e)
		{
			return null;
		}
	}

	/** Decodes an asset image; width and height > 0 scale it to that size. Null when it can't be read. */
	public static android.graphics.Bitmap loadAssetBitmap(Context context, String path, int width, int height)
	{
		try (java.io.InputStream in = context.getAssets().open(path))
		{
			android.graphics.Bitmap b = android.graphics.BitmapFactory.decodeStream(in);
			// decodeStream gives null for data it cannot decode, and that null is returned as is.
			// Scaling happens only when both sizes are positive and uses filtering.
			return b != null && width > 0 && height > 0 ? android.graphics.Bitmap.createScaledBitmap(b, width, height, true) : b;
		}
		catch (java.io.IOException e)
		{
			return null;
		}
	}

	public static void showToast(Context context, int textResId, ToastType type)
	{
		// The resource is resolved here, so both overloads follow the same long/short rule.
		showToast(context, context.getString(textResId), type);
	}

	/**
	 * 确认对话框：点确定时调用callback.onConfirm(null)，点取消只关闭对话框。
	 */
	/** 带标题的确认对话框：点确定通知confirmed，点取消通知cancelled（均可为null） */
	public static void showConfirmDialog(Context context, String message, String title, java.util.Observer confirmed, java.util.Observer cancelled)
	{
		// Both observers get null as the observable and as the argument.
		new AlertDialogHelper.AlertDialogBuilder(context).setTitle(title).setMessage(message)
				.setPositiveButton(context.getString(android.R.string.ok), (d, w) -> {
					if (confirmed != null)
						confirmed.update(null, null);
				})
				.setNegativeButton(context.getString(android.R.string.cancel), (d, w) -> {
					if (cancelled != null)
						cancelled.update(null, null);
				}).show();
	}

	public static void showConfirmDialog(Context context, String message, ui.ConfirmCallback callback)
	{
		// With no negative listener, Cancel only dismisses the dialog.
		new AlertDialogHelper.AlertDialogBuilder(context).setMessage(message)
				.setPositiveButton(context.getString(android.R.string.ok), (d, w) -> {
					if (callback != null)
						callback.onConfirm(null);
				})
				.setNegativeButton(context.getString(android.R.string.cancel), null).show();
	}

	/**
	 * 在后台生成Spinner的选项（createOptions），完成后在主线程中调用onOptionsLoaded（缺省把选项装进Spinner）。
	 */
	public abstract static class OptionsLoader extends android.os.AsyncTask<Object, Integer, ui.OptionList>
	{
		/**
		 * The task holds the activity until it finishes.
		 */
		protected final android.app.Activity activity;
		protected final android.widget.Spinner spinner;

		public OptionsLoader(android.app.Activity activity, android.widget.Spinner spinner)
		{
			this.activity = activity;
			this.spinner = spinner;
		}

		protected abstract ui.OptionList createOptions();

		protected void onOptionsLoaded(ui.OptionList options)
		{
			new ui.OptionSpinnerAdapter(spinner, options);
		}

		@Override
		protected ui.OptionList doInBackground(Object... params)
		{
			return createOptions();
		}

		@Override
		protected void onPostExecute(ui.OptionList options)
		{
			// When the activity is closing by the time the options arrive, they are dropped and
			// the spinner is left alone.
			if (!activity.isFinishing())
				onOptionsLoaded(options);
		}
	}

	/** Puts the drawable to the left of the button's text. */
	public static void setButtonIcon(Context context, int drawableResId, android.widget.Button button)
	{
		android.graphics.drawable.Drawable d = androidx.core.content.ContextCompat.getDrawable(context, drawableResId);
		// getDrawable may give null. setCompoundDrawables needs bounds already set, so they are
		// set here from the drawable's minimum size.
		if (d != null)
			d.setBounds(0, 0, d.getMinimumWidth(), d.getMinimumHeight());
		button.setCompoundDrawables(d, null, null, null);
	}

	/** A picture of the view as it is drawn now; null when the view has no size yet. */
	public static android.graphics.Bitmap getBitmapFromView(android.view.View view)
	{
		// Creating a bitmap with a zero width or height throws, so a view that has not been laid
		// out gives null.
		if (view == null || view.getWidth() <= 0 || view.getHeight() <= 0)
			return null;
		// ARGB_8888 keeps transparency at 4 bytes per pixel, e.g. 1080x200 takes about 864 KB.
		android.graphics.Bitmap bmp = android.graphics.Bitmap.createBitmap(view.getWidth(), view.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
		view.draw(new android.graphics.Canvas(bmp));
		return bmp;
	}

	public static void setPadding(android.view.View view, int left, int top, int right, int bottom)
	{
		view.setPadding(left, top, right, bottom);
	}

	public static void setMinWidth(android.widget.TextView view, int minWidth)
	{
		// Sets both the TextView and the View minimum width, both in pixels.
		view.setMinWidth(minWidth);
		view.setMinimumWidth(minWidth);
	}

	/** Shows (or hides) the soft keyboard for the field once it is laid out. */
	public static void showSoftInput(final android.widget.EditText edit, final boolean show)
	{
		// The 200 ms delay gives the field time to be attached and focused before the keyboard is
		// asked for.
		edit.postDelayed(() -> {
			android.view.inputmethod.InputMethodManager imm = (android.view.inputmethod.InputMethodManager)
					edit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm == null)
				return;
			if (show)
			{
				edit.requestFocus();
				// SHOW_IMPLICIT marks the request as not explicit, so the system may decline to
				// show the keyboard.
				imm.showSoftInput(edit, android.view.inputmethod.InputMethodManager.SHOW_IMPLICIT);
			}
			else
				imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
		}, 200);
	}

	/** Shows "length/max" of the text in counterView as the user types (max from the EditText's length filter, if any). */
	public static void bindLengthCounter(final android.widget.EditText edit, final android.widget.TextView counterView)
	{
		int max = -1;
		// If there are several LengthFilters, the last one wins. With none the counter has no
		// suffix, e.g. "12" rather than "12/140".
		for (android.text.InputFilter f : edit.getFilters())
			if (f instanceof android.text.InputFilter.LengthFilter)
				max = ((android.text.InputFilter.LengthFilter) f).getMax();
		final String suffix = max < 0 ? "" : "/" + max;
		// The current length is shown right away, before any typing.
		counterView.setText(edit.length() + suffix);
		edit.addTextChangedListener(new android.text.TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { }

			@Override
			public void afterTextChanged(android.text.Editable s)
			{
				counterView.setText(s.length() + suffix);
			}
		});
	}

	/** Lets the user edit the field, or makes it read-only. */
	public static void setEditable(android.widget.EditText edit, boolean editable)
	{
		// Clearing both focus flags means taps neither focus the field nor open the keyboard.
		edit.setFocusable(editable);
		edit.setFocusableInTouchMode(editable);
		edit.setCursorVisible(editable);
	}

	/** As showAlert, with styled text (e.g. emoji spans). */
	public static void showAlert(Context context, String title, CharSequence message)
	{
		new AlertDialogHelper.AlertDialogBuilder(context).setTitle(title).setMessage(message)
				.setPositiveButton(context.getString(android.R.string.ok), null).show();
	}

	/** Flashes a chat row once (the message a search or a quote jumped to) and clears the message's flag. */
	public static void playHighlight(com.selsatec.chat.logic.chat_root.model.Message message, android.view.View row)
	{
		// The flag is cleared even when the row is null, so a message flashes at most once.
		message.setHighlightOnce(false);
		if (row == null)
			return;
		// The previous background is put back after 1.5 seconds.
		android.graphics.drawable.Drawable old = row.getBackground();
		row.setBackgroundColor(0x55FFC107);
		row.postDelayed(() -> row.setBackground(old), 1500);
	}

	/** Sets the view's margins (px), when its layout params have margins. */
	public static void setMargins(android.view.View view, int left, int top, int right, int bottom)
	{
		// Views whose layout params have no margins are left unchanged. Changing the params in
		// place does not relayout, hence requestLayout.
		if (view.getLayoutParams() instanceof android.view.ViewGroup.MarginLayoutParams)
		{
			((android.view.ViewGroup.MarginLayoutParams) view.getLayoutParams()).setMargins(left, top, right, bottom);
			view.requestLayout();
		}
	}

	/** Sets the view's height (px). */
	public static void setHeight(android.view.View view, int height)
	{
		android.view.ViewGroup.LayoutParams lp = view.getLayoutParams();
		if (lp != null)
		{
			lp.height = height;
			// setLayoutParams reapplies the params and requests layout. A view with no params yet
			// is left as it is.
			view.setLayoutParams(lp);
		}
	}

	/** Hides the soft keyboard shown for the view (or for the activity's window when view is null). */
	public static void hideInputMethod(android.app.Activity activity, android.view.View view)
	{
		if (activity == null)
			return;
		android.view.inputmethod.InputMethodManager imm = (android.view.inputmethod.InputMethodManager)
				activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The token is null when the view is not attached, and then nothing is hidden.
		android.os.IBinder token = view != null ? view.getWindowToken() : activity.getWindow().getDecorView().getWindowToken();
		if (imm != null && token != null)
			imm.hideSoftInputFromWindow(token, 0);
	}

	/**
	 * The text with the first occurrence of keyword (ignoring case) in the given colour, or null when
	 * the text or keyword is empty or the keyword does not occur.
	 */
	public static android.text.SpannableStringBuilder highlightKeyword(Context context, String text, String keyword, int colorResId)
	{
		if (text == null || keyword == null || keyword.isEmpty())
			return null;
		// Only the first match is coloured, e.g. text "Hello World" with keyword "wor" colours 6
		// to 9.
		int start = text.toLowerCase().indexOf(keyword.toLowerCase());
		if (start < 0)
			return null;
		android.text.SpannableStringBuilder sb = new android.text.SpannableStringBuilder(text);
		// EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge of the span uncoloured.
		sb.setSpan(new android.text.style.ForegroundColorSpan(androidx.core.content.ContextCompat.getColor(context, colorResId)),
				start, start + keyword.length(), android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return sb;
	}

	public static void showAlert(Context context, String title, String message)
	{
		new AlertDialogHelper.AlertDialogBuilder(context).setTitle(title).setMessage(message)
				.setPositiveButton(context.getString(android.R.string.ok), null).show();
	}
}
