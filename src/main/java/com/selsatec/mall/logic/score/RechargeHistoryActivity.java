/*
 * Sets up an empty list on init, fetches the history through the mall config's HTTP service when
 * data is requested, and fills the adapter once the result arrives.
 */
package com.selsatec.mall.logic.score;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.selsatec.android.widget.DataLoadableActivity;
import com.selsatec.chat.R;
import com.selsatec.mall.MallConfig;
import com.selsatec.mall.logic.shop.RechargeHistoryAdapter;
import com.selvanor.framework.dto.DataFromClient;
import com.selvanor.framework.dto.DataFromServer;
import com.selvanor.mall.score.dto.TokenRechangeHistory;

import app.shop.FormEncoder;

/**
 * 积分充值记录：打开时向服务端查询当前用户的全部充值记录（8001/1/9）并列出。
 */
public class RechargeHistoryActivity extends DataLoadableActivity
{
	private ListView historyList;
	private View emptyHintView;
	private RechargeHistoryAdapter historyAdapter;

	@Override
	protected void onInitData(Bundle savedInstanceState)
	{
		titleBarId = R.id.common_score_layout_recharge_history_titleBar;
		setContentView(R.layout.common_score_layout_recharge_history_activity);
		setTitle(R.string.common_mall_recharge_history_title);
		historyList = (ListView) findViewById(R.id.common_score_layout_recharge_history_listView);
		emptyHintView = findViewById(R.id.common_score_layout_recharge_history_noDataLL);
		historyAdapter = new RechargeHistoryAdapter(this);
		// The adapter is attached here, before any data exists. onDataLoaded only replaces its
		// list and uses it without a null check.
		historyList.setAdapter(historyAdapter);
	}

	@Override
	protected DataFromServer requestData(String... params)
	{
		MallConfig config = MallConfig.getProvider(this).getConfig();
		// When the config is not ready, a failure result from FormEncoder is returned and nothing
		// is sent.
		if (!config.isReady())
			return FormEncoder.newFailResult();
		// The access token is the only payload, and the processor, job dispatch and action numbers
		// select the recharge-history query. The call blocks until the server answers.
		return config.getHttpService().sendToServer(DataFromClient.newInstance().setProcessorId(8001)
				.setJobDispatchId(1).setActionId(9).setNewData(config.getAccessToken()));
	}

	@Override
	protected void onDataLoaded(Object result)
	{
		// listOf converts the loaded result into TokenRechangeHistory items. notifyDataSetChanged
		// is needed for the ListView to redraw with them.
		historyAdapter.setListData(FormEncoder.listOf(result, TokenRechangeHistory.class));
		historyAdapter.notifyDataSetChanged();
		// The empty hint shows exactly when the adapter has zero rows. A user with no recharges
		// sees the hint instead of the list.
		emptyHintView.setVisibility(historyAdapter.getCount() > 0 ? View.GONE : View.VISIBLE);
	}
}
