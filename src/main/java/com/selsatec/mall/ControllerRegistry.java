/*
 * Keeps one process-wide registry of HTTP services, and builds, sends and unpacks simple SELECT
 * queries over them. The default service is created on its first lookup and cached with
 * addService, so later callers share it. QueryHelper assembles the query text, sends it with fixed
 * processor and job ids, and turns the reply into a Vector of rows and then into IdName pairs.
 * queryIdNamesOrdered chains all of these steps.
 */
package com.selsatec.mall;

import httpbase.HttpService;
import httpbase.HttpServiceRegistry;

import util.ServerResultUtils;
import util.StringUtils;
import app.shop.FormEncoder;

import com.selsatec.epc.common.dto.IdName;
import com.selvanor.framework.dto.DataFromClient;
import com.selvanor.framework.dto.DataFromServer;

import java.util.Vector;

public class ControllerRegistry extends HttpServiceRegistry {

	private static ControllerRegistry instance = null;

	/**
	 * Created on the first call; later calls return the same object.
	 */
	public static ControllerRegistry getInstance() {
		if (instance == null) {
			instance = new ControllerRegistry();
		}
		return instance;
	}

	public HttpService getDefaultService() {
		return findController("default_service");
	}

	/**
	 * Only "default_service" is created on demand, and any other id that is not registered returns
	 * null. The new service uses MallConfig.serviceUrl as it stands at that moment, so a
	 * MallConfig constructor must have set it before the first lookup.
	 */
	public HttpService findController(String clientId) {
		HttpService controller = (HttpService) getServices().get(clientId);
		if (controller == null) {
			if ("default_service".equals(clientId)) {
				controller = new HttpService(clientId,
						MallConfig.serviceUrl, "MyController");
				addService(clientId, controller);
			}
		}
		return controller;
	}

	public abstract static class QueryHelper {
		/**
		 * Joins the parts in order: SELECT fields, then FROM table if the table is non-empty, then
		 * WHERE conditions if they are non-blank. orderBy is appended as given with no keyword, so
		 * callers pass the whole clause. For example ("t", "id,name", "a=1", " ORDER BY id") gives
		 * "SELECT id,name FROM t WHERE a=1   ORDER BY id".
		 */
		public static String buildQuery(String tableName, String fieldsIn,
				String conditions, String orderBy) {
			StringBuffer query;
			query = new StringBuffer();
			query.append("SELECT ");
			query.append(fieldsIn);
			if (!StringUtils.isEmpty(tableName)) {
				query.append(" FROM ");
				query.append(tableName);
			}
			if (!StringUtils.isEmpty(conditions, true)) {
				query.append(" WHERE ");
				query.append(conditions);
				query.append("  ");
			}
			if (StringUtils.isEmpty(orderBy, true)) {
			} else {
				query.append(orderBy);
			}
			return query.toString();
		}

		/**
		 * Each element is a row Vector, with column 0 as the id and column 1 as the name. The
		 * first row's width decides for every row: with one column the id is also used as the
		 * name. Null or empty input yields an empty array.
		 */
		public static IdName[] toIdNames(Vector vector) {
			if (vector == null || vector.size() == 0) {
				return new IdName[0];
			} else {
				IdName[] idNames = new IdName[vector.size()];
				boolean onlyId = false;
				if (((Vector) vector.get(0)).size() == 1) {
					onlyId = true;
				}
				for (int i = 0; i < vector.size(); i++) {
					Vector idAndName = (Vector) vector.get(i);
					Object id = idAndName.get(0);
					Object name = null;
					if (onlyId) {
						name = id;
					} else {
						name = idAndName.get(1);
					}
					IdName idName = new IdName(id, name);
					idNames[i] = idName;
				}
				return idNames;
			}
		}
		

		public static Vector queryVector(HttpService controller, String query)
		{
			DataFromServer dataFromServer = queryServer(controller, query);
			// A failed check yields null, while success with no return value yields an empty
			// Vector, so callers can tell failure apart from no rows.
			if (ServerResultUtils.check(dataFromServer, null))
			{
				if (dataFromServer.getReturnValue() == null)
					return new Vector();
				else
					return FormEncoder.vectorOf(dataFromServer.getReturnValue());
			} else
			{
				return null;
			}
		}

		/**
		 * Wraps the query text as new data with processor 0 and job dispatch 22. A null service
		 * throws before any request is built.
		 */
		public static DataFromServer queryServer(HttpService controller, String query) {
			DataFromServer dataFromServer = null;
			if (controller == null)
				throw new RuntimeException("queryDataRoot中httpService不可为null，请确认！");
			
				DataFromClient dataFromClient = DataFromClient.newInstance()
						.setProcessorId(0).setJobDispatchId(22)
						.setNewData(query);
				dataFromServer = controller.sendToServer(dataFromClient);
	
			return dataFromServer;
		}

		/**
		 * Returns null on failure and an empty array for no rows. The array allocated before
		 * toIdNames is replaced by its result.
		 */
		public static IdName[] queryIdNames(HttpService controller, String query)
		{
			Vector vector = queryVector(controller, query);
			if (vector == null)
				return null;
			if (vector.size() == 0)
			{
				return new IdName[0];
			} else
			{
				IdName idNames[] = new IdName[vector.size()];
				
				idNames = toIdNames(vector);
				return idNames;
			}
		}

		public static IdName[] queryIdNamesOrdered(HttpService controller, String tableName,
				String fieldsIn, String conditions, String orderBy)
		{
			// Without an orderBy, the first listed field is used, so fieldsIn "id,name" gives "
			// ORDER BY id".
			String query = buildQuery(tableName, fieldsIn, conditions,
					StringUtils.isEmpty(orderBy, true) ? (new StringBuilder(
							" ORDER BY ")).append(
							fieldsIn.split(",")[0]).toString() : orderBy);
			return queryIdNames(controller, query);
		}

	}

}
