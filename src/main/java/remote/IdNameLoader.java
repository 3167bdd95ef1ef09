/*
 * Holds one shared loader, which stays null until a subclass assigns it. Subclasses supply the
 * actual id/name query.
 */
package remote;

import com.selsatec.epc.common.dto.IdName;

/**
 * 取得id/名称列表的加载器；具体的查询由子类实现，子类在getInstance中设置唯一的instance。
 */
public abstract class IdNameLoader
{
	protected static IdNameLoader instance = null;

	/**
	 * @return 查询到的id/名称，出错时为null
	 */
	protected abstract IdName[] queryIdNames(String tableName, String fieldsIn, String conditions, String orderBy);
}
