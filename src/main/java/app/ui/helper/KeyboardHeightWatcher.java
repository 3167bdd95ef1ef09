/*
 * Detects the soft keyboard opening and closing by measuring, on every global layout pass, how far
 * the visible window frame ends above the full root view height. The constructor registers the
 * watcher itself. Listeners added later are told only when the state changes, not on every layout.
 */
package app.ui.helper;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class KeyboardHeightWatcher implements ViewTreeObserver.OnGlobalLayoutListener
{
	private final View rootView;
	private boolean keyboardVisible;
	private int keyboardHeight;
	private final List listeners = new LinkedList();

	public KeyboardHeightWatcher(View rootView)
	{
		this(rootView, false);
	}

	public KeyboardHeightWatcher(View rootView, boolean firstShown)
	{
		this.rootView = rootView;
		this.keyboardVisible = firstShown;
		rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
	}

	private void notifyKeyboardHidden()
	{
		KeyboardHeightListener listener;
		for(Iterator localIterator = this.listeners.iterator(); localIterator.hasNext(); )
		{
			Object localObject = localIterator.next();
			listener = (KeyboardHeightListener) localObject;
			if (listener != null)
				listener.onKeyboardHidden();
		}
	}

	private void notifyKeyboardShown(int keyboardHeight)
	{
		this.keyboardHeight = keyboardHeight;
		KeyboardHeightListener listener;
		for(Iterator localIterator = this.listeners.iterator(); localIterator.hasNext(); )
		{
			listener = (KeyboardHeightListener) localIterator.next();
			if (listener != null)
				listener.onKeyboardShown(keyboardHeight);
		}
	}

	public void addListener(KeyboardHeightListener listener)
	{
		this.listeners.add(listener);
	}

	@Override
	public void onGlobalLayout()
	{
		Rect r = new Rect();
		this.rootView.getWindowVisibleDisplayFrame(r);
		int keyboardHeight = rootView.getRootView().getHeight() - r.bottom;
		System.out.println("键盘高度："+keyboardHeight);

		// 260 pixels is the threshold, and the keyboardVisible flag keeps repeat layouts quiet:
		// root height 1920 and frame bottom 1200 give 720, so a hidden state turns shown with 720;
		// a later gap of 0 while shown turns it hidden; any other case returns without notifying.
		if ((!this.keyboardVisible) && (keyboardHeight >= 260))
		{
			this.keyboardVisible = true;
			notifyKeyboardShown(keyboardHeight);
		}
		else
		{
			if ((!this.keyboardVisible) || (keyboardHeight >= 260))
			{
				return;
			}
			this.keyboardVisible = false;
			notifyKeyboardHidden();
		}
	}

	public static abstract interface KeyboardHeightListener
	{
		public abstract void onKeyboardShown(int paramInt);

		public abstract void onKeyboardHidden();
	}
}
