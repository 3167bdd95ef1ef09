package com.selsatec.chat.logic.chat_group;

import app.util.UiObserver;

import java.util.Observable;

import groupchat.ChatHub;

/**
 * Runs after a text send to clear the input, the quote, the per-target ChatHub state, and the @
 * list outside the world chat.
 */
class ResetObserver extends UiObserver {

	final GroupChattingActivity activity;

	ResetObserver(GroupChattingActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onObservableUpdate(Observable observable, Object data) {
		GroupChattingActivity.getMessageEdit(this.activity).setText("");
		if (this.activity.messageSender != null) {
			this.activity.messageSender.clear();
		}
		ChatHub.instance().forTarget(this.activity.targetId).reset();
		if (!this.activity.isWorldChat() && GroupChattingActivity.getAtHelper(this.activity) != null) {
			GroupChattingActivity.getAtHelper(this.activity).clear();
		}
	}


}
