/*
 * Models a server reply as a success flag and an untyped return value, each with a plain getter
 * and setter.
 */
package com.selvanor.framework.dto;

/**
 * 服务端的应答：success为false时returnValue是错误说明。
 */
public class DataFromServer
{
	private boolean success = false;
	private Object returnValue = null;

	/** 一个失败的应答（没有发出请求时用） */
	public static DataFromServer createDefaultFailed()
	{
		// Nothing is set, so this reply reads as a failure whose returnValue is null.
		return new DataFromServer();
	}

	public boolean isSuccess()
	{
		return success;
	}

	public void setSuccess(boolean success)
	{
		this.success = success;
	}

	public Object getReturnValue()
	{
		return returnValue;
	}

	public void setReturnValue(Object returnValue)
	{
		this.returnValue = returnValue;
	}
}
