/*
 * A full-screen, focusable popup whose content is inflated from layoutId. A touch listener on the
 * root dismisses it when a finger lifts outside the view popLayoutId. initContentView runs inside
 * this constructor, before any subclass field initializers, so it should rely only on the root
 * view and the stored onClickListener.
 */
package widget;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * 底部弹出的菜单窗口：加载layoutId，点在popLayoutId所指区域之外时关闭；子类在initContentView中绑定按钮。
 */
public abstract class BasePopupWindow extends PopupWindow
{
	protected View.OnClickListener onClickListener;

	public BasePopupWindow(Activity context, View.OnClickListener onClickListener, int layoutId, int popLayoutId)
	{
		super(context);
		this.onClickListener = onClickListener;
		View root = LayoutInflater.from(context).inflate(layoutId, null);
		initContentView(root);
		setContentView(root);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		setFocusable(true);
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		root.setOnTouchListener((v, event) -> {
			View pop = root.findViewById(popLayoutId);
			if (event.getAction() == MotionEvent.ACTION_UP && pop != null)
			{
				Rect r = new Rect();
				pop.getHitRect(r);
				// getHitRect gives pop's bounds in its parent's coordinates. These line up with
				// the root's touch coordinates when pop sits directly in root.
				if (!r.contains((int) event.getX(), (int) event.getY()))
					dismiss();
			}
			return true;
		});
	}

	public View.OnClickListener getOnClickListener()
	{
		return onClickListener;
	}

	protected abstract void initContentView(View popRootView);
}
