/*
 * Callbacks for a user interface or controller about call acceptance, rejection, status changes
 * and closing.
 */
package app.voice2;

/**
 * 用户界面（如聊天窗口等）及控制类需要实现此接口，以便接收通话事件通知。
 */
public interface VoiceCallListener
{
	/**
	 * 通话已接受（即连接被打通）.
	 */
	public void onAccepted(boolean isIncomingChat);
	/**
	 * 当对方拒绝接受时调用。
	 */
	public void onRejected(boolean isIncomingChat);

	public void onStatusChanged(String status, boolean isError);
	
	/**
	 * 当用户如选择关闭时调用。
	 */
	public void finish();
}
