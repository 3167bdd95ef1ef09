package app.chat.notify;

import android.content.Context;

import app.chat.handler.ChatCodeProvider;

/**
 * Text conversions are pass-through and return their input unchanged, null included.
 */
public abstract class ChatCodeUtils {
    public static String toSafeText(String str) {
        return str;
    }

    public static String toDisplayText(String str) {
        return str;
    }

    public static String toRawText(String safeText) {
        return safeText;
    }

    public static String toPlainText(String safeText) {
        return safeText;
    }

    // isPlainText and state are ignored; the provider is always queried with fixed values
    public static int queryAudioCode(Context context, String text, String result, boolean isPlainText, int state) {
        return ChatCodeProvider.queryCode(context, text, result, true, 31);
    }

    /**
     * The call request (queryAudioCode), its cancel and its abort differ only in the fixed code
     * 31, 32 or 34 that is passed to the provider.
     */
    public static int sendCancelRequest(Context context, String text, String result) {
        return ChatCodeProvider.queryCode(context, text, result, true, 32);
    }

    /**
     * isPlainText and state are ignored here as well, and the provider always receives true and
     * 34.
     */
    public static int sendAbortRequest(Context context, String text, String result, boolean isPlainText, int state) {
        return ChatCodeProvider.queryCode(context, text, result, true, 34);
    }
}
