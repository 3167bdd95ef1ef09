package listitem;

import com.selvanor.chat.http.logic.dto.UserEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * One friend row of the contacts list: the friend and its index letter (the first letter A-Z of
 * the shown name, "#" for anything else); rows are sorted by letter with "#" last, and the first
 * row of each letter shows the letter as its category header.
 */
public class ContactListItem
{
	private final UserEntity user;
	private final String indexLetter;
	private boolean firstInCategory;

	public ContactListItem(UserEntity user)
	{
		this.user = user;
		// user must not be null; the letter is fixed at construction.
		this.indexLetter = indexLetterOf(user.getNickNameWithRemark());
	}

	static String indexLetterOf(String name)
	{
		if (name != null && name.trim().length() > 0)
		{
			// Only A-Z get their own letter; digits, other scripts and an empty or blank name go
			// to "#".
			char c = Character.toUpperCase(name.trim().charAt(0));
			if (c >= 'A' && c <= 'Z')
				return String.valueOf(c);
		}
		return "#";
	}

	/** The rows for these friends, sorted by index letter (then by name) and with category starts marked. */
	public static List<ContactListItem> fromFriends(ArrayList<UserEntity> friends)
	{
		List<ContactListItem> items = new ArrayList<>();
		if (friends != null)
			for (UserEntity u : friends)
				if (u != null)
					items.add(new ContactListItem(u));
		Collections.sort(items, (a, b) -> {
			// "#" is mapped to "~", which sorts after "Z", so the "#" group comes last.
			int byLetter = sortKey(a.indexLetter).compareTo(sortKey(b.indexLetter));
			// Names compare upper-cased in a fixed locale, so the order ignores case and the
			// device language.
			return byLetter != 0 ? byLetter : name(a).compareTo(name(b));
		});
		String last = null;
		for (ContactListItem item : items)
		{
			// Relies on the sort above: each letter's rows are contiguous, so only the first of
			// them gets the header.
			item.firstInCategory = !item.indexLetter.equals(last);
			last = item.indexLetter;
		}
		return items;
	}

	private static String sortKey(String letter)
	{
		return "#".equals(letter) ? "~" : letter;
	}

	private static String name(ContactListItem item)
	{
		String n = item.user.getNickNameWithRemark();
		return n == null ? "" : n.toUpperCase(Locale.ROOT);
	}

	public UserEntity getUserEntity()
	{
		return user;
	}

	public String getIndexLetter()
	{
		return indexLetter;
	}

	public String getCategoryName()
	{
		return indexLetter;
	}

	public boolean isFirstInCategory()
	{
		return firstInCategory;
	}
}
