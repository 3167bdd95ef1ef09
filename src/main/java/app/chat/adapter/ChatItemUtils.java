/*
 * Binds chat message rows for a list adapter. It picks a left or right row layout for a numeric
 * content type, then fills that row's views from the message content and renders any quoted
 * message as a preview. The send-state helpers map a message's secondary send status (0 to 4) onto
 * progress bars, percent text and hint labels. When that status is 1, binding also starts the
 * image or voice upload, and the upload's callbacks move the status forward. Images load through
 * an ImageLoader that can hand back a bitmap at once or deliver it later through a callback; the
 * callback path calls notifyDataSetChanged so the list re-binds.
 */
package app.chat.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.SpannableString;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.GroupAvatarLoader;
import com.selsatec.chat.logic.chat_friend.gift.GiftDataManager;
import com.selsatec.chat.logic.chat_friend.gift.model.Gift;
import com.selsatec.chat.logic.chat_friend.gift.model.GiftsMeta;
import com.selsatec.chat.logic.chat_root.model.ContactMeta;
import com.selsatec.chat.logic.chat_root.model.FileMeta;
import com.selsatec.chat.logic.chat_root.model.LocationMeta;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.logic.chat_root.model.MessageExt;
import com.selsatec.chat.logic.chat_root.model.VoipRecordMeta;
import com.selvanor.chat.http.logic.dto.TimeToolKit;
import com.selvanor.chat.im.dto.QuoteMeta;

import imageloader.ImageLoader;
import imagedisplay.ImageDisplayUtils;
import app.chat.filesend.FileSendHelper;
import app.chat.media.MessageMediaUtils;
import app.shortvideo.FileCacheUtils;
import util.StringUtils;
import app.voice.VoiceFiles;
import chatui.QuoteView;
import emoji.FaceSpanUtils;
import location.LocationHelper;

import java.text.MessageFormat;
import java.util.Observable;
import java.util.Observer;

/**
 * Holds only static members and is abstract, so it is used as a helper namespace. Its
 * package-private methods are called by the adapter while binding each row.
 */
public abstract class ChatItemUtils
{
	private final static String TAG = "k";

	/**
	 * Lets other classes in the package log under the same tag.
	 */
	static String getTag()
	{
		return TAG;
	}

	/**
	 * Unlike setImageResource, this decodes the resource into a bitmap and shows it with the
	 * shared rounded style. If decoding yields null, the view keeps its current image.
	 */
	static void showResourceImage(Context ctx, int defaultImageId, ImageView imageView)
	{
		setDrawableFromResource(ctx, defaultImageId, imageView);
	}

	/**
	 * Displays the bitmap with the fixed rounded-corner style from showRoundedBitmap.
	 */
	static void showBitmap(final Context ctx, Bitmap bm, ImageView iView)
	{
		showRoundedBitmap(ctx, bm, iView);
	}

	/**
	 * 载入一行消息的对应的布局（各消息类型的左右布局，以及系统消息和撤回消息的布局）。
	 */
	static View inflateItemLayout(LayoutInflater inflater, int chatMessageContentType,
	                              boolean flagRightIcon) {
		// Stays null for any type code without a case, or when inflation throws, so callers must
		// cope with a null view.
		View ret = null;

		try
		{
			switch (chatMessageContentType)
			{
				// 文字
				case 0:
				{
					// Passing null as the root returns the inflated view without attaching it to a
					// parent. The adapter does the attaching itself.
					ret = inflater.inflate((flagRightIcon ? R.layout.chatting_list_item_right_text
							: R.layout.chatting_list_item_left_text), null);
				}
				break;
				// 图片
				case 1:
				{
					ret = inflater.inflate((flagRightIcon ? R.layout.chatting_list_item_right_image
							: R.layout.chatting_list_item_left_image), null);
				}
				break;
				// 语音
				case 2:
				{
					ret = inflater.inflate((flagRightIcon ? R.layout.chatting_list_item_right_voice
							: R.layout.chatting_list_item_left_voice), null);
				}
				break;
				// 礼物
				case 3:
				{
					ret = inflater.inflate((flagRightIcon ? R.layout.chatting_list_item_right_gift4send
							: R.layout.chatting_list_item_left_gift4send), null);
				}
				break;
				// 礼物
				case 4:
				{
					ret = inflater.inflate((flagRightIcon ? R.layout.chatting_list_item_right_gift4get
							: R.layout.chatting_list_item_left_gift4get), null);
				}
				break;
				// 文件
				case 5:
				{
					ret = inflater.inflate((flagRightIcon ? R.layout.chatting_list_item_right_file
							: R.layout.chatting_list_item_left_file), null);
				}
				break;
				// 名片
				case 7:
				{
					ret = inflater.inflate((flagRightIcon ? R.layout.chatting_list_item_right_contact
							: R.layout.chatting_list_item_left_contact), null);
				}
				break;
				// 短视频
				case 6:
				{
					ret = inflater.inflate((flagRightIcon ? R.layout.chatting_list_item_right_shortvideo
							: R.layout.chatting_list_item_left_shortvideo), null);
				}
				break;
				// 实时音视频通信记录
				case 9:
				{
					ret = inflater.inflate((flagRightIcon ? R.layout.chatting_list_item_right_voip
							: R.layout.chatting_list_item_left_voip), null);
				}
				break;
				// 位置共享
				case 8:
				{
					ret = inflater.inflate((flagRightIcon ? R.layout.chatting_list_item_right_location
							: R.layout.chatting_list_item_left_location), null);
				}
				break;
				// 系统消息
				case 90:
				{
					// System and revoked rows have a single layout each, so flagRightIcon is
					// ignored for types 90 and 91.
					ret = inflater.inflate(R.layout.chatting_list_item_systeminfo, null);
				}
				break;
				// 撤回的消息
				case 91:
				{
					ret = inflater.inflate(R.layout.chatting_list_item_revoked, null);
				}
				break;
				default:
					break;
			}
		} catch (Exception e)
		{
			// Inflation errors are logged and swallowed, and the method then returns null.
			Log.w(TAG, e);
		}

		return ret;
	}

	// 加载头像图片（chatType为0时加载用户头像，否则加载群头像；defaultHeadImageResId为-1时使用默认图）
	private static void loadAvatar(final Context ctx, final int chatType, String itemImageId, ImageView iView, int roundRadiusDP, int defaultHeadImageResId)
	{
		if (iView != null)
		{
			// Clearing any pending Glide request first means a recycled view cannot later receive
			// an avatar that was requested for a previous row.
			Glide.with(ctx).clear(iView);

			if (chatType == 0)
			{
				// -1 is the sentinel for "use the built-in default": the user icon here, the group
				// icon in the other branch.
				if(defaultHeadImageResId == -1)
				{
					defaultHeadImageResId = R.drawable.main_alarms_chat_message_icon;
				}

				// The default is set before the real load starts, so the view shows it while
				// loading and also when itemImageId is null.
				iView.setImageResource(defaultHeadImageResId);
				if(itemImageId != null) GroupAvatarLoader.loadUserAvatar(ctx, itemImageId, null, iView, roundRadiusDP, defaultHeadImageResId, true, false);
			}
			else
			{
				if(defaultHeadImageResId == -1)
				{
					defaultHeadImageResId = R.drawable.groupchat_groups_icon_default;
				}

				iView.setImageResource(defaultHeadImageResId);
				// Group avatars go through a Glide request manager built from the context, rather
				// than the context-based loader used for users.
				if(itemImageId != null) GroupAvatarLoader.loadGroupAvatar(Glide.with(ctx), itemImageId, iView, roundRadiusDP, false, defaultHeadImageResId);
			}
		}
	}

	/**
	 * Loads an image (optionally with round corners and a stroke) into an ImageView and refreshes the adapter
	 * once the image has been loaded asynchronously.
	 *
	 * @param adapterRefresher refresher for notifying whenever the image load is done, containing this view
	 * @param imageView the image view where the loaded image will be shown
	 * @param finalPath the final path of the image to be loaded
	 * @param rawPath the raw path of the image to be loaded
	 * @param defaultPicResId the resource id of the default image to be displayed. If the resource id value is -1 no default image is loaded (the image view remains in it's default state)
	 * @param errorPicResId the resource id of the image to be loaded in case the load of the normal image fails.
	 * @param roundRadiusDP the round radius. Values not greater than 0 mean no round corners.
	 * @param strokeWidthDP the stroke width.
	 */
	private static void loadImageAndRefresh(final Context ctx, final BaseAdapter adapterRefresher, final ImageView imageView, final String finalPath, String rawPath,
			final ImageLoader imageLoader, int defaultPicResId, int errorPicResId, final int roundRadiusDP, final int strokeWidthDP, final int strokeColorResId) {
		// A non-null return is shown immediately by the code below. A null return gets the default
		// picture instead, and the callback may replace it later.
		Bitmap bmLocationPreview = imageLoader.loadBitmap(imageView, finalPath, rawPath,
				new ImageLoader.ImageLoadCallback() {

					@Override
					public void onLoaded(ImageView imageView, Bitmap bm) {

						// A positive radius, given in dp, is converted to pixels for the rounded
						// display. Zero or negative values show the bitmap as is.
						if(roundRadiusDP > 0)
						{
							ImageDisplayUtils.displayRoundedBitmap(ctx, bm, imageView, WidgetUtils.dip2px(ctx, roundRadiusDP)
									, strokeWidthDP, strokeColorResId);
						}
						else
						{
							imageView.setImageBitmap(bm);
						}

						// The image arrived asynchronously, so the adapter is told to re-bind its
						// rows and the list redraws with the new image.
						adapterRefresher.notifyDataSetChanged();

					}

					@Override
					public void onFailed(ImageView imageView) {
						// If errorPicResId is -1, a failed load leaves the view as it was, usually
						// showing the default picture set below.
						if(errorPicResId != -1)
						{
							if(roundRadiusDP > 0)
							{
								ImageDisplayUtils.displayRoundedResource(ctx, errorPicResId, imageView, WidgetUtils.dip2px(ctx, roundRadiusDP), strokeWidthDP, strokeColorResId);
							}
							else
							{
								imageView.setImageResource(errorPicResId);
							}
						}
					}
				});

		// 如果没有加载到图片（包括download失败、本地文件无效等等）
		if(bmLocationPreview == null)
		{
			// 且本图片配置了默认图
			if(defaultPicResId != -1)
			{
				// 使用默认图
				if(roundRadiusDP > 0)
				{
					ImageDisplayUtils.displayRoundedResource(ctx, defaultPicResId, imageView, WidgetUtils.dip2px(ctx, roundRadiusDP), strokeWidthDP, strokeColorResId);
				}
				else
				{
					imageView.setImageResource(defaultPicResId);
				}
			}
		}
		else
		{
			// The synchronous path uses the same radius rule as the callback, so cached and
			// freshly loaded images look alike.
			if(roundRadiusDP > 0)
			{
				ImageDisplayUtils.displayRoundedBitmap(ctx, bmLocationPreview, imageView, WidgetUtils.dip2px(ctx, roundRadiusDP)
						, strokeWidthDP, strokeColorResId);
			}
			else
			{
				imageView.setImageBitmap(bmLocationPreview);
			}
		}
	}

	/**
	 * Loads the picture of an image message
	 */
	private static void loadSendingPicture(final Context ctx, final BaseAdapter adapterRefresher, final ImageView imageView, final String finalPath, String rawPath, final ImageLoader imageLoader)
	{
		// The bitmap is requested bounded to 450 by 450. On success it is shown in the shared
		// rounded style and the adapter is refreshed; on failure the failed-send picture replaces
		// whatever is shown.
		Bitmap smallbitmap = imageLoader.loadBitmapSized(imageView, finalPath, rawPath, new ImageLoader.ImageLoadCallback()
		{
			@Override
			public void onLoaded(ImageView imageView, Bitmap bm)
			{
				ChatItemUtils.showBitmap(ctx, bm, imageView);
				adapterRefresher.notifyDataSetChanged();
			}

			@Override
			public void onFailed(ImageView imageView)
			{
				// 加载失败时显示警告图
				ChatItemUtils.showResourceImage(ctx, R.drawable.chatting_send_pic_faild, imageView);
			}
		}, 450, 450);

		// When nothing is available yet, the default picture fills the view until the callback
		// supplies the loaded image or the failure image.
		if (smallbitmap == null)
		{
			setDrawableFromResource( ctx, R.drawable.chatting_send_pic_defalt, imageView);
		}
		else
		{
			showRoundedBitmap(ctx, smallbitmap, imageView);// 加载缩略图
		}
	}

	/**
	 * Loads a location preview image
	 */
	private static void loadLocationPreview(final Context ctx, final BaseAdapter adapterRefresher, final ImageView imageView, final String finalPath, String rawPath, final ImageLoader imageLoader) {
		// The same resource serves as both default and error picture. A radius of -1 means no
		// rounding, so the stroke values are never used.
		int defResId = R.drawable.chatting_location_preview_default;
		loadImageAndRefresh(ctx, adapterRefresher, imageView, finalPath, rawPath, imageLoader
				, defResId/*default dres*/, defResId/*error pic res*/, -1/*round radius*/, -1/*stroke size*/, -1/*stroke color*/);
	}

	/**
	 * Loads a short video thumb
	 */
	private static void loadShortVideoThumb(final Context ctx, final BaseAdapter adapterRefresher, final ImageView imageView, final String finalPath, String rawPath, final ImageLoader imageLoader) {
		// Short-video thumbs use a 14 dp radius with a stroke of 1 in white, and the same resource
		// as default and error picture.
		int defResId = R.drawable.common_default_short_video_thumb_120dp_3x;

		loadImageAndRefresh(ctx, adapterRefresher, imageView, finalPath, rawPath, imageLoader
				, defResId/*default dres*/, defResId/*error pic res*/, 14/*round radius*/, 1/*stroke size*/, R.color.white/*stroke color*/);
	}

	/**
	 * Maps the secondary send status onto the progress bar layout. Statuses 1 and 2 show it. For
	 * example, status 2 with stored progress 37 sets the bar to 37. Statuses 0 and 3 hide it and
	 * reset the stored progress to 0, so a later bind starts from zero. Status 4 hides it without
	 * resetting.
	 */
	static void updateSendProgress(final Message msg, MessageViewHolder vh) {
		switch (msg.getSendStatusSecondary()) {
			case 0:
				vh.sendProgressLayout.setVisibility(View.GONE);
				msg.setSendStatusSecondaryProgress(0);
				break;
			case 1:
				vh.sendProgressLayout.setVisibility(View.VISIBLE);
				break;
			case 2:
				vh.sendProgressLayout.setVisibility(View.VISIBLE);
				vh.sendProgressBar.setProgress(msg.getSendStatusSecondaryProgress());
				break;
			case 3:
				vh.sendProgressLayout.setVisibility(View.GONE);
				vh.sendProgressBar.setProgress(msg.getSendStatusSecondaryProgress());
				msg.setSendStatusSecondaryProgress(0);
				break;
			case 4:
				vh.sendProgressLayout.setVisibility(View.GONE);
				break;
			default:
				break;
		}
	}

	// 注意：并不是任何情况下都要传递所有的参数，如果业务无需使用的话可传null。
	static void bindSendStatus(final Context context, final Message msg, View waitingHintLayout, TextView waitingHintTextView, final Observer observer, final int chatType) {
		// 显示状态的说明文字（我们的显示状态提示格式是：文字+进度条）
		switch (msg.getSendStatusSecondary()) {
			// Status 0 hides the hint. Callers may pass null for either view, and setHintVisible
			// checks both.
			case 0:
				setHintVisible(waitingHintLayout, waitingHintTextView, false);
				break;
			// Status 1 means pending. The hint shows the pending text, and the send itself is
			// started from here during binding.
			case 1:
				setHintVisibleAndText(waitingHintLayout, waitingHintTextView, true, context.getString(R.string.chat_sendpic_send_status_sencondary_hint_pending));
				// 正式开始发送
				if (msg.getText() != null) {
					// The raw path and protocol fingerprint are captured now, so the completion
					// callback can pass them on even after the message object changes.
					final String mThisRawPath = msg.getText();
					final String mThisFingerPrint = msg.getFingerPrintOfProtocal();
					final Message.SendStatusSecondaryResult ssr = new Message.SendStatusSecondaryResult() {
						@Override
						public void processFaild() {
							// On failure the secondary status becomes 4 and the main send status
							// 2. The hint is not touched here; the failed text appears when case 4
							// runs on the next bind.
							msg.setSendStatusSecondary(4);
							msg.setSendStatus(2);
						}

						@Override
						public void processing() {
							// Moving to status 2 makes later binds show the sending text without
							// starting another upload, since case 2 only updates the hint.
							msg.setSendStatusSecondary(2);

							setHintVisibleAndText(waitingHintLayout, waitingHintTextView, true, context.getString(R.string.chat_sendpic_send_status_sencondary_hint_sending));

						}

						@Override
						public void processOk() {
							// On success the status becomes 3 and the hint is hidden. The observer
							// then gets a null Observable and an Object array of {rawPath,
							// fingerprint}.
							msg.setSendStatusSecondary(3);

							setHintVisible(waitingHintLayout, waitingHintTextView, false);

							// * 通知观察者完成一些特定的工作
							if(observer != null) {
								observer.update(null, new Object[] { mThisRawPath, mThisFingerPrint });
							}
						}
					};

					// chatType 1 sends the file as an image and 2 as voice. Any other value builds
					// the callbacks but sends nothing, so the status stays at 1.
					if (chatType == 1) {
						// 发送图片
						MessageMediaUtils.sendImage(context, mThisRawPath, ssr, false);
					} else if (chatType == 2) {
						// 发送语音
						VoiceFiles.sendVoice(context, mThisRawPath, ssr, false);
					}
				}
				break;
			case 2:
				// A bind during an upload only refreshes the sending hint text.
				setHintVisibleAndText(waitingHintLayout, waitingHintTextView, true, context.getString(R.string.chat_sendpic_send_status_sencondary_hint_sending));
				break;

			case 3:
				setHintVisible(waitingHintLayout, waitingHintTextView, false);
				break;
			case 4:
				// Status 4 keeps the hint visible with the failed text, unlike status 3, which
				// hides it.
				setHintVisibleAndText(waitingHintLayout, waitingHintTextView, true, context.getString(R.string.chat_sendpic_send_status_sencondary_hint_faild));

				break;
			default:
				break;
		}
	}

	/**
	 * This is the percent-text variant of updateSendProgress: status 1 shows "%0", and status 2
	 * shows "%" followed by the stored progress, for example "%37". Statuses 0 and 3 hide the
	 * layout and clear the text. Status 4 hides it but leaves the last text in place.
	 */
	static void updateSendPercent(final Message msg, MessageViewHolder vh)
	{
		switch (msg.getSendStatusSecondary())
		{
			case 0:
				vh.sendProgressLayout.setVisibility(View.GONE);
				vh.sendProgressText.setText("");
				break;
			case 1:
				vh.sendProgressLayout.setVisibility(View.VISIBLE);
				vh.sendProgressText.setText("%0");
				break;
			case 2:
				vh.sendProgressLayout.setVisibility(View.VISIBLE);
				vh.sendProgressText.setText("%"+msg.getSendStatusSecondaryProgress());
				break;
			case 3:
				vh.sendProgressLayout.setVisibility(View.GONE);
				vh.sendProgressText.setText("");
				break;
			case 4:
				vh.sendProgressLayout.setVisibility(View.GONE);
				break;
			default:
				break;
		}
	}
	/**
	 * 将指定的消息内容划(bind)到指定的消息bean中，有数据库来的(聊天记录)，也有消息队列来的(刚收到的消息)，统一在这里处理.
	 *
	 * @param chatContentVH
	 *            消息内容视图的持有者，通过它可以访问到消息内容中所有的视图控件，以便设置
	 * @param cType
	 *            聊天类型（0为单聊，其它为群聊）
	 * @param content
	 *            消息要显示的内容对象，它可能是普通的文字，也可能是一个有格式的字符串(用于表达某种消息类型)
	 * @param contentType 消息内容类型
	 * @param imgLoader
	 *            图片消息异步加载类的实例，图片加载后要通知此类需要更新控件
	 */
	static void bindMessageContent(final Context ctx, final BaseAdapter adapterRefresher
			, MessageViewHolder chatContentVH, final int cType, String myUid
			, final String content, final int contentType, final ImageLoader imgLoader
			, final boolean flagRightIcon, final QuoteMeta quoteMeta)
	{
		// Unknown content types fall through to the default case, which renders them the same way
		// as text.
		switch (contentType)
		{
			// 文字
			case 0:
			{
				// 图文混排（来自file://或http://）
				SpannableString ss = FaceSpanUtils.buildSpannableText(ctx, content, 50
						, 50, 0);
				// Only the text and default branches bind the quote. The other content types never
				// touch the quote views.
				chatContentVH.contentText.setText(ss);
				bindQuote(ctx, chatContentVH, cType, myUid, quoteMeta);
				break;
			}
			// 图片
			case 1:
			{
				if (content != null) {
					// For content "abc.jpg", rawPath is the download URL for "th_abc.jpg".
					// finalRawPath is "abc.jpg" for own messages and "th_abc.jpg" for others.
					// These two go in as the loader's finalPath and rawPath respectively.
					String rawPath = MessageMediaUtils.getImageDownloadUrl(ctx, "th_" + content, false);

					// 己端消息直接用原key，对方的消息使用带"th_"前缀的缩略图key
					final String finalRawPath = flagRightIcon ? content : "th_" + content;

					loadSendingPicture(ctx, adapterRefresher, chatContentVH.contentImage, rawPath, finalRawPath, imgLoader);
				}
				break;
			}
			// 语音
			case 2:
			{
				if (content != null)
				{
					// The duration is parsed from the content and shown as seconds followed by two
					// apostrophes, so 12 seconds becomes "12''".
					int se = VoiceFiles.parseDurationSeconds(content);
					chatContentVH.contentText.setText(String.valueOf(se) + "''");
				}
				break;
			}
			// 礼物
			case 3:
			case 4:
			{
				// For gift messages the content string is the gift identifier that is looked up in
				// the gift metadata.
				final String giftIdent = content;

				GiftsMeta gm = GiftDataManager.getInstance().getGiftsMeta(false);
				// 已加载过时直接使用，否则异步加载
				if(gm.isHasLoaded())
				{
					// An unknown identifier leaves the image and extra text exactly as they were
					// when this holder was last bound.
					Gift g = gm.getGift(giftIdent);
					if (g != null)
					{
						GiftsMeta.showGiftDrawable(ctx, chatContentVH.contentImage, g.getRes_drawable_id());
						// extraText is checked for null before use. Type 4 shows the gift's
						// dialogue text and type 3 its price.
						if(chatContentVH.extraText != null && contentType == 4)
							chatContentVH.extraText.setText(g.getRes_dialogue());
						if(chatContentVH.extraText != null && contentType == 3)
							chatContentVH.extraText.setText(String.valueOf(g.getPrice()));
					}
				}
				else
				{
					// The asynchronous path fills in the dialogue text (type 4) or the price
					// (type 3) once metadata has been loaded.
					new GiftDataManager.GiftsMetaLoadTaskImpl(ctx).setShowDialog(false).execute(gm, new Observer()
					{
						@Override
						public void update(Observable o, Object arg) {
							// The observer receives the loaded GiftsMeta as its argument and
							// repeats the same lookup and display as the synchronous branch.
							GiftsMeta gm = (GiftsMeta)arg;
							Gift g = gm.getGift(giftIdent);
							if (g != null) {
								GiftsMeta.showGiftDrawable(ctx, chatContentVH.contentImage
										, g.getRes_drawable_id());
								if(chatContentVH.extraText != null && contentType == 4)
									chatContentVH.extraText.setText(g.getRes_dialogue());
								if(chatContentVH.extraText != null && contentType == 3)
									chatContentVH.extraText.setText(String.valueOf(g.getPrice()));
							} else {
								Log.w(TAG, "gm.getGift(giftIdent) is null!!!!");
							}
						}
					});
				}

				break;
			}
			// 文件
			case 5:
			{
				// A null result from the JSON parse leaves the row's views untouched.
				FileMeta fm = FileMeta.fromJSON(content);
				if(fm != null)
				{
					String fileName = fm.getFileName();
					String fileMd5 = fm.getFileMd5();
					long fileLength = fm.getFileLength();

					chatContentVH.contentText.setText(fileName);;
					// The file length is formatted by StringUtils.formatFileSize, and the icon on
					// the next line is chosen from the file name's type.
					chatContentVH.extraText.setText(StringUtils.formatFileSize(fileLength, 2));
					chatContentVH.contentImage.setImageDrawable(ctx.getResources().getDrawable(FileSendHelper.getFileIcon(fileName)));
				}
				break;
			}
			// 短视频
			case 6:
			{
				FileMeta fm = FileMeta.fromJSON(content);
				if(fm != null)
				{
					String fileName = fm.getFileName();
					String fileMd5 = fm.getFileMd5();
					long fileLength = fm.getFileLength();

					// 时长显示
					if(fileName != null)
					{
						// The duration is parsed from the video file name with the same parser
						// used for voice messages, then formatted by TimeToolKit.
						String mmssText = TimeToolKit.getMMSSFromSS(VoiceFiles.parseDurationSeconds(fileName));
						chatContentVH.contentText.setText(mmssText);
					}

					// The thumbnail name is derived from the video file name, and the thumbnail
					// URL combines that name with the file MD5.
					String thumbFileNameOnly = FileCacheUtils.getThumbFileName(fileName);

					final String finalPath = FileCacheUtils.getThumbUrl(ctx, thumbFileNameOnly, fileMd5);

					// The thumb loads through loadShortVideoThumb, so it is rounded and triggers
					// an adapter refresh when it arrives asynchronously.
					loadShortVideoThumb(ctx, adapterRefresher, chatContentVH.contentImage, finalPath, thumbFileNameOnly, imgLoader);
				}
				break;
			}
			// 名片
			case 7:
			{
				ContactMeta cm = ContactMeta.fromJSON(content);
				if (cm != null)
				{
					TextView tvNickName = chatContentVH.contentText;
					TextView tvDesc = chatContentVH.extraText;
					TextView tvType = chatContentVH.typeText;
					ImageView ivHeadImage = chatContentVH.contentImage;

					String uid = cm.getUid();
					String nn = cm.getNickName();
					// An empty nickname falls back to the fixed text "未定义". When the description
					// is null, it is replaced by "UID: " for type 0 or "群ID: " otherwise, followed
					// by the uid or the same fallback text.
					tvNickName.setText(StringUtils.isEmpty(nn) ? "未定义" : nn);// TODO: 硬编码
					tvDesc.setText((cm.getDesc()) != null ? cm.getDesc()
							: ((cm.getType() == 0 ? "UID: " : "群ID: ") + (uid != null ? uid : "未定义")));// TODO: 硬编码
					tvType.setText(cm.getType() == 0 ? R.string.general_card_user_desc : R.string.general_card_group_desc);
					// A radius of 0 and the -1 sentinel make loadAvatar use the user or group
					// default picture according to the card's type.
					loadAvatar(ctx, cm.getType(), uid, ivHeadImage, 0
							, -1/*要使用默认图*/);
				}
				break;
			}
			// 位置共享
			case 8:
			{
				LocationMeta lm = LocationMeta.fromJSON(content);
				if(lm != null)
				{
					String title = lm.getLocationTitle();
					String addressContent = lm.getLocationContent();
					String previewUrl = lm.getPrewviewImgFileName();

					double longitude = lm.getLongitude();
					double latitude = lm.getLatitude();

					// A blank title shows the generic location string. A blank address shows the
					// coordinates instead, so longitude 116.4 and latitude 39.9 read "经度:116.4
					// 纬度:39.9".
					chatContentVH.contentText.setText(StringUtils.isBlank(title, true)? ctx.getResources().getString(R.string.general_location_desc):title);
					chatContentVH.extraText.setText(StringUtils.isBlank(addressContent, true)?"经度:"+longitude+" 纬度:"+latitude:addressContent);

					// With no preview file name, a static map URL is built from the coordinates;
					// otherwise the preview file's download URL is used.
					String httpURL = StringUtils.isEmpty(previewUrl)?LocationHelper.buildStaticMapUrl(ctx, longitude, latitude)
							: LocationHelper.buildDownloadUrl(ctx, previewUrl, false);
					Log.d(TAG, "[AAAAAAAAAAAA]httpURL="+httpURL);

					// Own messages go through ImageLoader with an adapter refresh. Others load
					// straight through Glide with the location placeholder.
					if(flagRightIcon)
					{
						loadLocationPreview(ctx, adapterRefresher, chatContentVH.contentImage, httpURL, previewUrl, imgLoader);
					}
					else
					{
						Glide.with(ctx).load(httpURL)
								.placeholder(R.drawable.chatting_location_preview_default)
								.into(chatContentVH.contentImage);
					}
				}
				break;
			}
			// 语音/视频聊天记录
			case 9:
			{
				VoipRecordMeta vrm = VoipRecordMeta.fromJSON(content);
				if(vrm != null)
				{
					// voipType 0 selects the voice record icon, and any other value selects the
					// video icon.
					int voipTypeIcon =  vrm.getVoipType() == 0 ? R.drawable.chatting_voip_record_voice : R.drawable.chatting_voip_record_video;
					String recordText = null;

					// Cancel and reject add the "对方" prefix only for the other side's messages.
					// Timeout adds it only for own messages and picks a different string for each
					// side.
					switch (vrm.getRecordType()) {
						// 取消
						case 0:
							recordText = (!flagRightIcon ? "对方" : "") + ctx.getResources().getString(R.string.voip_record_cancel_common);
							break;
						// 拒绝
						case 1:
							recordText = (!flagRightIcon ? "对方" : "") + ctx.getResources().getString(R.string.voip_record_reject_common);
							break;
						// 通话结束
						case 3:
							// Only a positive duration produces text, inserted into the string
							// resource with MessageFormat. Otherwise recordText stays null and the
							// text view is emptied.
							if (vrm.getDuration() > 0)
								recordText = MessageFormat.format(ctx.getResources().getString(R.string.voip_record_duration_common), TimeToolKit.getMMSSFromSS(vrm.getDuration()));
							break;
						// 超时
						case 2:
							recordText = (flagRightIcon ? "对方" : "") + ctx.getResources().getString(flagRightIcon?R.string.voip_record_timeout_common: R.string.voip_record_timeout2_common);
							break;
						default:
							break;
					}

					chatContentVH.contentText.setText(recordText);
					chatContentVH.contentImage.setImageDrawable(ctx.getResources().getDrawable(voipTypeIcon));
				}
				break;
			}
			default:
			{
				// 图文混排（来自file://或http://）
				SpannableString ss = FaceSpanUtils.buildSpannableText(ctx, content, 50
						, 50, 0);

				chatContentVH.contentText.setText(ss);
				bindQuote(ctx, chatContentVH, cType, myUid, quoteMeta);
				break;
			}
		}
	}

	/**
	 * 显示消息所引用的消息内容（引用的消息被撤回时显示撤回提示）。
	 */
	static void bindQuote(Context ctx, MessageViewHolder vh, int chatType, String myUid, QuoteMeta quoteMeta)
	{
		// Any exception while filling the quote is caught at the end, and the quote area is hidden
		// there.
		try
		{
			// The quote appears only when metadata exists and its content is non-empty. Every
			// other case falls to the else branch, which hides it.
			if(quoteMeta != null
					&& !StringUtils.isEmpty(quoteMeta.getQuote_content())) {
				// 显示引用view
				vh.quoteLayout.setVisibility(View.VISIBLE);
				// 是撤回的消息
				if (quoteMeta.getQuote_status() == 1) {
					// 隐藏缩略图
					vh.quoteThumbLayout.setVisibility(View.GONE);
					vh.contentImage.setImageResource(R.drawable.chatting_msg_item_quote_default);

					String reason = ctx.getResources().getString(R.string.abstract_chat_message_list_view_quote_revoked);
					vh.extraText.setText(reason);
				} else {
					// The preview gets a fallback text when empty and a sender prefix. For
					// example, nick "Ann" and preview "hello" give "Ann: hello". An empty nick
					// adds no prefix.
					String content = MessageExt.parseMessageContentPreview(ctx, quoteMeta.getQuote_content(), quoteMeta.getQuote_type());
					content = StringUtils.isEmpty(content) ? ctx.getResources().getString(R.string.abstract_chat_message_list_view_quote_unknow) : content;
					String nickName = QuoteView.resolveSenderName(ctx, chatType, myUid, quoteMeta.getQuote_sender_uid(), quoteMeta.getQuote_sender_nick());
					nickName = StringUtils.isEmpty(nickName) ? "" : nickName + ": ";
					content = nickName + content;

					// Any Glide load still pending on this reused image view is cancelled before
					// new images are set below.
					Glide.with(ctx)
							.clear(vh.contentImage);

					switch (quoteMeta.getQuote_type()) {
						// For a quoted file, the icon comes from the parsed file name, or from the
						// bad-file string when the JSON does not parse.
						case 5: {
							// 显示缩略图
							vh.quoteThumbLayout.setVisibility(View.VISIBLE);
							// 隐藏视频播放按钮
							vh.quotePlayIcon.setVisibility(View.GONE);

							String fileName = ctx.getResources().getString(R.string.abstract_chat_message_list_view_quote_filebad);
							FileMeta fileMeta = FileMeta.fromJSON(quoteMeta.getQuote_content());
							if (fileMeta != null) {
								fileName = fileMeta.getFileName();
							}
							vh.extraText.setText(content);
							int res = FileSendHelper.getFileIcon(fileName);
							vh.contentImage.setImageDrawable(ctx.getResources().getDrawable(res));
							break;
						}
						// A quoted short video shows only the sender prefix as text. Its thumbnail
						// loads with a 5 radius and the quote default as both placeholder and
						// error image.
						case 6:
							// 显示缩略图
							vh.quoteThumbLayout.setVisibility(View.VISIBLE);
							vh.contentImage.setImageResource(R.drawable.chatting_msg_item_quote_default);
							// 显示视频播放按钮
							vh.quotePlayIcon.setVisibility(View.VISIBLE);
							vh.quotePlayIcon.setImageResource(R.drawable.chatting_msg_item_quote_shortvideo_play_icon);

							vh.extraText.setText(nickName);

							FileMeta fileMeta = FileMeta.fromJSON(quoteMeta.getQuote_content());
							if (fileMeta != null) {
								String fn = fileMeta.getFileName();
								String fm = fileMeta.getFileMd5();

								String thumbFileNameOnly = FileCacheUtils.getThumbFileName(fn);
								String finalPath = FileCacheUtils.getThumbUrl(ctx, thumbFileNameOnly, fm);

								// 加载缩略图
								GroupAvatarLoader.loadUserAvatarSized(ctx, finalPath, thumbFileNameOnly, vh.contentImage, 5/*圆角*/, R.drawable.chatting_msg_item_quote_default, R.drawable.chatting_msg_item_quote_default, false, false);
							}
							break;
						// A quoted image uses the "th_" thumbnail key, both to build the download
						// URL and as the raw key.
						case 1: {
							// 显示缩略图
							vh.quoteThumbLayout.setVisibility(View.VISIBLE);
							vh.contentImage.setImageResource(R.drawable.chatting_msg_item_quote_default);
							// 隐藏视频播放按钮
							vh.quotePlayIcon.setVisibility(View.GONE);

							vh.extraText.setText(nickName);

							String rawPath = quoteMeta.getQuote_content();

							if (rawPath != null) {
								String finalrawPath = MessageMediaUtils.getImageDownloadUrl(ctx, "th_" + rawPath, false);
								GroupAvatarLoader.loadUserAvatarSized(ctx, finalrawPath, "th_" + rawPath, vh.contentImage, 5/*圆角*/, R.drawable.chatting_msg_item_quote_default, R.drawable.chatting_msg_item_quote_default, false, false);
							}
							break;
						}
						case 8: {
							// 显示缩略图
							vh.quoteThumbLayout.setVisibility(View.VISIBLE);
							// 隐藏视频播放按钮
							vh.quotePlayIcon.setVisibility(View.GONE);

							vh.contentImage.setImageResource(R.drawable.chatting_msg_item_quote_location);
							vh.extraText.setText(content);
							break;
						}
						// The text starts as the preview plus " 未知用户" and is replaced by the
						// card's nickname when one is present. The avatar uses loadAvatar's user
						// or group path by card type.
						case 7: {
							// 显示缩略图
							vh.quoteThumbLayout.setVisibility(View.VISIBLE);
							vh.contentImage.setImageResource(R.drawable.chatting_msg_item_quote_default);
							// 隐藏视频播放按钮
							vh.quotePlayIcon.setVisibility(View.GONE);

							vh.extraText.setText(content + " 未知用户");

							ContactMeta cm = ContactMeta.fromJSON(quoteMeta.getQuote_content());
							if (cm != null) {
								String uid = cm.getUid();
								String nn = cm.getNickName();
								if (!StringUtils.isEmpty(nn)) {
									vh.extraText.setText(content + " " + nn);
								}

								loadAvatar(ctx, cm.getType(), uid, vh.contentImage, 5/*圆角*/
										, R.drawable.chatting_msg_item_quote_default/*使用默认图*/);
							}
							break;
						}
						case 2:
							// 显示缩略图
							vh.quoteThumbLayout.setVisibility(View.VISIBLE);
							// 隐藏视频播放按钮
							vh.quotePlayIcon.setVisibility(View.GONE);
							vh.contentImage.setImageResource(R.drawable.chatting_msg_item_quote_voice);

							vh.extraText.setText(content);
							break;
						// Gift quotes have no thumbnail and show only the preview text.
						case 3:
						case 4:
							// 隐藏缩略图
							vh.quoteThumbLayout.setVisibility(View.GONE);

							vh.extraText.setText(content);
							break;
						// Any other quote type is shown as spannable text without a thumbnail. The
						// position of default among the cases does not change which one matches.
						default:
							// 隐藏缩略图
							vh.quoteThumbLayout.setVisibility(View.GONE);

							SpannableString ss = FaceSpanUtils.buildSpannableText(ctx, content, 50
									, 50, 0);
							vh.extraText.setText(ss);

							break;
						// Call-record quotes show only the unsupported notice, and a warning is
						// logged.
						case 9:
							// 隐藏缩略图
							vh.quoteThumbLayout.setVisibility(View.GONE);

							vh.extraText.setText(ctx.getResources().getString(R.string.abstract_chat_message_list_view_quote_unsupported));

							Log.w(TAG, "不支持实时音视频聊天记录消息的引用和显示！");
							break;
					}
				}
			}
			else
			{
				// Hiding the quote and clearing extraText keeps a reused row from showing the
				// previous message's quote.
				vh.quoteLayout.setVisibility(View.GONE);
				// 清空上次的引用
				vh.extraText.setText((CharSequence)null);
			}
		}
		catch (Exception e)
		{
			// 隐藏引用view
			vh.quoteLayout.setVisibility(View.GONE);
			// The error path leaves the same hidden, cleared state as a missing quote.
			vh.extraText.setText((CharSequence)null);
			Log.w(TAG, e);
		}

	}

	/**
	 * Passing null text changes only the visibility and keeps the hint's current text.
	 */
	static void setHintVisible(View waitingHintLayout, TextView waitingHintTextView, boolean v)
	{
		setHintVisibleAndText(waitingHintLayout, waitingHintTextView, v, null);
	}

	static void setHintVisibleAndText(View waitingHintLayout, TextView waitingHintTextView, boolean v, String text)
	{
		// Both views are optional, as the note above bindSendStatus allows.
		if(waitingHintLayout != null) waitingHintLayout.setVisibility(v?View.VISIBLE:View.GONE);
		if (waitingHintTextView != null && text != null)
		{
			waitingHintTextView.setText(text);
		}
	}

	//*************************************************************************** 以下是一些帮助方法

	private static void setDrawableFromResource(
			Context ctx
			, int drawableId
			, ImageView iView)
	{
		// BitmapFactory.decodeResource returns null for resources it cannot decode as a bitmap. In
		// that case nothing is displayed and the view keeps its image.
		Bitmap bgBitmap = android.graphics.BitmapFactory.decodeResource(ctx.getResources(), drawableId);
		if (bgBitmap != null)
		{
			showRoundedBitmap(ctx, bgBitmap, iView);
		}
	}

	/**
	 * 显示预定义样式的圆角图片
	 */
	private static void showRoundedBitmap(final Context ctx, final Bitmap bgBitmap
			, final ImageView iView)
	{
		// The shared style is a 14 dp corner radius with a stroke width of 1 in white, the same
		// values loadShortVideoThumb passes.
		ImageDisplayUtils.displayRoundedBitmap(ctx, bgBitmap, iView, WidgetUtils.dip2px(ctx, 14f),1, R.color.white);
	}
}
