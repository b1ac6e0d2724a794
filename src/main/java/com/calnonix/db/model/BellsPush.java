/*
 * Maps one row of table bells_push through ActiveAndroid. Each @Column field is stored under its
 * annotation name, and the getters and setters only read and write those same public fields.
 * status, like and blocked hold enum values, while received, sent, handset_delivered and
 * read_confirmed are plain strings that the class never parses. Two instances are equal only when
 * Model's own equality holds and id_push, id_client and id_user all match, and hashCode mixes
 * exactly those inputs so the two stay consistent.
 */
package com.calnonix.db.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.calnonix.beans.enums.EnumMessagesStatus.status;
import com.calnonix.beans.enums.EnumResponse.response;

@SuppressWarnings("unused")
@Table(name = "bells_push")
public class BellsPush extends Model {

    /**
     * Together with id_client and id_user, this is one of the three fields that decide equals and
     * hashCode; no other column affects equality.
     */
    @Column(name = "id_push")
    public Integer id_push;

    @Column(name = "id_client")
    public Integer id_client;

    @Column(name = "id_user")
    public Integer id_user;

    @Column(name = "country_code")
    public String country_code;

    @Column(name = "number")
    public String number;

    @Column(name = "subject")
    public String subject;

    @Column(name = "message")
    public String message;

    /**
     * received, sent, handset_delivered and read_confirmed are kept as raw strings, so any
     * ordering or date logic has to parse them outside this class.
     */
    @Column(name = "received")
    public String received;

    /**
     * Typed as the status enum, so only its constants or null can be assigned.
     */
    @Column(name = "status")
    public status status;

    @Column(name = "sent")
    public String sent;

    @Column(name = "handset_delivered")
    public String handset_delivered;

    @Column(name = "read_confirmed")
    public String read_confirmed;

    @Column(name = "avatar")
    public String avatar;

    @Column(name = "image")
    public String image;

    @Column(name = "reply")
    public String reply;

    /**
     * like and blocked share the response enum type, so each holds one of its constants or null.
     */
    @Column(name = "like")
    public response like;

    @Column(name = "blocked")
    public response blocked;

    @Column(name = "id_reply")
    public Integer id_reply;

    @Column(name = "id_plan")
    public Integer id_plan;

    @Column(name = "id_aplication")
    public Integer id_aplication;

    @Column(name = "idsms")
    public String idsms;

    @Column(name = "ip")
    public String ip;

    @Column(name = "important")
    public Integer important;

    /**
     * ActiveAndroid creates instances reflectively when it loads rows, so this no-argument
     * constructor must stay; every field then starts null.
     */
    public BellsPush() {
    }

    /**
     * Copies each argument straight into the matching field with no checks, so nulls are accepted;
     * the object exists only in memory until Model's save() is called.
     */
    public BellsPush(Integer id_push, Integer id_client, Integer id_user, String country_code, String number, String subject, String message, String received, status status, String sent, String handset_delivered, String read_confirmed, String avatar, String image, String reply, response like, response blocked, Integer id_reply, Integer id_plan, Integer id_aplication, String idsms, String ip, Integer important) {
        this.id_push = id_push;
        this.id_client = id_client;
        this.id_user = id_user;
        this.country_code = country_code;
        this.number = number;
        this.subject = subject;
        this.message = message;
        this.received = received;
        this.status = status;
        this.sent = sent;
        this.handset_delivered = handset_delivered;
        this.read_confirmed = read_confirmed;
        this.avatar = avatar;
        this.image = image;
        this.reply = reply;
        this.like = like;
        this.blocked = blocked;
        this.id_reply = id_reply;
        this.id_plan = id_plan;
        this.id_aplication = id_aplication;
        this.idsms = idsms;
        this.ip = ip;
        this.important = important;
    }

    public Integer getId_push() {
        return id_push;
    }

    /**
     * Changing id_push, id_client or id_user while the object sits in a HashSet or serves as a
     * HashMap key changes its hash and breaks later lookups.
     */
    public void setId_push(Integer id_push) {
        this.id_push = id_push;
    }

    public Integer getId_client() {
        return id_client;
    }

    public void setId_client(Integer id_client) {
        this.id_client = id_client;
    }

    public Integer getId_user() {
        return id_user;
    }

    public void setId_user(Integer id_user) {
        this.id_user = id_user;
    }

    public String getCountry_code() {
        return country_code;
    }

    public void setCountry_code(String country_code) {
        this.country_code = country_code;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getReceived() {
        return received;
    }

    public void setReceived(String received) {
        this.received = received;
    }

    public status getStatus() {
        return status;
    }

    public void setStatus(status status) {
        this.status = status;
    }

    public String getSent() {
        return sent;
    }

    public void setSent(String sent) {
        this.sent = sent;
    }

    public String getHandset_delivered() {
        return handset_delivered;
    }

    public void setHandset_delivered(String handset_delivered) {
        this.handset_delivered = handset_delivered;
    }

    public String getRead_confirmed() {
        return read_confirmed;
    }

    public void setRead_confirmed(String read_confirmed) {
        this.read_confirmed = read_confirmed;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getReply() {
        return reply;
    }

    public void setReply(String reply) {
        this.reply = reply;
    }

    public response getLike() {
        return like;
    }

    public void setLike(response like) {
        this.like = like;
    }

    public response getBlocked() {
        return blocked;
    }

    public void setBlocked(response blocked) {
        this.blocked = blocked;
    }

    public Integer getId_reply() {
        return id_reply;
    }

    public void setId_reply(Integer id_reply) {
        this.id_reply = id_reply;
    }

    public Integer getId_plan() {
        return id_plan;
    }

    public void setId_plan(Integer id_plan) {
        this.id_plan = id_plan;
    }

    public Integer getId_aplication() {
        return id_aplication;
    }

    public void setId_aplication(Integer id_aplication) {
        this.id_aplication = id_aplication;
    }

    public String getIdsms() {
        return idsms;
    }

    public void setIdsms(String idsms) {
        this.idsms = idsms;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public Integer getImportant() {
        return important;
    }

    public void setImportant(Integer important) {
        this.important = important;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses an exact class match rather than instanceof, so a subclass instance never equals a
        // BellsPush, even with the same ids.
        if (o == null || getClass() != o.getClass()) return false;
        // Model's own equality must hold as well; the field checks below only narrow the result
        // further.
        if (!super.equals(o)) return false;

        BellsPush that = (BellsPush) o;

        // This is a null-safe comparison: two nulls count as equal, but a null against a value
        // does not. For example, ids 5, 9 and null on both sides pass all three checks, whatever
        // the message text.
        if (id_push != null ? !id_push.equals(that.id_push) : that.id_push != null) return false;
        if (id_client != null ? !id_client.equals(that.id_client) : that.id_client != null) return false;
        // The double negation returns true exactly when id_user matches under the same null rule.
        return !(id_user != null ? !id_user.equals(that.id_user) : that.id_user != null);

    }

    @Override
    public int hashCode() {
        // Starting from Model's hash keeps objects that are equal under equals in agreement on
        // this part of the hash too.
        int result = super.hashCode();
        // Uses the usual 31 multiplier, and a null id adds 0. With a starting hash h and ids 5, 9
        // and null, the result is ((h*31+5)*31+9)*31, and int overflow simply wraps.
        result = 31 * result + (id_push != null ? id_push.hashCode() : 0);
        result = 31 * result + (id_client != null ? id_client.hashCode() : 0);
        result = 31 * result + (id_user != null ? id_user.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // String fields are wrapped in single quotes, so a null string shows as 'null', while
        // Integer and enum fields print bare.
        return "BellsPush{" +
                "id_push=" + id_push +
                ", id_client=" + id_client +
                ", id_user=" + id_user +
                ", country_code='" + country_code + '\'' +
                ", number='" + number + '\'' +
                ", subject='" + subject + '\'' +
                ", message='" + message + '\'' +
                ", received='" + received + '\'' +
                ", status=" + status +
                ", sent='" + sent + '\'' +
                ", handset_delivered='" + handset_delivered + '\'' +
                ", read_confirmed='" + read_confirmed + '\'' +
                ", avatar='" + avatar + '\'' +
                ", image='" + image + '\'' +
                ", reply='" + reply + '\'' +
                ", like=" + like +
                ", blocked=" + blocked +
                ", id_reply=" + id_reply +
                ", id_plan=" + id_plan +
                ", id_aplication=" + id_aplication +
                ", idsms='" + idsms + '\'' +
                ", ip='" + ip + '\'' +
                ", important=" + important +
                '}';
    }
}
