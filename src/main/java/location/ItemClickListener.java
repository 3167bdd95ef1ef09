/*
 * Reports a click on a row of a location list by its index.
 */
package location;

/**
 * 位置列表（附近的地点、搜索结果）中某一行被点击。
 */
public interface ItemClickListener
{
	void onItemClick(int index);
}
