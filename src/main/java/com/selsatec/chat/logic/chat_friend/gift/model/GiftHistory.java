/*
 * Holds one row of a user's received-gift history. Every field is kept as a string as delivered,
 * including the price and both times. Setters exist for all ten fields, while only four (second
 * time, friend's nickname, price and drawable name) can be read back.
 */
package com.selsatec.chat.logic.chat_friend.gift.model;

/**
 * One received gift of the history list (the server's row, field by field).
 */
public class GiftHistory
{
	private String my_gift_rec_id, user_uid, from_user_uid, get_time, get_time2, src_consume_id,
			gift_ident, friendNickName, price, res_drawable_id;

	public void setMy_gift_rec_id(String v) { my_gift_rec_id = v; }
	public void setUser_uid(String v) { user_uid = v; }
	public void setFrom_user_uid(String v) { from_user_uid = v; }
	public void setGet_time(String v) { get_time = v; }
	public void setGet_time2(String v) { get_time2 = v; }
	public void setSrc_consume_id(String v) { src_consume_id = v; }
	public void setGift_ident(String v) { gift_ident = v; }
	public void setFriendNickName(String v) { friendNickName = v; }
	public void setPrice(String v) { price = v; }
	public void setRes_drawable_id(String v) { res_drawable_id = v; }

	/**
	 * Only these four fields have getters; the other six can be set but not read.
	 */
	public String getGet_time2() { return get_time2; }
	public String getFriendNickName() { return friendNickName; }
	public String getPrice() { return price; }
	public String getRes_drawable_id() { return res_drawable_id; }
}
