package app.chat.base;

/**
 * 聊天辅助类，本身没有成员，全部继承自{@link ChatHelperBase}。
 */
abstract class ChatBaseHelper extends ChatHelperBase
{}
