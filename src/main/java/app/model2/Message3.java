/*
 * Models one message as mapped by Gson: its identity, sender details, status, reply and recipient
 * data, content as BBCode and HTML, and an optional attached event. Three of the four constructors
 * fill different subsets of fields, and any field not passed keeps its declared default of 0,
 * false, null or an empty list. Equality and hashing use only the id, so two instances with the
 * same id count as one in sets and maps even when their other fields differ. After construction
 * only the folder, id, tag, HTML content and status can change.
 */
package app.model2;

import app.schedule2.EventList;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Message3 implements Serializable{
    /**
     * Nothing in this class reads these four type codes; they are static but not final, so every
     * caller shares one value.
     */
    public static int DEFAULT_TYPE_SEVEN = 7;
    public static int DEFAULT_TYPE_FIFTEEN = 15;
    public static int DEFAULT_TYPE_SIXTEEN = 16;
    public static int DEFAULT_TYPE_SEVENTEEN = 17;

    @SerializedName("Id")
    private int messageId = 0;
    @SerializedName("Subject")
    private String subject = null;
    @SerializedName("TimeStamp")
    private Date timeStamp = null;
    @SerializedName("folder")
    private String folder = null;
    @SerializedName("SenderId")
    private int senderId = 0;
    @SerializedName("SenderType")
    private int senderType = 0;
    @SerializedName("Sender")
    private String sender = null;
    @SerializedName("Status")
    private int status = 0;
    @SerializedName("Replies")
    private int replies = 0;
    @SerializedName("AllowForward")
    private boolean allowForward = false;
    /**
     * Both lists start empty, but the longest constructor stores whatever list it is given,
     * including null, without copying it.
     */
    @SerializedName("ReplyList")
    private List<Message2> replyList = new ArrayList<Message2>();
    @SerializedName("RecipientCount")
    private int recipientCount = 0;
    @SerializedName("Recipients")
    private List<String> recipients = new ArrayList<String>();
    @SerializedName("ContentBBCode")
    private String contentBBCode = null;
    /**
     * The JSON key "isEvent" fills this boolean, while the similar key "event" fills the EventList
     * in messageEvent.
     */
    @SerializedName("isEvent")
    private boolean event = false;
    /**
     * Unlike the other fields, tag has no annotation, so Gson uses the field name itself as its
     * key; within this class only setTag changes it.
     */
    private String tag = null;

    @SerializedName("SenderStudentName")
    private String senderStudentName;
    @SerializedName("SenderPasswdID")
    private int senderPasswdId;
    @SerializedName("SenderGuardianName")
    private String senderGuardianName;
    @SerializedName("AllowCollatedReply")
    private boolean allowCollatedReply;
    @SerializedName("ContentHtml")
    private String contentHtml;
    @SerializedName("event")
    private EventList messageEvent;

    /**
     * The parameter order differs from the longer constructors: senderPasswdId comes before
     * senderGuardianName here and after it there. Content, event and reply fields keep their
     * defaults.
     */
    public Message3(int messageId, String subject, Date timeStamp, String folder, int senderId, int senderType, String sender, int status, int replies, String senderStudentName, int senderPasswdId, String senderGuardianName) {
        this.messageId = messageId;
        this.subject = subject;
        this.timeStamp = timeStamp;
        this.folder = folder;
        this.senderId = senderId;
        this.senderType = senderType;
        this.sender = sender;
        this.status = status;
        this.replies = replies;
        this.senderStudentName = senderStudentName;
        this.senderPasswdId = senderPasswdId;
        this.senderGuardianName = senderGuardianName;
    }

    /**
     * Adds the collated-reply flag, the HTML content and the event. Forward permission, the reply
     * list, the recipients and the BBCode keep their defaults.
     */
    public Message3(int messageId, String subject, Date timeStamp, String folder, int senderId, int senderType, String sender, int status, int replies, String senderStudentName, String senderGuardianName, int senderPasswdId, boolean allowCollatedReply, String contentHtml, boolean event, EventList messageEvent) {
        this.messageId = messageId;
        this.subject = subject;
        this.timeStamp = timeStamp;
        this.folder = folder;
        this.senderId = senderId;
        this.senderType = senderType;
        this.sender = sender;
        this.status = status;
        this.replies = replies;
        this.senderGuardianName = senderGuardianName;
        this.senderStudentName = senderStudentName;
        this.senderPasswdId = senderPasswdId;
        this.allowCollatedReply = allowCollatedReply;
        this.contentHtml = contentHtml;
        this.event = event;
        this.messageEvent = messageEvent;
    }

    /**
     * Sets only the id, so the result can serve as a lookup key, because equals compares ids
     * alone.
     */
    public Message3(int messageId) {
        this.messageId = messageId;
    }

    /**
     * Sets every field except tag. The caller's lists are stored as they are, so later changes to
     * them show through getReplyList and getRecipients.
     */
    public Message3(int messageId, String subject, Date timeStamp, String folder, int senderId, int senderType, String sender, int status, int replies, String senderStudentName, String senderGuardianName, int senderPasswdId, boolean allowCollatedReply, boolean allowForward, List<Message2> replyList, int recipientCount, List<String> recipients, String contentBBCode, String contentHtml, boolean event, EventList messageEvent) {
        this.messageId = messageId;
        this.subject = subject;
        this.timeStamp = timeStamp;
        this.folder = folder;
        this.senderId = senderId;
        this.senderType = senderType;
        this.sender = sender;
        this.status = status;
        this.replies = replies;
        this.senderGuardianName = senderGuardianName;
        this.senderStudentName = senderStudentName;
        this.senderPasswdId = senderPasswdId;
        this.allowCollatedReply = allowCollatedReply;
        this.allowForward = allowForward;
        this.replyList = replyList;
        this.recipientCount = recipientCount;
        this.recipients = recipients;
        this.contentBBCode = contentBBCode;
        this.contentHtml = contentHtml;
        this.event = event;
        this.messageEvent = messageEvent;
    }

    public String getContentHtml() {
        return contentHtml;
    }

    public EventList getMessageEvent() {
        return messageEvent;
    }

    public String getFolder() {
        return folder;
    }

    public int getId() {
        return messageId;
    }

    public String getTag() {
        return tag;
    }

    @Override
    public boolean equals(Object obj) {
        // A null argument fails instanceof and yields false.
        if (obj instanceof Message3) {
            return ((Message3) obj).getId() == getId();
        }
        return false;
    }

    @Override
    public int hashCode() {
        return getId();
    }

    public List<String> getRecipients() {
        return recipients;
    }

    public int getReplies() {
        return replies;
    }

    public List<Message2> getReplyList() {
        return replyList;
    }
    public String getSender() {
        return sender;
    }

    public String getSenderGuardianName() {
        return senderGuardianName;
    }

    public int getSenderId() {
        return senderId;
    }

    public int getSenderPasswdId() {
        return senderPasswdId;
    }

    public String getSenderStudentName() {
        return senderStudentName;
    }

    public int getSenderType() {
        return senderType;
    }

    public int getStatus() {
        return status;
    }

    public String getSubject() {
        return subject;
    }

    public Date getTimeStamp() {
        return timeStamp;
    }

    public boolean isAllowCollatedReply() {
        return allowCollatedReply;
    }

    public boolean isEvent() {
        return event;
    }

    public void setContentHtml(String contentHtml) {
        this.contentHtml = contentHtml;
    }

    public void setFolder(String folder) {
        this.folder = folder;
    }

    /**
     * Changing the id changes equals and hashCode. Do not change it while the instance is a key in
     * a hash-based set or map, or lookups will miss it.
     */
    public void setMessageId(int messageId) {
        this.messageId = messageId;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * Updates this same instance rather than a copy and returns it, so calls can chain, as in new
     * Message3(5).withStatus(2).
     */
    public Message3 withStatus(int status) {
        this.status = status;
        return this;
    }
}
