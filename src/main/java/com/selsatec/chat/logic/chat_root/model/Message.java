/*
 * Represents one chat message: sender, time, text, type, send and download progress, plus quote
 * data inherited from QuoteMeta. The text of file, contact, location, call record and revoke
 * messages holds JSON, which getTextObject turns into the matching meta object by msgType, and
 * getQuoteContentObject does the same for the quoted content. Whether a message is outgoing is
 * decided against the current user id from NetworkState, and that decides which forward, quote and
 * revoke actions are offered.
 */
package com.selsatec.chat.logic.chat_root.model;

import com.selvanor.chat.http.logic.dto.TimeToolKit;
import com.selvanor.chat.im.dto.QuoteMeta;
import com.selvanor.chat.im.dto.RevokedMeta;

import network.NetworkState;

import java.io.Serializable;

public class Message
        extends QuoteMeta
        implements Serializable {
    protected String senderId;
    protected String senderDisplayName;
    protected long date;
    protected String text;
    /**
     * Type code read by parseTextObject and isControl; 90 and 91 are the control types.
     */
    protected int msgType = 0;
    protected String fingerPrintOfProtocal = null;
    protected String fingerPrintOfParent = null;
    /**
     * Holds a SendStatus value; 0 is sending, and 1 (beReceived) unlocks forwarding and revoking
     * of outgoing messages.
     */
    protected int sendStatus = 0;
    /**
     * Holds a SendStatusSecondary value.
     */
    protected int sendStatusSecondary = 0;
    protected int sendStatusSecondaryProgress = 0;
    /**
     * Each message starts with its own DownloadStatus in the NONE state.
     */
    protected DownloadStatus downloadStatus = new DownloadStatus();

    protected boolean forwardOutgoing = false;


    //Control properties
    protected transient boolean showTopTime = false;
    /**
     * Both control flags are transient, so serialization skips them and they come back false after
     * deserializing.
     */
    protected transient boolean highlightOnce = false;

    public Message() {
    }

    public boolean isOutgoing() {
        return isOutgoing(this.senderId);
    }

    /**
     * A null sender is never outgoing; otherwise the id must equal the logged-in user id from
     * NetworkState.
     */
    public static boolean isOutgoing(String senderId) {
        if (senderId == null) {
            return false;
        }
        return senderId.equals(NetworkState.getInstance().getUserId());
    }

    public Message(String senderId, String senderDisplayName, long date, String text, int msgType) {
        // Delegates with sendStatusSecondary 0, the none value.
        this(senderId, senderDisplayName, date, text, msgType, 0);
    }

    public Message(String senderId, String senderDisplayName, long date, String text, int msgType, int sendStatusSecondary) {
        this.senderId = senderId;
        this.senderDisplayName = senderDisplayName;
        this.date = date;
        this.text = text;
        this.msgType = msgType;
        this.sendStatusSecondary = sendStatusSecondary;
    }

    /**
     * Returns the parsed meta object for the listed types and the raw string for every other type,
     * and null text gives null; types 5 and 6 both parse as FileMeta.
     */
    private static Object parseTextObject(int msgType, String text) {
        if (text != null) {
            // Converts the text content into the object matching the message type
            if (msgType == 5)
                return FileMeta.fromJSON(text);
            else if (msgType == 6)
                return FileMeta.fromJSON(text);
            else if (msgType == 7)
                return ContactMeta.fromJSON(text);
            else if (msgType == 8)
                return LocationMeta.fromJSON(text);
            else if (msgType == 9)
                return VoipRecordMeta.fromJSON(text);
            else if (msgType == 91)
                return RevokedMeta.fromJSON(text);
        }
        return text;
    }

    public long getDate() {
        return this.date;
    }

    public String getDateHuman() {
        return TimeToolKit.getTimeStringAutoShort2(TimeToolKit.getDateTime(this.date), true, true);
    }

    public DownloadStatus getDownloadStatus() {
        return this.downloadStatus;
    }

    public String getFingerPrintOfParent() {
        return this.fingerPrintOfParent;
    }

    public String getFingerPrintOfProtocal() {
        return this.fingerPrintOfProtocal;
    }

    public int getMsgType() {
        return this.msgType;
    }

    /**
     * quote_type and the quoted content come from QuoteMeta, and the same type mapping applies to
     * them.
     */
    public Object getQuoteContentObject() {
        return parseTextObject(this.quote_type, getQuote_content());
    }

    public int getSendStatus() {
        return this.sendStatus;
    }

    public int getSendStatusSecondary() {
        return this.sendStatusSecondary;
    }

    public int getSendStatusSecondaryProgress() {
        return this.sendStatusSecondaryProgress;
    }

    public String getSenderDisplayName() {
        return this.senderDisplayName;
    }

    public String getSenderId() {
        return this.senderId;
    }

    public String getText() {
        return this.text;
    }

    public Object getTextObject() {
        // Callers must check msgType before casting, since the result is a String for types with
        // no meta class.
        return parseTextObject(this.msgType, getText());
    }

    public boolean isControl() {
        return (this.msgType == 90) || (this.msgType == 91);
    }

    /**
     * Example: an incoming text message can be forwarded at once, an outgoing one only after
     * sendStatus reaches 1, and control messages and type 9 never.
     */
    public boolean isForwardEnabled() {
        if ((isControl()) || (this.msgType == 9))
            return false;
        if ((this.sendStatus == 1 && isOutgoing()) || (!isOutgoing())) {
            return true;
        }
        return false;
    }

    public boolean isForwardOutgoing() {
        return this.forwardOutgoing;
    }

    public boolean isHighlightOnce() {
        return this.highlightOnce;
    }

    /**
     * Quoting follows exactly the forwarding rule.
     */
    public boolean isQuoteEnabled() {
        return isForwardEnabled();
    }

    public boolean isRevokeEnabled() {
        // Only the sender's own non-control messages can be revoked, and only once sendStatus is
        // 1.
        if ((!isControl()) && (isOutgoing())) {
            return this.sendStatus == 1;
        }
        return false;
    }

    public boolean isShowTopTime() {
        return this.showTopTime;
    }

    public void setDate(long date) {
        this.date = date;
    }

    /**
     * Returns this so both fingerprints can be set in one chain.
     */
    public Message setFingerPrintOfParent(String fingerPrintOfParent) {
        this.fingerPrintOfParent = fingerPrintOfParent;
        return this;
    }

    public Message setFingerPrintOfProtocal(String fingerPrintOfProtocal) {
        this.fingerPrintOfProtocal = fingerPrintOfProtocal;
        return this;
    }

    public void setForwardOutgoing(boolean forwardOutgoing) {
        this.forwardOutgoing = forwardOutgoing;
    }

    public void setHighlightOnce(boolean highlightOnce) {
        this.highlightOnce = highlightOnce;
    }

    public void setMsgType(int msgType) {
        this.msgType = msgType;
    }

    public void setSendStatus(int sendStatus) {
        this.sendStatus = sendStatus;
    }

    public void setSendStatusSecondary(int sendStatusSecondary) {
        this.sendStatusSecondary = sendStatusSecondary;
    }

    public void setSendStatusSecondaryProgress(int sendStatusSecondaryProgress) {
        this.sendStatusSecondaryProgress = sendStatusSecondaryProgress;
    }

    public void setSenderDisplayName(String senderDisplayName) {
        this.senderDisplayName = senderDisplayName;
    }

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    public void setShowTopTime(boolean showTopTime) {
        this.showTopTime = showTopTime;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String toString() {
        return "[senderId=" + this.senderId + ", senderDisplayName=" + this.senderDisplayName + ", date=" + this.date + ", text=" + this.text + ", msgType=" + this.msgType + ", fingerPrintOfProtocal=" + this.fingerPrintOfProtocal + ", fingerPrintOfParent=" + this.fingerPrintOfParent + ", highlightOnce=" + this.highlightOnce + ", forwardOutgoing" + this.forwardOutgoing + "]";
    }

    /**
     * Download state kept apart from send state; status holds one of the constants below, and both
     * status and progress start at 0.
     */
    public static class DownloadStatus implements Serializable {
        public static final int NONE = 0;
        public static final int PROCESSING = 1;
        public static final int PROCESS_OK = 2;
        public static final int PROCESS_FAILD = 3;
        private int status = 0;
        private int progress = 0;

        public int getProgress() {
            return this.progress;
        }

        public int getStatus() {
            return this.status;
        }

        public void setProgress(int progress) {
            this.progress = progress;
        }

        public void setStatus(int status) {
            this.status = status;
        }
    }

    /**
     * Values stored in sendStatus.
     */
    public static abstract interface SendStatus {
        public static final int sending = 0;
        public static final int beReceived = 1;
        public static final int sendFaild = 2;
    }

    /**
     * Values stored in sendStatusSecondary; the five-argument constructor uses none.
     */
    public static abstract interface SendStatusSecondary {
        public static final int none = 0;
        public static final int pending = 1;
        public static final int processing = 2;
        public static final int processOk = 3;
        public static final int processFaild = 4;
    }

    /**
     * Callbacks matching three of the SendStatusSecondary states.
     */
    public static abstract interface SendStatusSecondaryResult {
        public abstract void processFaild();

        public abstract void processOk();

        public abstract void processing();
    }
}
