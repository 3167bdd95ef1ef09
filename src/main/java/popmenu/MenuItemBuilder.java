package popmenu;

/**
 * One entry of a chat message's long-press menu: its label, its action type and its icon.
 * toString() is the label shown by the float menu.
 */
public class MenuItemBuilder
{
	private String title;
	private int type;
	private int icon;

	/**
	 * Setters return this for chaining. Unset fields stay null or 0.
	 */
	public MenuItemBuilder setTitle(String title)
	{
		this.title = title;
		return this;
	}

	public MenuItemBuilder setType(int type)
	{
		this.type = type;
		return this;
	}

	public MenuItemBuilder setIcon(int icon)
	{
		this.icon = icon;
		return this;
	}

	public String getTitle()
	{
		return title;
	}

	public int getType()
	{
		return type;
	}

	public int getIcon()
	{
		return icon;
	}

	@Override
	public String toString()
	{
		// The float menu shows this text, so the title must be set before the item is shown.
		return title;
	}
}
