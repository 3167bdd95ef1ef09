package app.chat.handler;

import android.content.Context;

import imclient.ImClient;
import net.x52im.mobileimsdk.server.protocal.Protocal;

/**
 * The app's one call for sending a packet over the IM connection; its callers reach it under four
 * names. Each returns the IM client's code: 0 when the packet was sent.
 */
public abstract class ChatCodeProvider
{
	/**
	 * context is accepted by every variant but never used; every send goes through the ImClient
	 * singleton.
	 */
	public static int sendCommonData(Context context, String toUid, String dataContent, boolean QoS, String fingerPrint, int typeu)
	{
		return ImClient.getInstance().send(toUid, dataContent, QoS, fingerPrint, typeu);
	}

	public static int sendCommandTo(Context context, String toUid, String dataContent, boolean QoS, String fingerPrint, int typeu)
	{
		return sendCommonData(context, toUid, dataContent, QoS, fingerPrint, typeu);
	}

	/**
	 * Each call takes a fresh fingerprint, so two calls never share one. To send under a known
	 * fingerprint, use sendCommandTo.
	 */
	public static int sendCommand(Context context, String toUid, String dataContent, boolean QoS, int typeu)
	{
		return sendCommonData(context, toUid, dataContent, QoS, Protocal.genFingerPrint(), typeu);
	}

	public static int queryCode(Context context, String toUid, String dataContent, boolean QoS, int typeu)
	{
		return sendCommand(context, toUid, dataContent, QoS, typeu);
	}
}
