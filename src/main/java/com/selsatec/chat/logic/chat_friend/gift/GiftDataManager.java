/*
 * Keeps one shared holder for the gift catalogue, the gifts in the user's package and the last
 * known score, plus the background tasks that fill or change them. The metas are created empty
 * with the manager and are loaded in place, either directly through the getters or by
 * GiftsMetaLoadTaskImpl and GiftInPackageLoadTaskImpl. Each of these two load tasks hands the same
 * object back to an Observer. ScoreLoadTaskImpl, GiftSendTask and ScoreExchangeTask each make one
 * server call for the logged-in user. GiftSendTask and ScoreExchangeTask turn the returned result
 * code into calls on abstract callbacks that UI subclasses implement. Those callbacks receive the
 * new balance as an int.
 */
package com.selsatec.chat.logic.chat_friend.gift;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_friend.gift.model.GiftInPackageMeta;
import com.selsatec.chat.logic.chat_friend.gift.model.GiftsMeta;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selvanor.chat.http.logic.dto.GiftProcessResult;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.framework.dto.DataFromServer;

import util.StringUtils;

import task.AsyncTaskBase;

import java.util.Observer;

/**
 * 礼物数据管理类（单例），保存礼物、礼物包数据及当前积分。
 **/
public class GiftDataManager
{
	private static final String LOG_TAG = "e";
	
	/**
	 * Lets the static nested tasks log their warnings and errors under the same tag as the
	 * manager.
	 */
	static String getLogTag()
	{
		return LOG_TAG;
	}
	
	/**
	 * Both metas are built once in the constructor and then only loaded in place, so the shared
	 * instance's getters do not return null.
	 */
	private GiftsMeta giftsMeta = null;
	private GiftInPackageMeta giftInPackageMeta = null;
	
	/**
	 * Last score shown in the gift panel. GiftPopupBase.onGiftCountLoaded writes it, clamping
	 * negatives to 0, and the send page reads it back after the gift message is sent.
	 */
	private int score = 0;
	
	private static GiftDataManager instance;
	
	/**
	 * Creates the instance on the first call and returns that same object afterwards, so every
	 * caller shares one score and one pair of metas.
	 */
	public static GiftDataManager getInstance()
	{
		if (instance == null)
			instance = new GiftDataManager();
		
		return instance;
	}
	
	public int getScore()
	{
		return score;
	}

	/**
	 * Loads on the calling thread, and only when forceReload is true and the data has not loaded
	 * yet. forceReload on loaded data does not reload it, and false returns the object as it is,
	 * possibly still empty.
	 */
	public GiftInPackageMeta getGiftInPackageMeta(boolean forceReload, Context context)
	{
		if (forceReload && giftInPackageMeta != null && !giftInPackageMeta.isHasLoaded())
		{
			// 加载礼物包数据
			giftInPackageMeta.loadDatas(context);
		}
		
		return giftInPackageMeta;
	}
	
	/**
	 * Same rule as the package getter; the only difference is that GiftsMeta.loadDatas takes no
	 * context.
	 */
	public GiftsMeta getGiftsMeta(boolean forceReload)
	{
		if(forceReload && giftsMeta!=null && !giftsMeta.isHasLoaded())
		{
			// 加载介绍礼物的数据
			giftsMeta.loadDatas();
		}
		
		return this.giftsMeta;
	}
	
	public void setScore(int score)
	{
		this.score = score;
	}
	
	public GiftDataManager()
	{
		this.giftsMeta = new GiftsMeta();
		this.giftInPackageMeta = new GiftInPackageMeta();
	}
		
	/**
	 * Fetches the logged-in user's score and passes it to the observer as an Integer, with null as
	 * the Observable argument.
	 */
	public static class ScoreLoadTaskImpl extends AsyncTaskBase
	{
		private Context context;
		private Observer observer;
		
		public ScoreLoadTaskImpl(Context context, Observer observer)
		{
			super(context, false);
			this.context = context;
			this.observer = observer;
		}
		
		@Override
		protected DataFromServer doInBackground(Object... params)
		{
			UserEntity localUser = MyApplication.getInstanceFrom(context).getHelper().getLocalUserInfo();
			if(localUser != null)
			 	return HttpRestHelper.queryScore(localUser.getUser_uid());
			else
				return DataFromServer.createDefaultFailed();
		}
		@Override
		protected void onTaskResult(Object result)
		{
			// A failed or non-DataFromServer result returns early without calling the observer, so
			// the caller gets no signal on failure. On success the return value is cast to String
			// and parsed with 0 passed as the default.
			if (!(result instanceof DataFromServer) || !((DataFromServer) result).isSuccess())
				return;
			// 将字符串转int值
			int score = StringUtils.getIntValue((String)((DataFromServer) result).getReturnValue(), 0);
			// 通知观察者并且返回获取的数据
			if (observer != null) 
				observer.update(null, score);
		}
	}
	
	/**
	 * Expects exactly two execute arguments: the GiftsMeta to load, then the Observer to notify.
	 * It loads the meta on the background thread only if it has not loaded yet.
	 */
	public static class GiftsMetaLoadTaskImpl extends AsyncTaskBase
	{
		private Observer observer = null;
		
		private Context context;
		
		public GiftsMetaLoadTaskImpl(Context context)
		{
			super(context, false);
			
			this.context = context;
		}
		
		@Override
		protected GiftsMeta doInBackground(Object... params)
		{
			if(params != null && params.length == 2)
			{
				GiftsMeta gsm = (GiftsMeta)params[0];
				// The observer is only captured here, on the background thread, and onTaskResult
				// reads it later. With any other argument count it stays null, the task returns
				// null and nothing is notified.
				this.observer = (Observer)params[1];
				
				// 数据加载
				if (!gsm.isHasLoaded())
					gsm.loadDatas();
				
				return gsm;
			}
			
			return null;
		}
		@Override
		protected void onTaskResult(Object returnValue)
		{
			GiftsMeta gsm = (GiftsMeta)returnValue;
			// 通知观察者并且返回获取的数据
			if (observer != null) 
				observer.update(null, gsm);
		}
	}
	
	public static class GiftInPackageLoadTaskImpl extends AsyncTaskBase
	{
		private Observer observer = null;
		
		private Context context;
		
		public GiftInPackageLoadTaskImpl(Context context)
		{
			super(context, false);
			
			this.context = context;
		}
		
		@Override
		protected GiftInPackageMeta doInBackground(Object... params)
		{
			if(params != null && params.length == 2)
			{
				// Same contract as GiftsMetaLoadTaskImpl: the arguments must be the
				// GiftInPackageMeta and then the Observer, and the meta's loadDatas takes this
				// task's context.
				GiftInPackageMeta gsm = (GiftInPackageMeta)params[0];
				observer = (Observer)params[1];
				
				// 数据加载
				if (!gsm.isHasLoaded())
					gsm.loadDatas(context);
				
				return gsm;
			}
			
			return null;
		}
		@Override
		protected void onTaskResult(Object returnValue)
		{
			GiftInPackageMeta gsm = (GiftInPackageMeta)returnValue;
			// 通知观察者并且返回获取的数据
			if (observer != null) 
				observer.update(null, gsm);
		}
	}

	/** 礼物赠送的任务基类。*/
	public abstract static class GiftSendTask extends AsyncTask
	{
		private Context context;
		private String userUid;
		private String sessionId;
		private String giftIdent;
		
		public GiftSendTask(Context context, String userUid
				, String sessionId, String giftIdent)
		{
			this.context = context;
			this.userUid = userUid;
			this.sessionId = sessionId;
			this.giftIdent = giftIdent;
		}
		
		/**
		 * The logged-in user is only checked for presence. The request itself uses the userUid,
		 * sessionId and giftIdent given to the constructor.
		 */
		@Override
		protected DataFromServer doInBackground(Object... params)
		{
			// 当前登陆账号的信息
			UserEntity ue = MyApplication.getInstanceFrom(context).getHelper().getLocalUserInfo();
			if(ue != null)
				return HttpRestHelper.sendGift(this.userUid,
						this.sessionId,
						this.giftIdent);
			else
				return DataFromServer.createDefaultFailed();
		}

		@Override
		protected void onPostExecute(Object result)
		{
			handleResult((DataFromServer)result);
		}
		/**
		 * A null or unsuccessful result, or a null return value, never reaches a subclass
		 * callback; only the null return value is logged. Otherwise the string is parsed into a
		 * GiftProcessResult, and the result value is parsed to an int with 0 passed as the
		 * default.
		 */
		protected void handleResult(DataFromServer returnV)
		{
			if(returnV != null && returnV.isSuccess())
			{
				if(returnV.getReturnValue() == null)
				{
					Log.w(getLogTag(), "result.getReturnValue()是空的，不是合法的返回数据！");
					return;
				}
				
				// 数据还原成原始返回值对象
				GiftProcessResult gpr = HttpRestHelper.parseGiftProcessResult(
						(String)returnV.getReturnValue());
				
				// Result code 0 means success, 2 means not enough score and 3 means the send
				// failed. For example, code 2 with result value "85" calls onScoreNotEnough(85).
				if(gpr.getResultCode() == 0)
				{
					onSendSuccess(StringUtils.getIntValue(gpr.getResultValue(), 0));
				}
				else
				{
					// Code 1 and any code not handled above are only logged, so the subclass gets
					// no callback and the UI shows nothing for them.
					if(gpr.getResultCode() == 1)
						Log.e(getLogTag(), "收到用户" + userUid
								+ "发过来的礼品" + this.giftIdent
								+ ", 但服务端在更新相关数据时出错了，gpr.getResultCode()="
								+ gpr.getResultCode());
					else if(gpr.getResultCode() == 2)
					{
						// 积分不足
						onScoreNotEnough(StringUtils.getIntValue(gpr.getResultValue(), 0));
					}
					else if(gpr.getResultCode() == 3)
					{
						// 赠送失败了
						onSendFailed(StringUtils.getIntValue(gpr.getResultValue(), 0));
					}
					else
					{
						Log.e(getLogTag(), "收到用户" + userUid
								+ "发过来的礼品" + this.giftIdent
								+ ", 但服务端在更新相关数据时出错了，gpr.getResultCode()="
								+ gpr.getResultCode());
					}
				}
			}
		}

		/**
		 * 赠送成功后要做什么。
		 * 
		 * @param score 赠送成功后的最新积分余额
		 */
		protected abstract void onSendSuccess(int score);

		/**
		 * 积分不足时的业务处理。
		 * 
		 * @param score 当前最新的积分余额
		 */
		protected abstract void onScoreNotEnough(int score);
		
		/**
		 * 赠送失败后要做什么。
		 * 
		 * @param score 当前最新的积分余额
		 */
		protected abstract void onSendFailed(int score);
	}

	/** 将礼物包里的礼物转换为积分的异步任务基类。*/
	public abstract static class ScoreExchangeTask extends AsyncTaskBase
	{
		/**
		 * Hands the base the localized "exchanging" string instead of the boolean that the other
		 * tasks pass.
		 */
		public ScoreExchangeTask(Context context)
		{
			super(context, context.getString(R.string.chatting_gift_score_exchanging));
		}
		
		@Override
		protected DataFromServer doInBackground(Object... params)
		{
			// 当前登陆账号的信息
			UserEntity ue = MyApplication.getInstanceFrom(context)
					.getHelper().getLocalUserInfo();
			// Exchanges the whole package of the logged-in user identified by their uid; no gift
			// list is sent.
			if(ue != null)
				return HttpRestHelper.exchangeGiftsForScore(ue.getUser_uid());
			else
				return DataFromServer.createDefaultFailed();
		}

		@Override
		protected void onTaskResult(Object result)
		{
			// Folds a wrong type, a failed result and a null return value into null, so all three
			// take the same warning path.
			Object returnV = result instanceof DataFromServer && ((DataFromServer) result).isSuccess()
					? ((DataFromServer) result).getReturnValue() : null;
			if(returnV == null)
			{
				Log.w(getLogTag(), "result.getReturnValue()是空的，不是合法的返回数据！");
				return;
			}
			
			// 数据还原成原始返回值对象
			GiftProcessResult gpr = HttpRestHelper.parseGiftProcessResult(
					(String)returnV);
			
			// Wraps the subclass callbacks so that an exception thrown in UI code is logged under
			// the manager's class name rather than propagating.
			try
			{
				if(gpr.getResultCode() == 0)
				{
					onExchangeSucceeded(StringUtils.getIntValue(gpr.getResultValue(), 0));
				}
				else
				{
					// Only code 3 reaches onExchangeFailed. Every other non-zero code, including
					// 2, is only logged.
					if(gpr.getResultCode() == 3)
					{
						onExchangeFailed(StringUtils.getIntValue(gpr.getResultValue(), 0));
					}
					else
					{
						Log.e(getLogTag(), "服务端在礼品转积分时出错了，gpr.getResultCode()="
								+ gpr.getResultCode());
					}
				}
			}
			catch(Exception e)
			{
				Log.e(GiftDataManager.class.getSimpleName(), e.getMessage(), e);
			}
		}

		/**
		 * 礼品转积分成功后的业务处理。
		 * 
		 * @param score 转换后用户最新的积分值
		 */
		protected abstract void onExchangeSucceeded(int score);

		/**
		 * 礼品转积分失败的业务处理。
		 * 
		 * @param score 用户当前的积分值
		 */
		protected abstract void onExchangeFailed(int score);
	}
}
