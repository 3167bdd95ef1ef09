package com.selsatec.chat.logic.chat_group;

import app.util.UiObserver;

import java.util.Observable;

import chat2.GroupTrackerCache;

/**
 * Runs after a text send to clear the input, the quote, the per-group send-ban tracker, and the @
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
		GroupTrackerCache.getInstance().getTracker(this.activity.targetId).recordSend();
		if (!this.activity.isWorldChat() && GroupChattingActivity.getAtHelper(this.activity) != null) {
			GroupChattingActivity.getAtHelper(this.activity).clear();
		}
	}


}
