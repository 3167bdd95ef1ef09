package com.selsatec.chat.logic.chat_friend.gift.model;

import java.io.Serializable;

/**
 * One gift of the catalogue: ident, name, price (in score points), the name of its drawable and
 * the line the "ask for it" message says.
 */
public class Gift implements Serializable
{
	/**
	 * Gson fills these by field name from the server's JSON, so renaming a field stops it being
	 * read.
	 */
	protected String gift_ident;
	protected String gift_name;
	protected int price;
	protected String res_drawable_id;
	protected String res_dialogue;

	public String getGift_ident() { return gift_ident; }
	public String getGift_name() { return gift_name; }
	public int getPrice() { return price; }
	public String getRes_drawable_id() { return res_drawable_id; }
	public String getRes_dialogue() { return res_dialogue; }
}
