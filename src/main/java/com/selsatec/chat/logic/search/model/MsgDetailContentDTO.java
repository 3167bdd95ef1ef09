package com.selsatec.chat.logic.search.model;

/**
 * One message found in a conversation by a chat-record search, with its sender.
 */
public class MsgDetailContentDTO extends MsgSummaryContentDTO
{
	/**
	 * Set separately from the summary fields; the summary's dataId tells the conversation, these
	 * tell who sent this one message.
	 */
	private String senderId;
	private String senderDisplayName;

	public String getSenderId() { return senderId; }

	public void setSenderId(String senderId) { this.senderId = senderId; }

	public String getSenderDisplayName() { return senderDisplayName; }

	public void setSenderDisplayName(String senderDisplayName) { this.senderDisplayName = senderDisplayName; }

	@Override
	public String toString()
	{
		// Appends the sender to the summary text, so a logged detail reads as its summary plus who
		// sent it.
		return super.toString() + ", senderId=" + senderId + ", senderDisplayName=" + senderDisplayName;
	}
}
