package com.selsatec.android.widget;

import android.os.Bundle;
import android.util.Log;

import util.ServerResultUtils;

import com.selsatec.chat.R;
import com.selvanor.framework.dto.DataFromServer;

/**
 * 可加载数据的Activity。
 * 
 * 可使用{@link #getAutoLoad()}标志在onCreate()时自动调用{@link #loadData()}
 * 
 * 使用方法：
 * <br>
 * 1、重写{@link #onDataLoaded(String)}方法，处理成功返回的结果
 * <br>
 * 2、重写{@link #onLoadFailed(Object)}方法，处理加载失败后的操作
 * <br>
 * 3、执行{@link #loadData}方法，并将服务器返回的结果交给{@link #handleResult(DataFromServer)}处理
 * 
 */
public abstract class DataLoadableActivity2 extends ActivityRoot {
	
	private static final String TAG = "DataLoadableActivity2";

	private boolean autoLoad = true;// 是否在onCreate中启动loadData
	
	public boolean getAutoLoad() {
		return autoLoad;
	}

	/**
	 * 设置是否在onCreate()后自动加载数据
	 * 
	 * @param loadOnCreate
	 */
	public void setAutoLoad(boolean loadOnCreate) {
		this.autoLoad = loadOnCreate;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Auto loading only shows the dialog; the subclass makes the request and passes the answer
		// to handleResult.
		if (getAutoLoad())
			loadData();
	}

	/**
	 * 调用此方法执行数据的加载
	 */
	public void loadData() {
		setLoading(true, null);
	}

	/**
	 * 按需显示加载对话框
	 * @param loading 是否显示加载进度条
	 * @param text 进度条文字内容，为{@code null}时使用默认值
	 */
	public void setLoading(boolean loading, String text) {
		showLoadingIf(loading, text);
	}
	
	/**
	 * 子类重写此方法，对请求结果进行处理
	 * 
	 * @param data
	 *            服务器返回的结果
	 */
	protected abstract void onDataLoaded(String data);

	/**
	 * 加载失败
	 * 
	 * @param error
	 *            加载失败的信息
	 */
	protected void onLoadFailed(Object error) {
		
	}
	
	/**
	 * 用户处理DataFromServer
	 * @param result 服务器返回的数据
	 */
	protected void handleResult(DataFromServer result) {
		// Both branches close the dialog first, so it is gone before the subclass handles the
		// outcome.
		if(checkResult(result)) {
			System.out.println("--成功");
			dismissLoading();
			handleSuccess(result.getReturnValue());
		} else {
			System.out.println("--失败");
			dismissLoading();
			// A null result passes null to onLoadFailed, not the return value.
			onLoadFailed(result == null ? null : result.getReturnValue());
		}
	}
	
	/**
	 * 处理请求成功的结果
	 * @param data 服务器返回的数据
	 */
	protected void handleSuccess(Object data) {
		// The return value is cast to String; any other type throws ClassCastException here.
		onDataLoaded((String)data);
	}
	
	/**
	 * 统一控制是否显示加载dialog的方法
	 */
	protected void showLoadingIf(boolean loading, String text) {
		if (loading)
			showLoading(text);
	}

	/**
	 * 检查服务器返回结果
	 * @param result 服务器返回的数据
	 */
	protected boolean checkResult(DataFromServer result) {
		if(result==null) return false;
		// A null result fails at once; anything else is judged by ServerResultUtils with this
		// screen as context.
		return ServerResultUtils.check(result, this);
	}
	
	/**
	 * 创建一个ProgressBar
	 */
	protected AProgressDialog createProgressDialog(String text) {
		// If the dialog can't be built or shown, the failure is logged and null is returned,
		// leaving progressDialog null so the next showLoading tries again.
		try {
			AProgressDialog dlg=new AProgressDialog(this, 
					text==null ? getResString(R.string.general_data_loading) : text);
			dlg.show();
			return dlg;
		}catch(Exception e) {
			Log.w(TAG, e.getMessage(), e);
		}
		return null;
	}
	
	protected AProgressDialog progressDialog=null;  // 加载对话框
	
	/**
	 * 显示加载对话框
	 * @param text 显示的文字
	 */
	public void showLoading(String text) {
		// One dialog is reused: later calls change its text and show it again, and null text means
		// the default loading text.
		if(progressDialog==null)
			progressDialog=createProgressDialog(text);
		else {
			progressDialog.setMessage(text==null ? getResString(R.string.general_data_loading) : text);
			progressDialog.show();
		}
		
	}
	
	/**
	 * 隐藏加载对话框
	 */
	public void dismissLoading() {
		// The dialog is only dismissed, not dropped, so a later showLoading updates this same
		// dialog.
		if(progressDialog!=null) 
			progressDialog.dismiss();
		
	}
}
