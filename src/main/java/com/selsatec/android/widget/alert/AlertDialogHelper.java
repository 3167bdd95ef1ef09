/*
 * Builds platform alert dialogs through a subclass of AlertDialog.Builder. Each title, message and
 * button setter calls the framework setter and returns this as the subclass type, so a chain of
 * calls keeps yielding AlertDialogBuilder and ends in show().
 */
package com.selsatec.android.widget.alert;

import android.content.Context;
import android.content.DialogInterface;

import android.app.AlertDialog;

/**
 * 对话框的构建。
 */
public abstract class AlertDialogHelper
{
	/**
	 * 标题、内容、按钮文本既可以是字符串，也可以是字符串资源id。
	 */
	public static class AlertDialogBuilder extends AlertDialog.Builder
	{
		public AlertDialogBuilder(Context context)
		{
			super(context);
		}

		/**
		 * This is a covariant override: it makes the same call as the base builder, typed so that
		 * chained calls stay on this class.
		 */
		@Override
		public AlertDialogBuilder setTitle(CharSequence title)
		{
			super.setTitle(title);
			return this;
		}

		@Override
		public AlertDialogBuilder setTitle(int titleId)
		{
			super.setTitle(titleId);
			return this;
		}

		@Override
		public AlertDialogBuilder setMessage(CharSequence message)
		{
			super.setMessage(message);
			return this;
		}

		@Override
		public AlertDialogBuilder setMessage(int messageId)
		{
			super.setMessage(messageId);
			return this;
		}

		/**
		 * A null listener is allowed, and the button then only closes the dialog.
		 */
		@Override
		public AlertDialogBuilder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener)
		{
			super.setPositiveButton(text, listener);
			return this;
		}

		@Override
		public AlertDialogBuilder setPositiveButton(int textId, DialogInterface.OnClickListener listener)
		{
			super.setPositiveButton(textId, listener);
			return this;
		}

		@Override
		public AlertDialogBuilder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener)
		{
			super.setNegativeButton(text, listener);
			return this;
		}

		@Override
		public AlertDialogBuilder setNegativeButton(int textId, DialogInterface.OnClickListener listener)
		{
			super.setNegativeButton(textId, listener);
			return this;
		}
	}
}
