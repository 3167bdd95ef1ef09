package app.chat.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 聊天消息列表项目中要显示的各信息视图的临时对象.
 * <p>
 * 作为气泡列表的行视图布局文件各种控件的临时容器，以避免调用findViewById多次。
 */
public class MessageViewHolder {
    /** 聊天消息类型. */
    public int msgType = 0;
    /** 发送时间文本视图. */
    public TextView sendTimeText;
    /** 消息内容气泡布局视图. */
    public ViewGroup contentLayout;
    /** 文字消息的显示文本视图 */
    public TextView contentText;
    /** 消息内容的图标视图. */
    public ImageView contentIcon;
    /** 消息内容的描述文本视图. */
    public TextView contentDesc;
    /**
     * 消息的发送状态视图（发送失败图标或发送中动画）.
     * 布局中可能没有此视图，使用前要判空。 */
    public ImageView sendFailedIcon = null;
    /** 发送者的头像视图 */
    public ImageView userAvatar = null;
    /** 发送者的显示名称视图 */
    public TextView userNameText = null;
    /** 内容气泡布局对应的onclick事件监听器 */
    public View.OnClickListener contentClickListener = null;
    /** 引用消息布局对应的onclick事件监听器 */
    public View.OnClickListener quoteClickListener = null;
    /** 头像的点击事件监听器 */
    public View.OnClickListener avatarClickListener = null;
    /** 消息重发按钮的onclick事件监听器 */
    public View.OnClickListener resendClickListener = null;
    /**
     * Quote views are null in layouts without a quote block. getView checks quoteLayout before
     * attaching its listener.
     */
    public View quoteLayout = null;
    public ImageView quoteTypeIcon = null;
    public View quoteIconLayout = null;
    /** 消息的发送状态布局视图. */
    public View sendStatusLayout = null;
    /**
     * Hint text inside sendStatusLayout. Both are passed to ChatItemUtils.bindSendStatus for
     * outgoing type 1 and 2 rows.
     */
    public TextView sendStatusHint = null;
    /** 礼物消息：特效动画 */
    public ImageView giftEffectView;
    /** 名片文本*/
    public TextView contactTypeText;
    /** 下载进度条*/
    public ProgressBar downloadProgress = null;
    /** Names ChatItemUtils uses for the views above: contentImage = contentIcon, extraText = contentDesc,
     * typeText = contactTypeText, quoteThumbLayout = quoteIconLayout, quotePlayIcon = quoteTypeIcon. */
    public ImageView contentImage, quotePlayIcon;
    public TextView extraText, typeText;
    public View quoteThumbLayout;
    /** Upload progress of an outgoing file or short video (only in those rows). */
    public View sendProgressLayout = null;
    public ProgressBar sendProgressBar = null;
    public TextView sendProgressText = null;
}
