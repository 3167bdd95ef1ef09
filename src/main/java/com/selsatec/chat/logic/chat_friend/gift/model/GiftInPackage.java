package com.selsatec.chat.logic.chat_friend.gift.model;

/**
 * A gift the user owns, with how many of it.
 */
public class GiftInPackage extends Gift
{
	protected int quantity;

	public int getQuantity() { return quantity; }

	public void setQuantity(int quantity) { this.quantity = quantity; }

	/** A package entry of one piece of gift g. */
	public static GiftInPackage of(Gift g)
	{
		// Copies every catalogue field and starts at one piece. A field added to Gift must be
		// copied here as well.
		GiftInPackage p = new GiftInPackage();
		p.gift_ident = g.gift_ident;
		p.gift_name = g.gift_name;
		p.price = g.price;
		p.res_drawable_id = g.res_drawable_id;
		p.res_dialogue = g.res_dialogue;
		p.quantity = 1;
		return p;
	}
}
