package com.selvanor.chat.http.logic.dto;

/**
 * The server's answer to a gift operation (send, exchange): resultCode 0 = done, 1 = server
 * error, 2 = score too low, 3 = failed; resultValue = the user's score afterwards.
 */
public class GiftProcessResult
{
	/**
	 * 0 done, 1 server error, 2 score too low, 3 failed.
	 */
	private int resultCode;
	/**
	 * The score after the operation, kept as the text the server sends.
	 */
	private String resultValue;

	public int getResultCode() { return resultCode; }

	public void setResultCode(int resultCode) { this.resultCode = resultCode; }

	public String getResultValue() { return resultValue; }

	public void setResultValue(String resultValue) { this.resultValue = resultValue; }
}
