package listitem;

/**
 * The data of a footer row of the contacts list (the friend count).
 */
public class FooterItem
{
}
