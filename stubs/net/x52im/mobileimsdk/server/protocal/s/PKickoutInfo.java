// Stand-in for the outside IM SDK's kick-out notice: the code (1 = duplicate login, 2 = admin) and a reason.
package net.x52im.mobileimsdk.server.protocal.s;

public class PKickoutInfo
{
	private final int code;
	private final String reason;

	public PKickoutInfo(int code, String reason)
	{
		this.code = code;
		this.reason = reason;
	}

	public int getCode() { return code; }

	public String getReason() { return reason; }
}
