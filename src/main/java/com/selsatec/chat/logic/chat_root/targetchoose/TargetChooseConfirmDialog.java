/*
 * Builds and at once shows a confirm dialog from the constructor. A form with a title, target
 * image, name, ID, content description and a remark field is inflated, filled, and wrapped in an
 * alert with send and cancel buttons. Subclasses supply image loading and the reactions to send,
 * cancel and finish through the abstract hooks, each of which receives the remark EditText or its
 * text. sendToTarget routes non-empty text to one of three senders by a from-type code, and
 * createObserver captures its arguments so a later Observable notification triggers that send.
 */
package com.selsatec.chat.logic.chat_root.targetchoose;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import util.StringUtils;

import com.selsatec.android.widget.alert.AlertDialogHelper;
import com.selsatec.chat.R;
import com.selvanor.chat.http.logic.dto.GroupEntity;

import java.util.Observable;
import java.util.Observer;

import app.chat.notify.ChatMsgSender;

import app.chat.message.GroupChatSender;

import app.chat.send.ChatSender;

import emoji.FaceSpanUtils;

/**
 * 选择目标后，确认并附言发送的对话框类。
 * <p>
 * 显示目标的头像、名称、ID以及待发送内容的描述，并提供附言输入框。
 *
 */
public abstract class TargetChooseConfirmDialog
{

	/**
	 * Called while this base class is still being constructed, before any subclass constructor
	 * body has run, so an implementation can only rely on state that exists before that point.
	 */
	protected abstract void loadTargetImage(ImageView p0);
	protected abstract void onSendText(String p0);
	protected abstract void onCancelInput(EditText p0);
	protected abstract void onSendFinished(EditText p0);


	/**
	 * Each notification sends the text captured by createObserver to the captured target through
	 * sendToTarget.
	 */
	private void onObservedResult(final Activity context,
			final int currentFromType,
			final String targetEntityID,
			final String targetEntityLabel, String text, Observable o, Object arg)
	{
		// send the text
		sendToTarget(context, currentFromType, targetEntityID, targetEntityLabel, text);
	}

	/**
	 * The text is read before onSendFinished runs, so a hook that clears the field there does not
	 * change what was sent.
	 */
	private void onSendClicked(EditText toSay, DialogInterface dialogInterface, int dialogInt)
	{
		onSendText(toSay.getText().toString());
		onSendFinished(toSay);
	}
	private void onCancelClicked(EditText toSay, DialogInterface dialogInterface, int dialogInt)
	{
		onCancelInput(toSay);
	}

	/**
	 * The lambda captures every argument, so the returned Observer sends the same text to the same
	 * target each time it is notified.
	 */
	protected Observer createObserver(final Activity context,
									  final int currentFromType,
									  final String entityID,
									  final String entityLabel,
									  final String txt)
	{
		Observer obs = (o, arg) ->
		{
			onObservedResult(context, currentFromType, entityID, entityLabel, txt, o, arg);
		};
		return obs;
	}

	protected void sendToTarget(final Activity context,
			final int currentFromType,
			final String entityID,
			final String entityLabel,
			final String str)
	{
		// Text that StringUtils.isEmpty(str, true) reports as empty sends nothing.
		if (!StringUtils.isEmpty(str, true))
		{
			// Types 0 and 2 pass only the ID and the text, type 1 also passes the target label,
			// and any other type code sends nothing.
			if (currentFromType == 0)
				ChatMsgSender.sendText(context, entityID
						, str
						, null, null);
			else if (currentFromType == 1)
				ChatSender.sendTextMessage(context, entityID
						, entityLabel
						, str
						, null, null);
				// 群聊
			else if (currentFromType == 2)
				GroupChatSender.sendText(context, entityID
						, str, null, null, null);
		}
	}
	
	/**
	 * 构建此对话框的构造方法。
	 * 
	 * @param context
	 *            父类上下文
	 * @param title
	 * 			说明标题，
	 * @param toNickName
	 *            发送的用户名；（或群名）
	 * @param toId
	 *            发送的用户或群ID
	 * @param contentDesc
	 * 			发送出去的内容的描述
	 */
	public TargetChooseConfirmDialog(Activity context
			, String title
			, String toNickName
			, String toId
			, String contentDesc
	)
	{
		
		LayoutInflater inflater = context.getLayoutInflater();
		View itemView = inflater.inflate(R.layout.target_choose_confirm_form,
				(ViewGroup) context.findViewById(R.id.target_choose_confirm_form_LL));
		// title
		TextView targetChooseConfirmFormTitleView =
				(TextView) itemView.findViewById(R.id.target_choose_confirm_form_titleView);
		// image
		ImageView toImageView =
				(ImageView) itemView.findViewById(R.id.target_choose_confirm_form_toImageView);
		// name
		TextView toNameView =
				(TextView) itemView.findViewById(R.id.target_choose_confirm_form_toNameView);
		// ID
		TextView toIdView =
				(TextView) itemView.findViewById(R.id.target_choose_confirm_form_toIdView);
		TextView contentDescView =
				(TextView) itemView.findViewById(R.id.target_choose_confirm_form_contentDescView);
		// main inputFeild.
		final EditText toSayEdit =
				(EditText) itemView.findViewById(R.id.target_choose_confirm_form_toSayEdit);

		// A null title leaves whatever text the layout gives the title view.
		if (title != null)
		{
			targetChooseConfirmFormTitleView.setText(title);
		}
		
		// Load the target's image
		this.loadTargetImage(toImageView);

		toNameView.setText(toNickName);
		// When GroupEntity.isWorldChat accepts the ID, a fixed notice is shown in place of the raw
		// ID.
		toIdView.setText("ID: " + (GroupEntity.isWorldChat(toId) ? "世界频道无ID" : toId));

		contentDescView.setText(FaceSpanUtils
				.buildSpannableText(context, contentDesc
						, 50
						, 50
						, 0
				));

		// Both listeners hold the same EditText, so the hooks see the remark as it stands when the
		// button is pressed.
		DialogInterface.OnClickListener sendListener = (dialogInterface, dialogInt) -> this.onSendClicked(toSayEdit, dialogInterface, dialogInt);
		DialogInterface.OnClickListener cancelListener = (dialogInterface, dialogInt) -> this.onCancelClicked(toSayEdit, dialogInterface, dialogInt);


		// show() both builds and displays the dialog, so creating this object opens it; the dialog
		// is kept only in this local variable, and later reactions come only through the hooks.
		Dialog confirmDialog =
				new AlertDialogHelper.AlertDialogBuilder(context)
						.setTitle(null)
						.setView(itemView)
						.setPositiveButton("发送", sendListener)
						.setNegativeButton(context.getResources().getString(R.string.general_cancel),
								cancelListener)
						.show();

		// 屏蔽点击背景屏幕消失。
		confirmDialog.setCanceledOnTouchOutside(false);

	}
	
}
