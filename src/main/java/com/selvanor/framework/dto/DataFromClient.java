/*
 * Builds one client request: the three ids select how the server handles it, and newData carries
 * the payload as text. Each setter returns this, so a request is written as one chain that starts
 * with newInstance().
 */
package com.selvanor.framework.dto;

/**
 * 客户端发往服务端的请求：由处理器、作业调度和动作三个编号指明请求，newData为请求数据（一般为JSON文本）。
 */
public class DataFromClient
{
	private int processorId;
	private int jobDispatchId;
	private int actionId;
	private String newData;

	public static DataFromClient newInstance()
	{
		return new DataFromClient();
	}

	public DataFromClient setProcessorId(int processorId)
	{
		this.processorId = processorId;
		return this;
	}

	public DataFromClient setJobDispatchId(int jobDispatchId)
	{
		this.jobDispatchId = jobDispatchId;
		return this;
	}

	public DataFromClient setActionId(int actionId)
	{
		this.actionId = actionId;
		return this;
	}

	/**
	 * 字符串原样发送，其它对象以JSON形式发送
	 */
	public DataFromClient setNewData(Object newData)
	{
		// Null and String values pass through unchanged, and any other object is turned into JSON
		// by Gson; for example, a map {a=1} becomes {"a":1}. A string that already holds JSON is
		// therefore not encoded a second time.
		this.newData = (newData == null || newData instanceof String) ? (String) newData
				: new com.google.gson.Gson().toJson(newData);
		return this;
	}

	public int getProcessorId()
	{
		return processorId;
	}

	public int getJobDispatchId()
	{
		return jobDispatchId;
	}

	public int getActionId()
	{
		return actionId;
	}

	public String getNewData()
	{
		return newData;
	}
}
