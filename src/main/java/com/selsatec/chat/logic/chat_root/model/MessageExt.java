/*
 * Builds chat Message objects for incoming and outgoing traffic, and turns stored message bodies
 * into one-line preview text. Each message kind has a fixed integer type code that is used in
 * three places: its factory, the preview switch in parseMessageContentPreview and the dispatcher
 * in prepareChatMessageData_incoming. Structured kinds (file, short video, contact, location, VoIP
 * record) travel as JSON: the dispatcher parses the incoming body into a meta object, and the
 * factory serializes it again with Gson. Incoming file and short-video bodies have their local
 * file path rewritten before they are stored. Revocation previews check the revoking and revoked
 * user ids against the locally logged-in user.
 */
package com.selsatec.chat.logic.chat_root.model;

import android.content.Context;

import app.chat.filesend.DownloadPaths;
import app.shortvideo.FileCacheUtils;
import app.ui.helper.AppUtils;
import util.StringUtils;
import app.voice.VoiceFiles;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selvanor.chat.http.logic.dto.TimeToolKit;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.chat.im.dto.RevokedMeta;
import com.google.gson.Gson;

import java.io.File;
import java.text.MessageFormat;

import network.NetworkState;

/**
 * Type codes used below: 0 text, 1 image, 2 voice, 3 and 4 gift, 5 file, 6 short video, 7 contact
 * card, 8 location, 9 VoIP record, 90 system info, 91 revoke. Adding a kind means keeping the
 * factory, the preview switch and the dispatcher in step.
 */
public class MessageExt {

	/**
	 * Every incoming factory treats a time of zero or below as missing and uses the current clock
	 * instead, so time 0 or -1 becomes now while 1700 is kept as given. The contact meta is stored
	 * as its Gson JSON form.
	 */
	public static Message createChatMsgEntity_INCOME_CONTACT(String fromUid
    		, String fromNickName, ContactMeta contactMetaFromContact, long time) {
    	Message entity = new Message(fromUid, fromNickName
    			, time <= 0 ? AppUtils.getCurrentTimeMillis() : time
    			, new Gson().toJson(contactMetaFromContact)
    			, 7);
		return entity;
	}

	public static Message createChatMsgEntity_INCOME_FILE(String fromUid
    		, String fromNickName, FileMeta fileMetaFromContact, long time) {

		// The save path is built from the file directory plus only the last name segment of the
		// sender's file name; a null meta leaves the path null and skips baseFileName.
		String autoSavePath = fileMetaFromContact == null ? null : DownloadPaths.getFileDirectorySlash()
				+baseFileName(fileMetaFromContact.getFileName());

		Message entity = new Message(fromUid, fromNickName
    			, time <= 0 ? AppUtils.getCurrentTimeMillis() : time
    			, new Gson().toJson(fileMetaFromContact == null ? null : fileMetaFromContact.setFilePath(autoSavePath))
    			, 5);
		return entity;
	}

	public static Message createChatMsgEntity_INCOME_GIFT$FOR$GET(String fromUid
    		, String fromNickName, String fromContent, long time) {
    	Message entity = new Message(fromUid, fromNickName
    			, time <= 0 ? AppUtils.getCurrentTimeMillis() : time
    			, fromContent, 4);
		return entity;
	}

	public static Message createChatMsgEntity_INCOME_GIFT$FOR$SEND(String fromUid
    		, String fromNickName, String fromContent, long time) {
    	Message entity = new Message(fromUid, fromNickName
    			, time <= 0 ? AppUtils.getCurrentTimeMillis() : time
    			, fromContent, 3);
		return entity;
	}

    public static Message createChatMsgEntity_INCOME_IMAGE(String fromUid
    		, String fromNickName, String fromContent, long time) {
    	Message entity = new Message(fromUid, fromNickName
    			, time <= 0 ? AppUtils.getCurrentTimeMillis() : time
    			, fromContent, 1);
		return entity;
	}

    public static Message createChatMsgEntity_INCOME_LOCATION(String fromUid
    		, String fromNickName, LocationMeta locationMetaFromContact, long time) {
    	Message entity = new Message(fromUid, fromNickName
    			, time <= 0 ? AppUtils.getCurrentTimeMillis() : time
    			, new Gson().toJson(locationMetaFromContact)
    			, 8);
		return entity;
	}

	/**
	 * Revoke messages carry an empty nickname and keep the raw body, which
	 * parseMessageContentPreview later reads as RevokedMeta JSON for type 91.
	 */
	public static Message createChatMsgEntity_INCOME_REVOKE(String fromUid, String fromContent, long time) {
		Message entity = new Message(fromUid, ""
				, time <= 0 ? AppUtils.getCurrentTimeMillis() : time
				, fromContent, 91);
		return entity;
	}

	public static Message createChatMsgEntity_INCOME_SHORTVIDEO(String fromUid
    		, String fromNickName, FileMeta fileMetaFromContact, long time) {

		// Same path rewrite as the file factory, but rooted at the short-video cache directory.
		String autoSavePath = fileMetaFromContact == null ? null : FileCacheUtils.getShortVideoDirectorySlash()
				+ baseFileName(fileMetaFromContact.getFileName());

		Message entity = new Message(fromUid, fromNickName
    			, time <= 0 ? AppUtils.getCurrentTimeMillis() : time
    			, new Gson().toJson(fileMetaFromContact == null ? null : fileMetaFromContact.setFilePath(autoSavePath))
    			, 6);
		return entity;
	}

	/**
	 * Reduces a sender-supplied name to its final path segment with File.getName, so joining it to
	 * a directory gives an entry directly inside that directory. Null stays null.
	 */
	private static String baseFileName(String fileName) {
		if (fileName == null)
			return null;
		String name = new File(fileName).getName();
		// Example: "docs/../report.pdf" gives "report.pdf"; "a/.." gives "..", which becomes "",
		// so the joined path is just the directory itself.
		return (".".equals(name) || "..".equals(name)) ? "" : name;
	}

	public static Message createChatMsgEntity_INCOME_SYSTEAMINFO(String fromUid
    		, String fromContent, long time) {
    	Message entity = new Message(fromUid, ""
    			, time <= 0 ? AppUtils.getCurrentTimeMillis() : time
    			, fromContent, 90);
		return entity;
	}

	public static Message createChatMsgEntity_INCOME_TEXT(String fromUid
    		, String fromNickName, String fromContent, long time) {
    	Message entity = new Message(fromUid, fromNickName
    			, time <= 0 ? AppUtils.getCurrentTimeMillis() : time
    			, fromContent, 0);
		return entity;
	}

	public static Message createChatMsgEntity_INCOME_VOICE(String fromUid
    		, String fromNickName, String fromContent, long time) {
    	Message entity = new Message(fromUid, fromNickName
    			, time <= 0 ? AppUtils.getCurrentTimeMillis() : time
    			, fromContent, 2);
		return entity;
	}

	public static Message createChatMsgEntity_INCOME_VOIPRECORD(String fromUid
    		, String fromNickName, VoipRecordMeta voipRecordMetaFromContact, long time) {
    	Message entity = new Message(fromUid, fromNickName
    			, time <= 0 ? AppUtils.getCurrentTimeMillis() : time
    			, new Gson().toJson(voipRecordMetaFromContact)
    			, 9);
		return entity;
	}

	public static Message createChatMsgEntity_OUTGO_CONTACT(ContactMeta contactMetaFromContact
			, String fingerPrintOfProtocal) {
		// Outgoing factories always take the sender id from NetworkState, the literal nickname "我"
		// and the current time. The protocol fingerprint is set after construction because no
		// constructor used here takes it.
		Message entity = new Message(NetworkState.getInstance().getUserId(), "我"
				, AppUtils.getCurrentTimeMillis(), new Gson().toJson(contactMetaFromContact)
				, 7);
		entity.setFingerPrintOfProtocal(fingerPrintOfProtocal);
		return entity;
	}

	public static Message createChatMsgEntity_OUTGO_FILE(FileMeta fileMetaFromContact
			, String fingerPrintOfProtocal) {
		// Only outgoing file, image, short video and voice pass the extra trailing 1 to the
		// Message constructor; the other outgoing factories and all incoming ones use the
		// five-argument form.
		Message entity = new Message(NetworkState.getInstance().getUserId(), "我"
				, AppUtils.getCurrentTimeMillis(), new Gson().toJson(fileMetaFromContact)
				, 5, 1);
		entity.setFingerPrintOfProtocal(fingerPrintOfProtocal);
		return entity;
	}

	public static Message createChatMsgEntity_OUTGO_GIFT$FOR$GET(
			String fromContent, String fingerPrintOfProtocal) {
		Message entity = new Message(NetworkState.getInstance().getUserId(), "我"
				, AppUtils.getCurrentTimeMillis(), fromContent
				, 4);
		entity.setFingerPrintOfProtocal(fingerPrintOfProtocal);
		return entity;
	}

	public static Message createChatMsgEntity_OUTGO_GIFT$FOR$SEND(
			String fromContent, String fingerPrintOfProtocal) {
		Message entity = new Message(NetworkState.getInstance().getUserId(), "我"
				, AppUtils.getCurrentTimeMillis(), fromContent
				, 3);
		entity.setFingerPrintOfProtocal(fingerPrintOfProtocal);
		return entity;
	}

	public static Message createChatMsgEntity_OUTGO_IMAGE(
			String fromContent, String fingerPrintOfProtocal) {
		Message entity = new Message(NetworkState.getInstance().getUserId(), "我"
				, AppUtils.getCurrentTimeMillis(), fromContent
				, 1, 1);
		entity.setFingerPrintOfProtocal(fingerPrintOfProtocal);
		return entity;
	}

	public static Message createChatMsgEntity_OUTGO_LOCATION(LocationMeta locationMetaFromContact
			, String fingerPrintOfProtocal) {
		Message entity = new Message(NetworkState.getInstance().getUserId(), "我"
				, AppUtils.getCurrentTimeMillis(), new Gson().toJson(locationMetaFromContact)
				, 8);
		entity.setFingerPrintOfProtocal(fingerPrintOfProtocal);
		return entity;
	}

	public static Message createChatMsgEntity_OUTGO_SHORTVIDEO(FileMeta shortvideomMetaFromContact
			, String fingerPrintOfProtocal) {
		Message entity = new Message(NetworkState.getInstance().getUserId(), "我"
				, AppUtils.getCurrentTimeMillis(), new Gson().toJson(shortvideomMetaFromContact)
				, 6, 1);
		entity.setFingerPrintOfProtocal(fingerPrintOfProtocal);
		return entity;
	}

	public static Message createChatMsgEntity_OUTGO_TEXT(
			String fromContent, String fingerPrintOfProtocal) {
		Message entity = new Message(NetworkState.getInstance().getUserId(), "我"
				, AppUtils.getCurrentTimeMillis(), fromContent
				, 0);
		entity.setFingerPrintOfProtocal(fingerPrintOfProtocal);
		return entity;
	}

	public static Message createChatMsgEntity_OUTGO_VOICE(
    		String fromContent, String fingerPrintOfProtocal) {
    	Message entity = new Message(NetworkState.getInstance().getUserId(), "我"
				, AppUtils.getCurrentTimeMillis(), fromContent
				, 2, 1);
		entity.setFingerPrintOfProtocal(fingerPrintOfProtocal);
		return entity;
	}

	public static Message createChatMsgEntity_OUTGO_VOIPRECORD(VoipRecordMeta fromContent
			, String fingerPrintOfProtocal) {

		Message entity = new Message(NetworkState.getInstance().getUserId(), "我"
				, AppUtils.getCurrentTimeMillis(), new Gson().toJson(fromContent)
				, 9);
		entity.setFingerPrintOfProtocal(fingerPrintOfProtocal);
		return entity;
	}

	/**
	 * Builds the text shown in place of a revoked message, choosing wording by whether the revoker
	 * and the owner of the revoked message are the logged-in user.
	 */
	public static String getMessageContentPreviewForRevoked(Context ctx, RevokedMeta revokedMeta){
		// With no Context no resource string can be read, so an empty preview is returned.
		if(ctx == null)
			return "";

		String revokedFormatStr = ctx.getString(R.string.chat_message_revoked_by_default);
		// Without revoke details the generic revoked string is returned unchanged.
		if(revokedMeta != null) {
			String uid = revokedMeta.getUid();
			String nickname = revokedMeta.getNickName();
			String buid = revokedMeta.getBeUid();
			String beNickname = revokedMeta.getBeNickName();

			UserEntity loginUser = MyApplication.getInstance().getHelper().getLocalUserInfo();
			// The revoker is shown as "你" only when its uid equals the logged-in user's uid;
			// otherwise its nickname is shown in quotes followed by a space, including when uid is
			// null.
			String revokeByDesc = loginUser != null && uid != null && uid.equals(loginUser.getUser_uid())
					? "你" : ("\""+nickname+"\" ");
			// The owner phrase is added only when both ids are present and differ. Example: uid
			// "u1" revokes buid "u2": if u2 is the local user this gives "你的", otherwise the
			// quoted owner nickname followed by "的". When uid equals buid it is empty.
			String revokeForDesc = buid != null && uid != null && !buid.equals(uid)
					? (loginUser != null && buid.equals(loginUser.getUser_uid())
					? "你的" : (" \""+beNickname+"\" 的"))
					: "";
			// The two phrases fill placeholders {0} and {1} of the resource pattern through
			// MessageFormat.
			revokedFormatStr = MessageFormat.format(ctx.getString(R.string.chat_message_revoked_by_other_for_someone)
					, revokeByDesc, revokeForDesc);
		}

		return revokedFormatStr;
	}

	/**
	 * Maps a stored body and its type code to preview text. Text (0), system info (90) and any
	 * unknown code show the body as is; media kinds show a bracketed resource label plus optional
	 * detail. Only a null body short-circuits; ctx is read directly in every labelled case.
	 */
	public static String parseMessageContentPreview(Context ctx, String msgContent, int protocalType){
		if(msgContent == null)
			return "";

		String desc = null;
		switch (protocalType){
			case 0:
				desc = msgContent;
				break;
			case 1:
				desc = "["+ctx.getString(R.string.general_image_desc)+"]";
				break;
			case 3:
				desc = "["+ctx.getString(R.string.general_gift_send_desc)+"]";
				break;
			case 4:
				desc = "["+ctx.getString(R.string.general_gift_get_desc)+"]";
				break;
			case 5:
			// The file-name suffix is added only when the body parses. The contact, location and
			// VoIP cases below parse their bodies too, and check the result for null.
			FileMeta fileMetaFromContact = FileMeta.fromJSON(msgContent);
				desc = "["+ctx.getString(R.string.general_bigfile_desc)+"]"
						+(fileMetaFromContact != null ? " "+fileMetaFromContact.getFileName() : "");
				break;
			case 6:
				desc = "["+ctx.getString(R.string.general_shortvideo_desc)+"]";
				break;
			case 7:
				ContactMeta contactMetaFromContact = ContactMeta.fromJSON(msgContent);
				// The user-card label is chosen only when parsing succeeds and the type is 0. A
				// failed parse or any other type shows the group-card label.
				desc = "["+ctx.getString((contactMetaFromContact != null && contactMetaFromContact.getType() == 0)
						?R.string.general_card_user_desc:R.string.general_card_group_desc)+"]";
				break;
			case 2:
				desc = "["+ctx.getString(R.string.general_voice_desc)+"]";

				// The duration is read from the voice body and appended only when positive. For
				// example, 12 gives the label followed by " 12''".
				int seconds = VoiceFiles.parseDurationSeconds(msgContent);
				if(seconds > 0){
					desc += " "+String.valueOf(seconds)+"''";
				}
				break;
			case 8:
				LocationMeta locationMetaFromContact = LocationMeta.fromJSON(msgContent);

				String extra = "";
				// The location title is appended only when it is not blank, so an empty or
				// whitespace-only title leaves just the label.
				if(locationMetaFromContact != null && !StringUtils.isBlank(locationMetaFromContact.getLocationTitle(), true)){
					extra += " "+locationMetaFromContact.getLocationTitle();
				}

				desc = "["+ctx.getString(R.string.general_location_desc)+"]"+extra;
				break;
			case 9:
				VoipRecordMeta meta = VoipRecordMeta.fromJSON(msgContent);
				// The voice label needs a parsed meta with VOIP_TYPE_VOICE; a null meta or any
				// other voipType shows the video label. A null meta then stops after the label.
				desc = "["+ctx.getResources().getString((meta != null && meta.getVoipType() == VoipRecordMeta.VOIP_TYPE_VOICE)?R.string.general_voip_voice_desc:R.string.general_voip_video_desc)+"]";
				if(meta == null)
					break;

				String s = null;
				switch (meta.getRecordType())
				{
					case VoipRecordMeta.RECORD_TYPE_REQUEST_CANCEL:
						s = ctx.getResources().getString(R.string.voip_record_cancel_common);
						break;
					case VoipRecordMeta.RECORD_TYPE_REQUEST_REJECT:
						s = ctx.getResources().getString(R.string.voip_record_reject_common);
						break;
					case VoipRecordMeta.RECORD_TYPE_CALLING_TIMEOUT:
						s = ctx.getResources().getString(R.string.voip_record_timeout2_common);
						break;
					case VoipRecordMeta.RECORD_TYPE_CHATTING_DURATION:
						// A chatting record with a duration of 0 or less adds no text, so it
						// previews as the bare label, like an unknown record type.
						if(meta.getDuration() > 0){
							s = MessageFormat.format(ctx.getResources().getString(R.string.voip_record_duration_common)
									, TimeToolKit.getMMSSFromSS(meta.getDuration()));
						}
						break;
				}
				if(s != null){
					// The record text is joined straight onto the closing bracket with no
					// separator.
					desc = desc + s;
				}

				break;
			case 91:
				// Delegates to the revoke preview, which handles a null ctx and a null parsed meta
				// itself.
				desc = getMessageContentPreviewForRevoked(ctx, RevokedMeta.fromJSON(msgContent));
				break;
			case 90:
				desc = msgContent;
				break;
			default:
				desc = msgContent;
		}

		return desc;
	}

   /**
    * Routes an incoming payload to the factory for msgType. JSON kinds are parsed here first and
    * serialized again by their factory, so a body that fails to parse is stored as the JSON of
    * null. The time fallback is applied inside each factory.
    */
   public static Message prepareChatMessageData_incoming(String fromUid, String fromNickName
           , String fromContent, Context context, long time
           , int msgType){
       Message chatMessage = null;

       switch (msgType){
           case 0:
               chatMessage = MessageExt.createChatMsgEntity_INCOME_TEXT(fromUid, fromNickName, fromContent, time);
               break;
           case 1:
               chatMessage = MessageExt.createChatMsgEntity_INCOME_IMAGE(fromUid, fromNickName, fromContent, time);
               break;
           case 3:
               chatMessage = MessageExt.createChatMsgEntity_INCOME_GIFT$FOR$SEND(fromUid, fromNickName, fromContent, time);
               break;
           case 4:
               chatMessage = MessageExt.createChatMsgEntity_INCOME_GIFT$FOR$GET(fromUid, fromNickName, fromContent, time);
               break;
           case 5:
               // Parsing here lets createChatMsgEntity_INCOME_FILE replace the sender's file path
               // with the local save path before storage.
               FileMeta fileMetaFromContact = FileMeta.fromJSON(fromContent);
               chatMessage = MessageExt.createChatMsgEntity_INCOME_FILE(fromUid, fromNickName, fileMetaFromContact, time);
               break;
           case 6:
       	FileMeta shortvideomMetaFromContact = FileMeta.fromJSON(fromContent);
               chatMessage = MessageExt.createChatMsgEntity_INCOME_SHORTVIDEO(fromUid, fromNickName, shortvideomMetaFromContact, time);
               break;
           case 7:
               ContactMeta contactMetaFromContact = ContactMeta.fromJSON(fromContent);
               chatMessage = MessageExt.createChatMsgEntity_INCOME_CONTACT(fromUid, fromNickName, contactMetaFromContact, time);
               break;
           case 2:
               chatMessage = MessageExt.createChatMsgEntity_INCOME_VOICE(fromUid, fromNickName, fromContent, time);
               break;
           case 8:
               LocationMeta locationMetaFromContact = LocationMeta.fromJSON(fromContent);
               chatMessage = MessageExt.createChatMsgEntity_INCOME_LOCATION(fromUid, fromNickName, locationMetaFromContact, time);
               break;
           case 9:
               VoipRecordMeta voipRecordMetaFromContact = VoipRecordMeta.fromJSON(fromContent);
               chatMessage = MessageExt.createChatMsgEntity_INCOME_VOIPRECORD(fromUid, fromNickName, voipRecordMetaFromContact, time);
               break;
		   case 91:
			   chatMessage = MessageExt.createChatMsgEntity_INCOME_REVOKE(fromUid, fromContent, time);
			   break;
		   case 90:
			   chatMessage = MessageExt.createChatMsgEntity_INCOME_SYSTEAMINFO(fromUid, fromContent, time);
			   break;
			   // Unknown type codes fall back to a plain text message built from the raw body.
			   default:
		   chatMessage = MessageExt.createChatMsgEntity_INCOME_TEXT(fromUid, fromNickName, fromContent, time);
       }

       return chatMessage;
   }
}
