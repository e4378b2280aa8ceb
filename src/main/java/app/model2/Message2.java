/*
 * Models one chat message with its id, HTML content kept in three versions, timestamp, sender
 * data, send status, encryption result, attachments and a decrypted flag. The constructor copies
 * the given HTML into the current, original and no-encryption fields, after which they can
 * diverge. contentHtml changes through setContentHtml or setHtml and contentHtmlOriginalNoEnc
 * through its own setter. contentHtmlOriginal stays as constructed. fromMessage converts a
 * Message3 into this form.
 */
package app.model2;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Message2 implements Serializable {
    /**
     * Status strings shared by every message; a new message starts with the same text as
     * sentStatus, and setSendStatus may store any string.
     */
    public static String sendingStatus = "sending";
    public static String pendingStatus = "pending";
    public static String failedStatus = "failed";
    public static String sentStatus = "sent";
    @com.google.gson.annotations.SerializedName("Id")
    private String id = "";
    @com.google.gson.annotations.SerializedName("ContentHtml")
    private String contentHtml = "";
    @com.google.gson.annotations.SerializedName("ContentHtmlOriginal")
    private String contentHtmlOriginal = "";
    @com.google.gson.annotations.SerializedName("ContentHtmlOriginalNoEnc")
    private String contentHtmlOriginalNoEnc = "";
    @com.google.gson.annotations.SerializedName("TimeStamp")
    private Date timeStamp = null;
    @com.google.gson.annotations.SerializedName("SenderId")
    private int senderId = 0;
    @com.google.gson.annotations.SerializedName("SenderType")
    private int senderType = 0;
    @com.google.gson.annotations.SerializedName("Sender")
    private String sender = null;
    @com.google.gson.annotations.SerializedName("sendStatus")
    private String sendStatus =
            "sent";
    /**
     * Starts at -2 and changes only through setEncryptResult.
     */
    @com.google.gson.annotations.SerializedName("encryptResult")
    private int encryptResult = -2;
    @com.google.gson.annotations.SerializedName("attachments")
    private List<FileInfo> attachments = new ArrayList<>();
    private boolean decrypted = false;

    /**
     * All three content fields start equal to contentHtml; attachments start as an empty list and
     * the status as sent.
     */
    public Message2(String id, String contentHtml, Date timeStamp, int senderId, int senderType, String sender) {
        this.id = id;
        this.contentHtml = contentHtml;
        this.contentHtmlOriginal = contentHtml;
        this.contentHtmlOriginalNoEnc = contentHtml;
        this.timeStamp = timeStamp;
        this.senderId = senderId;
        this.senderType = senderType;
        this.sender = sender;
    }

    public List<FileInfo> getAttachments() {
        return attachments;
    }

    public String getContentHtml() {
        return contentHtml;
    }

    /**
     * Returns the same field as getContentHtmlOriginal.
     */
    public String getOriginalContent() {
        return contentHtmlOriginal;
    }

    public String getContentHtmlOriginal() {
        return contentHtmlOriginal;
    }

    public String getId() {
        return id;
    }

    public String getSendStatus() {
        return sendStatus;
    }

    public String getSender() {
        return sender;
    }

    public int getSenderId() {
        return senderId;
    }

    public int getSenderType() {
        return senderType;
    }

    public Date getTimeStamp() {
        return timeStamp;
    }

    public String getContentHtmlOriginalNoEnc() {
        return contentHtmlOriginalNoEnc;
    }

    public boolean isDecrypted() {
        return decrypted;
    }

    public void setAttachments(List<FileInfo> attachments) {
        this.attachments = attachments;
    }

    public void setContentHtml(String contentHtml) {
        this.contentHtml = contentHtml;
    }

    /**
     * Writes the same field as setContentHtml; the two are interchangeable.
     */
    public void setHtml(String html) {
        this.contentHtml = html;
    }

    public void setContentHtmlOriginalNoEnc(String contentHtmlOriginalNoEnc) {
        this.contentHtmlOriginalNoEnc = contentHtmlOriginalNoEnc;
    }

    public void setEncryptResult(int encryptResult) {
        this.encryptResult = encryptResult;
    }

    public void setDecrypted(boolean decrypted) {
        this.decrypted = decrypted;
    }

    /**
     * The Message3 numeric id becomes a string, so 42 becomes "42", and its HTML fills all three
     * content fields through the constructor; status, encryption result and attachments keep their
     * defaults.
     */
    public static Message2 fromMessage(Message3 message3) {
        return new Message2(String.valueOf(message3.getId()), message3.getContentHtml(), message3.getTimeStamp(), message3.getSenderId(),
                message3.getSenderType(), message3.getSender());
    }

    public void setSendStatus(String sendStatus) {
        this.sendStatus = sendStatus;
    }
}
