package app.chat.base;

/** Base of ChatBaseHelper; it has no members (the app uses neither). */
abstract class ChatHelperBase
{
}
