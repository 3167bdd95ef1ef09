/*
 * Adapts an observable message list to chat bubble rows. getView picks a row layout by message
 * type and direction and caches its child views in a MessageViewHolder. It then fills time, sender
 * name, send status, voice icon, download progress, content and avatar, handing content and send
 * progress to ChatItemUtils. Click listeners are made once per inflated row and given the row's
 * current position on every bind, so a recycled row acts on the message it now shows. VoicePlayer
 * reads and writes this adapter's playingMessage, which keeps play icons and click toggling in
 * step, while subclasses supply the list, scroll-end hook, file-item updates and resending.
 */
package app.chat.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.text.SpannableString;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.util.MainIntents;

import com.selsatec.android.ArrayListObservable;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.alert.AlertDialogHelper;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.GroupAvatarLoader;
import com.selsatec.chat.logic.chat_root.model.ContactMeta;
import com.selsatec.chat.logic.chat_root.model.FileMeta;
import com.selsatec.chat.logic.chat_root.model.LocationMeta;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.logic.chat_root.model.MessageExt;
import com.selsatec.chat.logic.chat_root.model.VoipRecordMeta;
import com.selsatec.chat.logic.more.UserActivity;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.chat.im.dto.RevokedMeta;

import app.shortvideo.FileCacheUtils;
import app.chat.filesend.DownloadPaths;
import app.ui.helper.ActivityIntents;
import app.qrcode.QrCodeHelper;
import chatui.QuoteView;
import emoji.FaceSpanUtils;
import chat.FindUserTask;
import chatui.VoicePlayer;
import util.StringUtils;
import imageloader.ImageLoader;
import ui.ArrayListAdapter;
import app.chat.media.MessageMediaUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * 聊天画面消息列表数据源Adapter的基类.
 */
public abstract class BaseChatAdapter extends ArrayListAdapter {
    private static final String TAG = "g";

    /** 聊天界面气泡列表的ListView控件. */
    protected ListView listView;
    /**
     * 会话类型：值0、1时被引用的语音消息从单聊消息中查找，值2时从群聊消息中查找.
     */
    protected int chatType;
    /** 会话的id，单聊信息为聊天对方的userId，群聊信息时为群组id. */
    protected String chatId;
    /**
     * Given to every QuoteClickListener as its second flag, which is then passed on as
     * showOriginal when building an image download URL and when playing voice.
     */
    private boolean groupChat;
    /**
     * true表示聊天消息列表已经滚动到最底部，否则为false.
     */
    private boolean atBottom = true;
    /**
     * 图片消息在ListView中显示用到的异步加载器.
     */
    protected ImageLoader fileLoader = null;
    /**
     * 语音消息播放器.
     */
    private VoicePlayer voicePlayer = null;
    /**
     * 当前正在播放中的语音消息实体对象.
     */
    private Message playingMessage = null;

    /**
     * 聊天消息列表数据源（List）.
     */
    protected abstract ArrayListObservable getMessageList();

    /**
     * 当前页面的的气泡列表滚动视图（ListView）滚动到了最底部时的回调方法.
     */
    protected abstract void onListScrolledToEnd();
    /**
     * 由{@link #createItemObserver(int)}创建的观察者被通知时调用.
     */
    protected abstract void updateFileItem(int msgType, boolean success, String from, String to);
    /** 开始重新发送聊天消息. */
    protected abstract void resendMessage(Message msgEntity);

    /**
     * 观察者被通知时的处理.
     */
    private void notifyItemUpdate(int msgType, Observable o, Object arg) {
        // The observer argument must be an Object[] whose first two elements are Strings, passed
        // on as from and to; any other shape throws here. Success is always reported as true on
        // this path.
        Object[] obj = (Object[]) arg;
        this.updateFileItem(msgType, true, (String) obj[0], (String) obj[1]);
    }

    /**
     * Each call returns a new observer bound to msgType; getView asks for one on every bind of an
     * outgoing type 1 or 2 row and hands it to ChatItemUtils.bindSendStatus.
     */
    protected Observer createItemObserver(int msgType) {
        return (o, arg) -> notifyItemUpdate(msgType, o, arg);
    }

    /**
     * 本构造函数会初始化语音消息播放器、列表方法监听器等.
     *
     * @param context Activity上下文
     * @param listView 聊天界面气泡列表的ListView控件
     * @param chatType 会话类型
     * @param chatId 会话的目标标识：单聊时表示为聊天对方的USER_UID，群聊时则表示为群组ID
     */
    public BaseChatAdapter(Activity context, ListView listView, int chatType, String chatId, boolean groupChat) {
        // The layout id passed up is -1; this class inflates every row itself through
        // ChatItemUtils in getView.
        super(context, -1);

        this.listView = listView;
        this.chatType = chatType;
        this.chatId = chatId;
        this.groupChat = groupChat;

        // 初始化图片异步加载器
        fileLoader = new ImageLoader(MessageMediaUtils.getImageDirectorySlash());
        // 初始化语音消息播放器（目前主要用在聊天界面列表中点击语音消息时的播放处理）
        voicePlayer = new VoicePlayer(context, BaseChatAdapter.this) {
            @Override
            protected Message getCurrentMessage() {
                return getPlayingMessage(BaseChatAdapter.this);
            }

            @Override
            protected void setCurrentMessage(Message message) {
                setPlayingMessage(BaseChatAdapter.this, message);

            }
        };

        /** 监听列表已经滚动到底部的情况. */
        if (listView != null) {
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // The last row is visible when the first visible index plus the visible count
                    // reaches the total, e.g. 12 + 8 == 20; an empty list gives 0 + 0 == 0 and
                    // also counts as at bottom. onListScrolledToEnd runs on every such callback,
                    // so it can fire many times while the list rests at the end.
                    if (firstVisibleItem + visibleItemCount == totalItemCount) {
                        // 列表滚动到底部
                        setScrollAtBottom(true);
                        onListScrolledToEnd();
                    } else {
                        setScrollAtBottom(false);
                    }
                }
            });
        }
    }

    /**
     * 当前正在播放中的语音消息实体对象设置.
     * <p>
     * 注：主要是供子类使用，目前用在聊天界面列表中点击语音消息时的播放处理.
     *
     * @param playingMessage 当前正在播放中的语音消息实体对象
     */
    static void setPlayingMessage(BaseChatAdapter adapter, Message playingMessage) {
        adapter.playingMessage = playingMessage;
    }

    /**
     * Lets code outside the scroll listener set the same at-bottom flag that isScrollAtBottom
     * reports.
     */
    static void applyScrollState(BaseChatAdapter adapter, boolean isScrollAtBottom) {
        adapter.setScrollAtBottom(isScrollAtBottom);
    }

    /**
     * 当前正在播放中的语音消息实体对象获取.
     * <p>
     * 注：主要是供子类使用，目前用在聊天界面列表中点击语音消息时的播放处理.
     *
     * @return 当前正在播放中的语音消息实体对象
     */
    static Message getPlayingMessage(BaseChatAdapter adapter) {
        return adapter.playingMessage;
    }

    static VoicePlayer getVoicePlayer(BaseChatAdapter adapter) {
        return adapter.voicePlayer;
    }

    static String getLogTag() {
        return TAG;
    }

    /**
     * 停止语音消息的播放.
     */
    public void stopPlayback() {
        this.voicePlayer.stopCurrent();
    }

    public boolean isScrollAtBottom() {
        return atBottom;
    }

    private void setScrollAtBottom(boolean atBottom) {
        this.atBottom = atBottom;
    }

    /**
     * 刷新界面列表.
     */
    public void refreshList() {
        super.notifyDataSetChanged();
    }

    /**
     * 把聊天列表的项目ListView界面表滚动同步到最后一项（即滚动到最底部）.
     */
    public void scrollToBottom() {
        // ListView item的id是从0计数的，所以，count - 1是最后一项的id哦！
        listView.setSelection(listView.getCount() - 1);
    }


    protected boolean shouldShowSenderName() {
        return false;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    // 列表数据源
    @Override
    public ArrayList getListData() {
        // Returns the subclass's own backing list, the same list getItemViewType and getView read
        // through getMessageList, so positions line up.
        return getMessageList().getDataList();
    }

    public ArrayList getItems() {
        return getListData();
    }

    /**
     * Valid positions run from 0 through getCount() - 1; with an empty list no position passes.
     */
    public boolean isValidPosition(int position) {
        return position >= 0 && position < getCount();
    }

    protected void bindDownloadProgress(Message message, ProgressBar downloadProgress) {
        // Only incoming type 2 rows show download progress; outgoing rows and other types leave
        // the bar untouched.
        if (message.isOutgoing() || message.getMsgType() != 2) {
            return;
        }

        int status = message.getDownloadStatus().getStatus();
        // Statuses 0, 2 and 3 hide the bar and 1 shows it with the current progress; any other
        // status leaves the visibility from the row's previous bind.
        if (status == 0 || status == 2 || status == 3) {
            downloadProgress.setVisibility(View.GONE);
        } else if (status == 1) {
            downloadProgress.setVisibility(View.VISIBLE);
            downloadProgress.setProgress(message.getDownloadStatus().getProgress());
        }
    }

    protected void bindAvatar(Message msgEntity, ImageView avatarView) {
        if (avatarView == null) {
            return;
        }

        // Clearing any pending Glide request on this recycled view and setting the default picture
        // first keeps an earlier row's avatar from showing while the new one loads.
        com.bumptech.glide.Glide.with(this.context).clear(avatarView);
        avatarView.setImageResource(R.drawable.default_avatar_for_chattingui_40_3x);

        UserEntity friendEntity = null;
        String uid = msgEntity.getSenderId();
        String avatarFileName = null;
        // Stays true for the local user; for an incoming sender it records whether the friends
        // list knows them, and its negation is passed to the loader.
        boolean friend = true;

        if (msgEntity.isOutgoing()) {
            friendEntity = MyApplication.getInstance().getHelper().getLocalUserInfo();
            avatarFileName = friendEntity == null ? null
                    : friendEntity.getUserAvatarFileName();
        } else {
            friendEntity = MyApplication.getInstance().getHelper().getFriendsListProvider().getFriend(uid);
            friend = friendEntity != null;

            // For a sender who is not a friend, the avatar file name comes from the alarm cache
            // lookup with 8 and the sender id instead of from a user entity.
            if (friendEntity == null) {
                avatarFileName = MyApplication.getInstance()
                        .getHelper().getAlarmCache().getAlarmTitle(8, uid);
            } else {
                avatarFileName = friendEntity.getUserAvatarFileName();
            }
        }

        GroupAvatarLoader.loadUserAvatar(getContext(), uid,
                avatarFileName, avatarView, 20,
                R.drawable.default_avatar_for_chattingui_40_3x,
                !friend, false);
    }

    /**
     * Only type 2 rows change this icon: a message the player reports as playing gets the right-
     * or left-facing animated drawable, started at once; any other gets the still icon for its
     * side.
     */
    protected void bindVoiceAnimation(Message message, ImageView iconView) {
        boolean outgoing = message.isOutgoing();
        if (message.getMsgType() != 2) {
            return;
        }

        if (voicePlayer.isPlaying(message)) {
            int voicePlayingAnimId = outgoing ? R.drawable.chatting_voice_playing_anim_r
                    : R.drawable.chatting_voice_playing_anim_l;

            if (voicePlayingAnimId != 0) {
                iconView.setImageResource(voicePlayingAnimId);
                ((AnimationDrawable) iconView.getDrawable()).start();
            }
        } else {
            int voiceIconId = outgoing ? R.drawable.chatting_voice_normal_r
                    : R.drawable.chatting_voice_normal_l;
            iconView.setImageResource(voiceIconId);
        }
    }

    protected void bindSendStatus(Message msgEntity, ImageView failedIcon) {
        if (msgEntity.isOutgoing()) {
            int sendStatus = msgEntity.getSendStatus();
            // Status 2 shows the error icon, 1 hides the view, and any other value shows the
            // loading drawable; incoming rows are not touched.
            if (sendStatus == 2) {
                failedIcon.setImageResource(R.drawable.chatting_list_view_item_msg_send_error);
                failedIcon.setVisibility(View.VISIBLE);
            } else if (sendStatus == 1) {
                failedIcon.setImageDrawable(null);
                failedIcon.setVisibility(View.GONE);
            } else {
                failedIcon.setImageResource(R.drawable.common_loading_small1);
                failedIcon.setVisibility(View.VISIBLE);
            }

            // Starts the drawable just set if it is an AnimationDrawable, so an animated loading
            // resource plays; after status 1 the drawable is null and nothing starts.
            if (failedIcon.getDrawable() != null && failedIcon.getDrawable() instanceof AnimationDrawable) {
                ((AnimationDrawable) failedIcon.getDrawable()).start();
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // MessageViewTypeManager gives incoming and outgoing rows of the same message type
        // different indexes, so a recycled convertView always matches the layout getView would
        // inflate.
        Message message = (Message) getMessageList().get(position);
        return MessageViewTypeManager.getInstance()
                .getItemViewTypeIndex(message.getMsgType(), message.isOutgoing());
    }

    /**
     * 发送项和接收项各占一套itemViewType.
     */
    @Override
    public int getViewTypeCount() {
        // Must equal the count of indexes getItemViewTypeIndex can return, one set for incoming
        // and one for outgoing rows.
        return MessageViewTypeManager.getInstance().getViewTypeTotal();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Message entity = (Message) getMessageList().get(position);
        int msgType = entity.getMsgType();
        boolean outgoing = entity.isOutgoing();

        MessageViewHolder holder = null;
        View result = null;
        if (convertView == null) {
            // A new row is inflated only when the list has no view of this type to recycle;
            // ChatItemUtils picks the layout from the message type and direction.
            result = ChatItemUtils.inflateItemLayout(layoutInflater, msgType, outgoing);
            if (result == null) {
                // 没有对应布局的消息类型不显示
                return null;
            }

            // Types 90 and 91 rows hold only a time and a text view and get no click listeners, so
            // their binding branches below touch no other holder field.
            if (msgType == 90) {
                holder = new MessageViewHolder();
                holder.sendTimeText = (TextView) result.findViewById(R.id.mv_sendtime2020);
                holder.contentText = (TextView) result.findViewById(R.id.mv_chatcontent);
            } else if (msgType == 91) {
                holder = new MessageViewHolder();
                holder.sendTimeText = (TextView) result.findViewById(R.id.mv_sendtime2020);
                holder.contentText = (TextView) result.findViewById(R.id.mv_chatcontent);
            } else {
                // Every other type gets the full holder; views absent from a layout come back
                // null, which is why the quote layout and the failed icon are checked before
                // listeners are attached.
                holder = new MessageViewHolder();
                holder.msgType = msgType;

                holder.sendTimeText = (TextView) result.findViewById(R.id.mv_sendtime2020);
                holder.contentLayout = (ViewGroup) result.findViewById(R.id.mv_chatcontent_main_layout);
                holder.contentText = (TextView) result.findViewById(R.id.mv_chatcontent);
                holder.contentIcon = (ImageView) result.findViewById(R.id.mv_chatcontent_icon);
                holder.contentDesc = (TextView) result.findViewById(R.id.mv_chatcontent_desc);
                holder.sendFailedIcon = (ImageView) result.findViewById(R.id.mv_chat_send_faild);
                holder.userAvatar = (ImageView) result.findViewById(R.id.mv_userhead);
                holder.userNameText = (TextView) result.findViewById(R.id.mv_username);

                holder.quoteLayout = result.findViewById(R.id.chatting_list_item_quote_ll);
                holder.quoteTypeIcon = (ImageView) result.findViewById(R.id.mv_chatcontent_type_icon_forQuote);
                holder.quoteIconLayout = result.findViewById(R.id.mv_chatcontent_icon_layout_forQuote);

                holder.sendStatusLayout = result.findViewById(R.id.ev_sendstatus_sencondary_ll);
                holder.sendStatusHint = (TextView) result.findViewById(R.id.ev_sendstatus_sencondary_viewHint);

                holder.giftEffectView = (ImageView) result.findViewById(R.id.ev_chatcontent_gift_rotate_efectView);
                holder.contactTypeText = (TextView) result.findViewById(R.id.ev_chatcontent_type_forContact);
                holder.downloadProgress = (ProgressBar) result.findViewById(R.id.ev_chatcontent_Progress);
                // These aliases point at the same views as the fields above, so a write through
                // either name changes one view.
                holder.contentImage = holder.contentIcon;
                holder.extraText = holder.contentDesc;
                holder.typeText = holder.contactTypeText;
                holder.quoteThumbLayout = holder.quoteIconLayout;
                holder.quotePlayIcon = holder.quoteTypeIcon;
                holder.sendProgressLayout = result.findViewById(R.id.ev_send_progress_ll);
                holder.sendProgressBar = (ProgressBar) result.findViewById(R.id.ev_send_progress_bar);
                holder.sendProgressText = (TextView) result.findViewById(R.id.ev_send_progress_text);

                // One listener per inflated row; getView updates its position on every bind
                // instead of making a new listener.
                QuoteClickListener contentListener = new QuoteClickListener(false, groupChat);
                holder.contentLayout.setOnClickListener(contentListener);
                holder.contentClickListener = contentListener;

                // 引用消息的点击事件
                if (holder.quoteLayout != null) {
                    QuoteClickListener quoteListener = new QuoteClickListener(true, groupChat);
                    holder.quoteLayout.setOnClickListener(quoteListener);
                    holder.quoteClickListener = quoteListener;
                }

                AvatarClickListener avatarListener = new AvatarClickListener();
                // The avatar view is expected in every full-holder layout, since its listener is
                // attached without a null check.
                holder.userAvatar.setOnClickListener(avatarListener);
                holder.avatarClickListener = avatarListener;

                // set a onclick listener to process the retry sending logic
                if (holder.sendFailedIcon != null) {
                    ResendClickListener resendListener = new ResendClickListener();
                    holder.sendFailedIcon.setOnClickListener(resendListener);
                    holder.resendClickListener = resendListener;
                }
            }

            // Storing the holder on the row lets a recycled convertView skip every findViewById
            // call.
            result.setTag(holder);
        } else {
            result = convertView;
            // Because view types separate message type and direction, the holder read back here
            // matches the branch used below.
            holder = (MessageViewHolder) convertView.getTag();
        }

        if (msgType == 90) {
            holder.sendTimeText.setText(entity.getDateHuman());
            holder.sendTimeText.setVisibility(entity.isShowTopTime() ? View.VISIBLE : View.GONE);
            holder.contentText.setText(entity.getText());
        } else if (msgType == 91) {
            holder.sendTimeText.setText(entity.getDateHuman());
            holder.sendTimeText.setVisibility(entity.isShowTopTime() ? View.VISIBLE : View.GONE);
            // A revoked message's text is parsed as JSON into RevokedMeta and shown as a preview
            // line rather than as raw text.
            holder.contentText.setText(MessageExt.getMessageContentPreviewForRevoked(context, RevokedMeta.fromJSON(entity.getText())));
        } else {
            ((QuoteClickListener) holder.contentClickListener).setPosition(position);
            // 引用消息的点击事件
            if (holder.quoteLayout != null) {
                ((QuoteClickListener) holder.quoteClickListener).setPosition(position);
            }

            ((AvatarClickListener) holder.avatarClickListener).setPosition(position);

            // set a onclick listener to process the retry sending logic
            if (holder.sendFailedIcon != null) {
                ((ResendClickListener) holder.resendClickListener).setPosition(position);
            }

            // time row
            holder.sendTimeText.setText(entity.getDateHuman());
            // Visibility is set on every bind because a recycled row may still carry the previous
            // message's state.
            holder.sendTimeText.setVisibility(entity.isShowTopTime() ? View.VISIBLE : View.GONE);

            // The name shows only for incoming messages with a non-empty display name, and only
            // when a subclass returns true from shouldShowSenderName, which is false here;
            // otherwise it is hidden so a recycled row drops an old name.
            if (!entity.isOutgoing() && shouldShowSenderName() && !StringUtils.isEmpty(entity.getSenderDisplayName(), true)) {
                holder.userNameText.setVisibility(View.VISIBLE);
                holder.userNameText.setText(entity.getSenderDisplayName());
            } else {
                holder.userNameText.setVisibility(View.GONE);
            }

            bindSendStatus(entity, holder.sendFailedIcon);
            bindVoiceAnimation(entity, holder.contentIcon);
            bindDownloadProgress(entity, holder.downloadProgress);
            // Content binding gets the whole holder plus the chat type and the local user id, and
            // uses the shared image loader for image rows.
            ChatItemUtils.bindMessageContent(this.context, this, holder, this.chatType, QuoteView.myUid(),
                    entity.getText(), entity.getMsgType(), this.fileLoader,
                    entity.isOutgoing(), entity);

            // Outgoing type 1 and 2 rows get a fresh observer on each bind; when notified it calls
            // updateFileItem with that type and success true.
            if (outgoing && (entity.getMsgType() == 1 || entity.getMsgType() == 2)) {
                ChatItemUtils.bindSendStatus(this.context, entity, holder.sendStatusLayout,
                        holder.sendStatusHint, createItemObserver(entity.getMsgType()), entity.getMsgType());
            }

            // Outgoing type 5 rows get send progress and type 6 rows get send percent, both filled
            // by ChatItemUtils.
            if (outgoing && entity.getMsgType() == 5) {
                ChatItemUtils.updateSendProgress(entity, holder);
            }
            if (outgoing && entity.getMsgType() == 6) {
                ChatItemUtils.updateSendPercent(entity, holder);
            }
            bindAvatar(entity, holder.userAvatar);

            // Incoming type 3 rows start the gift effect, which needs the effect view's background
            // to be an AnimationDrawable.
            if (!outgoing && entity.getMsgType() == 3) {
                //  礼物效果
                AnimationDrawable drawable = (AnimationDrawable) holder.giftEffectView.getBackground();
                drawable.start();
            }

            // WidgetUtils plays a one-time highlight on the row for messages flagged for it.
            if (entity.isHighlightOnce()) {
                WidgetUtils.playHighlight(entity, result);
            }
        }

        return result;
    }

    /**
     * Created once per full row and re-pointed by getView on each bind. Only outgoing messages
     * open the confirm dialog, and its OK button calls the subclass's resendMessage with the
     * entity read at click time.
     */
    private class ResendClickListener implements View.OnClickListener {
        private int position = 0;

        public void setPosition(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View view) {
            final Message entity = (Message) getItem(position);
            if (entity != null) {
                if (entity.isOutgoing()) {
                    new AlertDialogHelper.AlertDialogBuilder(context)
                            .setTitle(context.getResources().getString(R.string.chat_resend_prompt_title))
                            .setMessage(context.getResources().getString(R.string.chat_resend_prompt_msg))
                            .setPositiveButton(context.getResources().getString(R.string.general_ok), (dialog, which) -> {// 重发
                                resendMessage(entity);
                            })
                            .setNegativeButton(context.getResources().getString(R.string.general_cancel), null)
                            .show();
                }
            } else {
                Log.w(getLogTag(),"entity是null，消息重发不能继续哦。");
            }
        }
    }

    /**
     * With isQuote false it acts on the message's own type and content; with true, on the quoted
     * type, content and fingerprint stored on the same message. showOriginal is passed on to image
     * URLs and voice playback.
     */
    private class QuoteClickListener implements View.OnClickListener {
        private int position = 0;
        private boolean isQuote;
        private boolean showOriginal;

        public QuoteClickListener(boolean isQuote, boolean showOriginal) {
            this.isQuote = isQuote;
            this.showOriginal = showOriginal;
        }

        public void setPosition(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View view) {
            final Message entity = (Message) getItem(position);

            // A quote whose status is 1 only shows an alert, and nothing opens.
            if (isQuote && entity.getQuote_status() == 1) {
                WidgetUtils.showAlert(context, context.getResources().getString(R.string.general_prompt), "原消息已被撤回，无法查看！");
                return;
            }

            // Types 1, 2, 5, 6, 7, 8 and 9 each have a handler; any other type falls to the
            // default branch, which acts only on quoted type 0 text.
            int messageType = isQuote ? entity.getQuote_type() : entity.getMsgType();
            switch (messageType) {
                // 图片消息处理
                case 1: {
                    // 图片消息的内容实际上是服务器上文件名
                    String fileNameOnServer = isQuote ? entity.getQuote_content() : entity.getText();

                    if (fileNameOnServer == null) {
                        return;
                    }

                    // 构建出本地缓存文件路径
                    String imageDirectory = MessageMediaUtils.getImageDirectorySlash();
                    // The image content is a file name joined onto the image directory, so a name
                    // that resolves outside that directory is rejected before any file is opened.
                    File localFile = new File(imageDirectory + fileNameOnServer);
                    if (!isInsideDirectory(new File(imageDirectory), localFile)) {
                        Log.w(getLogTag(), "图片文件名无效：" + fileNameOnServer);
                        return;
                    }
                    // A cached copy opens in the image viewer; otherwise the download screen
                    // fetches it from a URL built with showOriginal and saves it into the image
                    // directory.
                    if (localFile.exists()) {
                        // 如果本地已经存在该文件，则直接显示文件
                        Intent intent = MainIntents.createImageViewIntent(context, localFile.getAbsolutePath());
                        context.startActivity(intent);
                    } else {
                        // 本地文件不存在，则进入文件服务器下载并显示
                        context.startActivity(MainIntents.createImageDownloadIntent(context,
                                MessageMediaUtils.getImageDownloadUrl(context, fileNameOnServer, showOriginal),
                                MessageMediaUtils.getImageDirectory()));
                    }
                    break;
                }
                // 语音消息处理
                case 2: {
                    // Unquoted clicks play the row's own message; quoted ones look up the original
                    // by the stored fingerprint, in the single-chat store for chat types 0 and 1
                    // or the group store for 2.
                    Message 播放对象 = isQuote ? null : entity;

                    if (isQuote) {
                        switch (chatType) {
                            case 0:
                            case 1: {
                                播放对象 = MyApplication.getInstance().getHelper().getMessagesProvider().findMessage(chatId, entity.getQuote_fp());
                                break;
                            }
                            case 2: {
                                播放对象 = MyApplication.getInstance().getHelper().getGroupMessagesProvider().findMessageByParentFingerprint(chatId, entity.getQuote_fp());
                                break;
                            }
                        }

                        // Any other chat type, or an original that is no longer stored, leaves the
                        // target null and ends with an alert.
                        if (播放对象 == null) {
                            WidgetUtils.showAlert(context, context.getResources().getString(R.string.general_prompt), "原语音消息内容已不存在（可能被删除），无法查看！");
                            return;
                        }
                    }

                    // Clicking the message already playing stops it; otherwise the player state is
                    // updated before play, and a failed play triggers refresh(true).
                    if (getVoicePlayer(BaseChatAdapter.this).isPlaying(播放对象)) {
                        getVoicePlayer(BaseChatAdapter.this).stopCurrent();
                    } else {
                        getVoicePlayer(BaseChatAdapter.this).updateState(播放对象, true);

                        boolean playSuc = getVoicePlayer(BaseChatAdapter.this).play(播放对象, showOriginal);
                        if (!playSuc) {
                            getVoicePlayer(BaseChatAdapter.this).refresh(true);
                        }
                    }
                    break;
                }
                // 文件消息处理
                case 5: {
                    FileMeta fileEntity = (FileMeta) (isQuote ? entity.getQuoteContentObject() : entity.getTextObject());
                    if (fileEntity == null) {
                        return;
                    }

                    try {
                        String fileName = fileEntity.getFileName();
                        String fileMd5 = fileEntity.getFileMd5();
                        long fileLength = fileEntity.getFileLength();
                        String filePath = fileEntity.getFilePath();
                        // With no stored path, the file is looked for under the download directory
                        // by its name.
                        if (StringUtils.isEmpty(filePath, true))
                            filePath = DownloadPaths.getFileDirectorySlash() + fileEntity.getFileName();
                        File fileDirectory = new File(DownloadPaths.getFileDirectorySlash());
                        // Incoming files must resolve inside the download directory both by their
                        // stored path and by directory plus name; outgoing files skip this check.
                        if (!entity.isOutgoing() && (!isInsideDirectory(fileDirectory, new File(filePath))
                                || !isInsideDirectory(fileDirectory, new File(DownloadPaths.getFileDirectorySlash() + fileName)))) {
                            Log.w(getLogTag(), "文件路径无效：" + filePath);
                            return;
                        }

                        Log.w(getLogTag(),"getQuote_content=" + entity.getQuote_content() + ", filePath=" + filePath);

                        // The viewer gets the file's parent folder, not its full path; a path with
                        // no parent throws here, and the catch below only logs it.
                        String localParentFolder = new File(filePath).getParentFile().getAbsolutePath();

                        Intent fileIntent = ActivityIntents.createFileViewIntent(context, fileName, localParentFolder, fileMd5, fileLength, true);
                        context.startActivity(fileIntent);
                    } catch (Exception e) {
                        Log.w(getLogTag(),e);
                    }
                    break;
                }
                // 短视频消息处理
                case 6: {
                    FileMeta fileEntity = (FileMeta) (isQuote ? entity.getQuoteContentObject() : entity.getTextObject());
                    if (fileEntity == null) {
                        return;
                    }

                    try {
                        String fileName = fileEntity.getFileName();
                        String fileMd5 = fileEntity.getFileMd5();
                        long fileLength = fileEntity.getFileLength();
                        String filePath = fileEntity.getFilePath();
                        if (StringUtils.isEmpty(filePath, true))
                            filePath = FileCacheUtils.getShortVideoDirectorySlash() + fileEntity.getFileName();
                        File videoDirectory = new File(FileCacheUtils.getShortVideoDirectorySlash());
                        if (!entity.isOutgoing() && (!isInsideDirectory(videoDirectory, new File(filePath))
                                || !isInsideDirectory(videoDirectory, new File(FileCacheUtils.getShortVideoDirectorySlash() + fileName)))) {
                            Log.w(getLogTag(), "视频文件路径无效：" + filePath);
                            return;
                        }

                        File f = new File(filePath);
                        String localParentFolder = f.getParentFile().getAbsolutePath();

                        // 视频文件存在且大小正常，直接播放
                        if (f.exists() && f.length() == fileLength) {
                            Log.d(getLogTag(),"点击的视频文件：" + fileName + "已经存在，直接播放之！");

                            context.startActivity(MainIntents.createVideoPlayIntent(context, filePath));
                        } else {
                            Log.d(getLogTag(),"点击的视频文件：" + fileName + "不存在或不完整，播放前可能需要下载哦。。。");

                            // The download URL is built from the file name and MD5, and the file
                            // is saved into the parent folder of the expected path.
                            String cacheStoragePath = FileCacheUtils.getShortVideoDownloadUrl(context, fileName, fileMd5);
                            Intent fileIntent = MainIntents.createVideoDownloadIntent(context, cacheStoragePath, localParentFolder);
                            context.startActivity(fileIntent);
                        }

                    } catch (Exception e) {
                        Log.w(getLogTag(),e);
                    }
                    break;
                }
                case 7:
                    ContactMeta contactMeta = (ContactMeta) (isQuote ? entity.getQuoteContentObject() : entity.getTextObject());
                    // Contact type 0 opens that user's profile; any other type builds a join key
                    // from the contact uid and the sender id and opens the join-group screen with
                    // 1.
                    if (contactMeta == null) {
                        return;
                    }

                    // 个人
                    if (contactMeta.getType() == 0) {
                        FindUserTask.openUserDetail((Activity) context,contactMeta.getUid(), null);
                    } else {// 群
                        String joinKey = QrCodeHelper.joinKey(contactMeta.getUid(), entity.getSenderId());
                        context.startActivity(ActivityIntents.createJoinGroupIntent(context,joinKey, 1));
                    }

                    break;
                // Location rows open a view of the parsed location; a null parse does nothing.
                case 8:
                    LocationMeta location = (LocationMeta) (isQuote ? entity.getQuoteContentObject() : entity.getTextObject());
                    if (location == null) {
                        return;
                    }

                    context.startActivity(ActivityIntents.createLocationViewIntent(context, location));
                    break;
                // VoIP records go to onVoipRecordClick, which in this class only logs.
                case 9:
                    VoipRecordMeta voipRecordMeta = (VoipRecordMeta) (isQuote ? entity.getQuoteContentObject() : entity.getTextObject());
                    if (voipRecordMeta != null) {
                        onVoipRecordClick(voipRecordMeta);
                    }
                    break;
                // Acts only on a quoted type 0 message with content, showing it with emoji spans
                // in an alert; unquoted text and other types do nothing.
                default:
                    // 文字类消息处理
                    if (isQuote && messageType == 0 && !StringUtils.isEmpty(entity.getQuote_content())) {
                        SpannableString content = FaceSpanUtils.buildSpannableText(context, entity.getQuote_content(), 50, 50, 0);
                        WidgetUtils.showAlert(context, "被引用的消息内容", content);
                    }
                    break;
            }
        }
    }

    /**
     * Outgoing rows open the local user's own screen and incoming rows open the sender's profile;
     * the position is re-set on each bind like the other row listeners.
     */
    private class AvatarClickListener implements View.OnClickListener {
        private int position = 0;

        public void setPosition(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View view) {
            final Message entity = (Message) getItem(position);
            if (entity.isOutgoing()) {
                context.startActivity(new Intent(context, UserActivity.class));
            } else {
                FindUserTask.openUserDetail((Activity) context,entity.getSenderId(), null);
            }
        }
    }

    /**
     * Both paths are made canonical, resolving .. and symbolic links, then the file path must
     * start with the base path plus a separator. E.g. base /data/img with /data/img/../x.png gives
     * /data/x.png, which lacks the /data/img/ prefix, so false; a sibling /data/img2/a.png also
     * fails thanks to the separator. An IOException counts as outside.
     */
    private static boolean isInsideDirectory(File baseDir, File file) {
        try {
            String basePath = baseDir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return filePath.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Subclasses override this to handle VoIP record clicks; the default only logs a warning.
     */
    protected void onVoipRecordClick(VoipRecordMeta meta) {
        Log.w(TAG,"请子类实现本方法，默人什么也不做！");
    }
}
