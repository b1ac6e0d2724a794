/*
 * Holds one chat message as an ActiveAndroid row, with private fields behind plain getters and
 * setters. The four-argument constructor builds a new message and stamps its send time. The
 * no-argument constructor serves row loading and leaves every field null.
 */
package com.calnonix.db.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.calnonix.constants.AppConstants;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Chat message row in table chat_messages. Queries must use the annotation column names, which
 * differ from the field names from, to, sent, delivered and read.
 */
@Table(name = "chat_messages")
public class ChatMessage extends Model {

    /**
     * messageId is its own column, apart from the row id that ActiveAndroid's Model keeps, and
     * neither constructor sets it.
     */
    @Column(name = "messageId")
    private Integer messageId;

    @Column(name = "origin")
    private String origin;

    @Column(name = "user_from")
    private Integer from;

    @Column(name = "user_to")
    private Integer to;

    @Column(name = "message")
    private String message;

    @Column(name = "sent_time")
    private String sent;

    @Column(name = "delivered_time")
    private String delivered;

    @Column(name = "read_time")
    private String read;

    /**
     * This is a boxed Boolean, so it can be null as well as true or false, and callers that unbox
     * it must handle null.
     */
    @Column(name = "first_of_day")
    private Boolean firstOfDay;

    /**
     * Stamps sent with the device's current local time as zero-padded yyyy-MM-dd HH:mm:ss, so
     * strings from one time zone sort in time order. delivered and read start null, and messageId
     * and firstOfDay stay unset.
     */
    public ChatMessage(String origin, Integer from, Integer to, String message) {
        super();
        this.origin = origin;
        this.from = from;
        this.to = to;
        this.message = message;
        // A fresh SimpleDateFormat is made for each message because that class is not thread-safe,
        // and one instance shared across threads could corrupt its output.
        SimpleDateFormat sdf = new SimpleDateFormat(AppConstants.DATE_FORMAT);
        this.sent = sdf.format(new Date());
        this.delivered = null;
        this.read = null;
    }

    /**
     * Kept so that ActiveAndroid can create instances reflectively when it loads rows.
     */
    public ChatMessage() {
        super();
    }

    public Integer getMessageId() {
        return messageId;
    }

    public void setMessageId(Integer messageId) {
        this.messageId = messageId;
    }

    public String getOrigin() {
        return origin;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public Integer getFrom() {
        return from;
    }

    public void setFrom(Integer from) {
        this.from = from;
    }

    public Integer getTo() {
        return to;
    }

    public void setTo(Integer to) {
        this.to = to;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getSent() {
        return sent;
    }

    public void setSent(String sent) {
        this.sent = sent;
    }

    public String getDelivered() {
        return delivered;
    }

    public void setDelivered(String delivered) {
        this.delivered = delivered;
    }

    public String getRead() {
        return read;
    }

    public void setRead(String read) {
        this.read = read;
    }

    public Boolean getFirstOfDay() {
        return firstOfDay;
    }

    public void setFirstOfDay(Boolean firstOfDay) {
        this.firstOfDay = firstOfDay;
    }

    @Override
    public String toString() {
        // firstOfDay is left out of the text, and a null delivered or read time prints as 'null'
        // in quotes.
        return "ChatMessage{" +
                "messageId=" + messageId +
                ", origin='" + origin + '\'' +
                ", from=" + from +
                ", to=" + to +
                ", message='" + message + '\'' +
                ", sent='" + sent + '\'' +
                ", delivered='" + delivered + '\'' +
                ", read='" + read + '\'' +
                '}';
    }
}
