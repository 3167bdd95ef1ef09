/*
 * Runs one request to the mall service on a background thread and hands the reply back on the UI
 * thread. Subclasses build the request from string arguments and receive the reply together with
 * the key passed as the first argument.
 */
package com.selsatec.mall;

import android.app.Activity;
import android.os.AsyncTask;

import app.shop.FormEncoder;

import com.selvanor.framework.dto.DataFromClient;
import com.selvanor.framework.dto.DataFromServer;

public abstract class DataRequestTask extends AsyncTask {

	private String key;
	private Activity activity;

	public DataRequestTask(Activity activity) {
		this.activity = activity;
	}

	protected abstract DataFromClient buildRequest(String content,
			String class_name);

	protected abstract void onResult(DataFromServer dataFromServer, String key);

	/**
	 * Expects at least a key and content, with an optional third string for the class name (empty
	 * if absent). If the config has no access token, or buildRequest returns null, a fail result
	 * is returned without contacting the server.
	 */
	protected DataFromServer doRequest(String... strs) {
		if (!MallConfig.getProvider(activity).getConfig().isReady())
			return FormEncoder.newFailResult();
		else {
			String key_id = strs[0];
			String json = strs[1];

			// Stored so dispatchResult can report it; it stays null when the config is not ready,
			// because the method returns before this line.
			this.key = key_id;

			String clas_name = strs.length < 3 ? "" : strs[2];

			DataFromClient dataFromClient = buildRequest(json, clas_name);
			if (dataFromClient == null) {
				return FormEncoder.newFailResult();
			} else {
				DataFromServer dataFromServer = MallConfig
						.getProvider(activity).getConfig()
						.getHttpService().sendToServer(dataFromClient);
				return dataFromServer;
			}
		}
	}

	protected void dispatchResult(DataFromServer dataFromServer) {
		onResult(dataFromServer, key);
	}

	@Override
	protected Object doInBackground(Object objs[]) {
		// Copies the execute arguments into a String[]; any non-string argument raises
		// ArrayStoreException.
		return doRequest(java.util.Arrays.copyOf(objs, objs.length, String[].class));
	}

	@Override
	protected void onPostExecute(Object obj) {
		dispatchResult((DataFromServer) obj);
	}

}
