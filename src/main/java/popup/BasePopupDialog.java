package popup;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * A full-width popup menu (usually shown at the bottom) inflated from a layout. A touch outside
 * the layout's menu part (popLayoutId) closes it; subclasses find their buttons in
 * {@link #initContentView(View)}.
 */
public abstract class BasePopupDialog
{
	/** The listener given by the screen, for the menu items. */
	protected final View.OnClickListener clickListener;
	private final PopupWindow window;

	public BasePopupDialog(Activity activity, View.OnClickListener clickListener, int layoutRes, int popLayoutId)
	{
		this.clickListener = clickListener;
		View contentView = LayoutInflater.from(activity).inflate(layoutRes, null);
		// The popup is full screen and focusable, so the dim background covers the screen and the
		// popup takes key input such as back.
		window = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
		window.setBackgroundDrawable(new ColorDrawable(0x80000000));
		// This is called from the constructor, before a subclass's own field initializers run.
		// Subclass fields are not usable in it yet.
		initContentView(contentView);
		final View popLayout = contentView.findViewById(popLayoutId);
		contentView.setOnTouchListener((v, event) -> {
			// Only a touch released above the top of the menu part closes the popup. If
			// popLayoutId is not in the layout, no touch closes it.
			if (event.getAction() == MotionEvent.ACTION_UP && popLayout != null && event.getY() < popLayout.getTop())
				dismiss();
			// Every touch on the content view is consumed, so touches never reach the screen
			// below.
			return true;
		});
	}

	/** Finds the menu's views in the inflated layout and sets their listeners. */
	protected abstract void initContentView(View contentView);

	/** A listener that just closes the popup (for a "cancel" item). */
	public View.OnClickListener getClickListener()
	{
		// A new listener is made on each call.
		return v -> dismiss();
	}

	public void showAtLocation(View parent, int gravity, int x, int y)
	{
		window.showAtLocation(parent, gravity, x, y);
	}

	public void dismiss()
	{
		window.dismiss();
	}
}
