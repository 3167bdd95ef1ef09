package com.selsatec.chat.logic.search.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.selsatec.chat.R;

/**
 * A row of the search results (R.layout.search_result_item): category title, avatar, name and a
 * second line; T is the kind of hit the row shows.
 */
public abstract class AbstractViewHolder<T> extends RecyclerView.ViewHolder
{
	/**
	 * The fragment that hosts the result list, kept for subclasses.
	 */
	protected final Fragment fragment;
	protected final TextView categoryView;
	protected final TextView nameView;
	protected final TextView subView;
	protected final ImageView avatarView;

	public AbstractViewHolder(Fragment fragment, View itemView)
	{
		super(itemView);
		this.fragment = fragment;
		// Looked up once per row. Each id must exist in the item layout, or findViewById leaves
		// that field null.
		categoryView = itemView.findViewById(R.id.search_result_item_categoryView);
		nameView = itemView.findViewById(R.id.search_result_item_nameView);
		subView = itemView.findViewById(R.id.search_result_item_subView);
		avatarView = itemView.findViewById(R.id.search_result_item_avatarView);
	}
}
