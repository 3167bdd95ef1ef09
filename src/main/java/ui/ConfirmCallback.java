/*
 * Reports the confirmation along with a data object chosen by the caller.
 */
package ui;

/**
 * 用户在确认对话框中点了确定。
 */
public interface ConfirmCallback
{
	void onConfirm(Object data);
}
