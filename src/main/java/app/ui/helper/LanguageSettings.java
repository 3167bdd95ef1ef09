/*
 * Holds one in-memory switch for Chinese pages, on by default; each new process starts with it on.
 */
package app.ui.helper;

/**
 * 应用支持的界面语言：设备语言为中文时是否用中文的页面（网页条款、问答等）。
 */
public abstract class LanguageSettings
{
	private static boolean chineseEnabled = true;

	public static boolean isChineseEnabled()
	{
		return chineseEnabled;
	}

	public static void setChineseEnabled(boolean enabled)
	{
		chineseEnabled = enabled;
	}
}
