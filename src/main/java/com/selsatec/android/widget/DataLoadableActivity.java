package com.selsatec.android.widget;

import android.os.Bundle;

import com.selvanor.framework.dto.DataFromServer;

import task.AsyncTaskBase;

/**
 * 可加载数据的Activity。
 * 
 * 可使用{@link #getLoadOnCreate()}标志在onCreate()时自动调用{@link #loadData(String...)}
 * 
 */
public abstract class DataLoadableActivity extends
		ActivityRoot {

	/**
	 * True by default, so loadData runs with a dialog in onCreate unless a subclass turns it off
	 * first.
	 */
	private boolean loadOnCreate = true;// 是否在onCreate中启动loadData

	public boolean getLoadOnCreate() {
		return loadOnCreate;
	}

	public void executeLoad(boolean dlg, String... vs) {
		new LoadTask(dlg).execute(vs);
	}

	public void loadData(String... params) {
		executeLoad(true, params);
	}

	protected void onLoadError(Object result) {
		finish();
	}

	public void setLoadOnCreate(boolean loadOnCreate) {
		this.loadOnCreate = loadOnCreate;
	}

	protected abstract DataFromServer requestData(String... params);

	protected abstract void onDataLoaded(Object result);

	private class LoadTask extends AsyncTaskBase {

		public LoadTask(boolean dialog) {
			super(DataLoadableActivity.this);
			setShowDialog(dialog);
		}

		@Override
		protected Object doInBackground(Object[] params) {
			// params arrive as the String varargs given to executeLoad.
			return requestData((String[])params);
		}

		@Override
		protected void onTaskResult(Object result) {
			// A failed DataFromServer goes to onLoadError, which finishes the screen by default; a
			// successful one passes its return value to onDataLoaded; null and other types go
			// straight to onDataLoaded.
			if (result != null) 
				if(result instanceof DataFromServer)
					if(!((DataFromServer)result).isSuccess()) 
						{ onLoadError(result); return; }
					else result = ((DataFromServer)result).getReturnValue();
			onDataLoaded(result);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getLoadOnCreate())
			loadData();
	}
}
