package com.selsatec.epc.common.dto;

import java.io.Serializable;
import java.util.List;

/**
 * 包含一个ID和其Name字段的对象。
 * <p>
 * IdName的equals行为为：被比较对象是id相同的IdName，
 * 或者被比较对象等于本对象的name，就视为相同的对象。
 */
public final class IdName implements Serializable
{
	private Object id;
	private Object name;

	/**
	 * 用id和name构造一个IdName对象。
	 * 
	 * @param id
	 *            IdName的id。
	 * @param name
	 *            IdName的name。
	 */
	public IdName(Object id, Object name)
	{
		setId(id);
		setName(name);
	}

	/**
	 * 根据指定列表的第一个和第二个元素分别作为id和name构造一个IdName对象。
	 * 
	 * @param idAndName
	 *            IdName对象将根据此列表的第一个和第二个元素作id和name。
	 * @throws IllegalArgumentException idAndName为null或其中元素个数少于2
	 */
	public IdName(List idAndName)
	{
		if (idAndName == null || idAndName.size() < 2)
		{
			throw new IllegalArgumentException(idAndName != null ? "idAndName.size<2" : "idAndName is null");
		}

		// Elements after the second are ignored.
		setId(idAndName.get(0));
		setName(idAndName.get(1));
	}

	/**
	 * 判断当前对像是否等值于指定的对象。
	 * 
	 * @param other
	 *            要比较的另外一个对象。
	 * @return 返回true当前对象相等指定的对象。
	 */
	public boolean equals(Object other)
	{
		// Another IdName matches by id alone; any other object matches when it equals this name,
		// so a plain name value can find this entry.
		return ((other instanceof IdName && ((IdName) other).id.equals(id)) || (name != null && name.equals(other)));
	}

	/**
	 * 返回基于id的哈希码。
	 * 
	 * @return 本对象id的哈希码。
	 */
	public int hashCode()
	{
		// Only id feeds the hash, matching the id-based equality between IdName objects.
		return id.hashCode();
	}

	/**
	 * 获取此对象的id。
	 * 
	 * @return 本对象的id。
	 */
	public Object getId()
	{
		return id;
	}

	/**
	 * 获取本对象的name。
	 * 
	 * @return 本对象的name
	 */
	public Object getName()
	{
		return name;
	}

	/**
	 * 设置本对象的id。
	 * 
	 * @param newId
	 *            新的id。
	 * @throws NullPointerException
	 *             如果newId为null。
	 */
	public void setId(Object newId)
	{
		// Id is never null, which equals and hashCode rely on without checking.
		if (newId != null)
			id = newId;
		else
			throw new NullPointerException("newId is null");
	}

	/**
	 * 设置本对象的name。
	 * 
	 * @param newName
	 *            新的name。
	 */
	public void setName(Object newName)
	{
		name = newName;
	}

	public String toString()
	{
		// Shows the name only, or "null" when name is null.
		return String.valueOf(name);
	}
}
