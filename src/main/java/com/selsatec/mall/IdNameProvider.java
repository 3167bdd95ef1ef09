/*
 * Supplies IdNameLoader with id-name lists by running ordered queries through the default mall
 * service.
 */
package com.selsatec.mall;

import android.app.Activity;

import remote.IdNameLoader;

import com.selsatec.epc.common.dto.IdName;

public class IdNameProvider extends IdNameLoader {

	private static Activity activity;

	/**
	 * Each call replaces the stored activity, even when the shared instance already exists, so
	 * queries use the activity from the latest call.
	 */
	public static IdNameLoader getInstance(Activity activity) {
		IdNameProvider.activity = activity;
		if (IdNameLoader.instance == null)
			instance = new IdNameProvider();
		return IdNameLoader.instance;
	}

	@Override
	protected IdName[] queryIdNames(String tableName, String fieldsIn,
			String conditions, String orderBy) {
		IdName[] idNames = ControllerRegistry.QueryHelper
				.queryIdNamesOrdered(MallConfig.getProvider(activity)
						.getConfig().getHttpService(), tableName,
						fieldsIn, conditions, orderBy);
		return idNames;
	}

}
