/*
 * Stores and queries chat messages through ActiveAndroid. A conversation is a pair made of a
 * user-side id and a client-side id: User-origin rows hold that pair as user_from/user_to,
 * Client-origin rows hold it swapped, and every conversation query matches both forms. Server
 * messages arrive through saveChatMessageList or updateChatMessageList, and both use messageExists
 * to choose between refreshing the stored times and inserting through saveChatMessage.
 */
package com.calnonix.db.controllers;

import android.content.Context;
import android.util.Log;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Select;
import com.calnonix.component.BadgeUtils;
import com.calnonix.constants.AppConstants;
import com.calnonix.db.model.ChatMessage;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ChatMessageCtrl {

    public ChatMessageCtrl() {

    }

    public ChatMessage getById(Integer idChatMessage) {
        return new Select().from(ChatMessage.class).where("messageId=?", idChatMessage).executeSingle();
    }

    public boolean messageExists(Integer idChatMessage) {
        Integer count = new Select().from(ChatMessage.class).where("messageId=?", idChatMessage).count();

        return (count == null || count <= 0) ? false : true;
    }

    /**
     * fromUser is the user-side id and toUser the client-side id. strDate may be a full
     * DATE_FORMAT timestamp, because parse reads only the leading day part and ignores the rest;
     * format then turns it back into day text, which becomes a LIKE prefix on sent_time. If
     * parsing fails, count stays 0 and the result is false.
     */
    public boolean messageExistsForDate(Integer fromUser, Integer toUser, String strDate) {
        Integer count = 0;
        SimpleDateFormat sdf = new SimpleDateFormat(AppConstants.SHORT_DATE_FORMAT);
        try {
            Date messageDate = sdf.parse(strDate);

            count = new Select()
                    .from(ChatMessage.class)
                    .where("((origin = 'User' AND user_from = " + fromUser + " AND user_to = " + toUser + ") " +
                            "OR (origin = 'Client' AND user_from = " + toUser + " AND user_to = " + fromUser + "))")
                    .and("sent_time like '" + sdf.format(messageDate) + "%'").count();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return (count == null || count <= 0) ? false : true;
    }

    /**
     * Counts both directions of one conversation: the or clause adds the Client-origin rows of the
     * same pair with its ids swapped.
     */
    public int countTotalMessages(Integer fromUser, Integer toUser) {
        return new Select()
                .from(ChatMessage.class)
                .where("origin = 'User' AND user_from = ? AND user_to = ?", fromUser, toUser)
                .or("origin = 'Client' AND user_from = ? AND user_to = ?", toUser, fromUser)
                .count();
    }

    /**
     * origin must be non-null, since equals is called on it. The two ternaries map either origin
     * onto the same pair: a User message from 3 to 7 and a Client message from 7 to 3 both give
     * fromUser 3 and toUser 7.
     */
    public ChatMessage saveChatMessage(com.calnonix.beans.ChatMessage chatMessage) {
        ChatMessage chatMessageSaved = new ChatMessage();
        chatMessageSaved.setMessageId(chatMessage.messageId);
        chatMessageSaved.setOrigin(chatMessage.origin);
        chatMessageSaved.setMessage(chatMessage.message);
        chatMessageSaved.setFrom(chatMessage.from);
        chatMessageSaved.setTo(chatMessage.to);
        chatMessageSaved.setSent(chatMessage.sent);
        chatMessageSaved.setDelivered(chatMessage.delivered);
        chatMessageSaved.setRead(chatMessage.read);

        Integer fromUser = (chatMessage.origin.equals(com.calnonix.beans.ChatMessage.Origin.USER.getOrigin())) ? chatMessage.from : chatMessage.to;
        Integer toUser = (chatMessage.origin.equals(com.calnonix.beans.ChatMessage.Origin.CLIENT.getOrigin())) ? chatMessage.from : chatMessage.to;
        // The day check runs before save, so the new row never counts itself; when no earlier
        // message exists that day, the row becomes the first of the day.
        if (!messageExistsForDate(fromUser, toUser, chatMessage.sent)) {
            chatMessageSaved.setFirstOfDay(true);
        } else {
            chatMessageSaved.setFirstOfDay(false);
        }

        chatMessageSaved.save();

        return chatMessageSaved;
    }

    public List<ChatMessage> saveChatMessageList(List<com.calnonix.beans.ChatMessage> chatMessageList) {
        ActiveAndroid.beginTransaction();
        List<ChatMessage> chatMessages = new ArrayList<ChatMessage>();
        try {
            for (com.calnonix.beans.ChatMessage beanChatMessage : chatMessageList) {

                // For a message already stored, only the sent, delivered and read times are
                // refreshed; origin, text and ids keep their stored values.
                if (messageExists(beanChatMessage.messageId)) {
                    Log.i("Chat", "Obteniendo mensaje" + getById(beanChatMessage.messageId).toString());
                    ChatMessage chatMessageSaved = getById(beanChatMessage.messageId);
                    chatMessageSaved.setSent(beanChatMessage.sent);
                    chatMessageSaved.setDelivered(beanChatMessage.delivered);
                    chatMessageSaved.setRead(beanChatMessage.read);
                    chatMessageSaved.save();

                    chatMessages.add(chatMessageSaved);
                } else {
                    chatMessages.add(saveChatMessage(beanChatMessage));
                }

            }
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }

        return chatMessages;
    }

    /**
     * actualChatMessages is changed in place: matching entries get new times, and new messages are
     * appended once stored. The list must be sorted by ascending messageId for the binary search.
     * The result is true when a message was inserted or when a User-origin message has just gained
     * a read time.
     */
    public boolean updateChatMessageList(Context context, List<ChatMessage> actualChatMessages, List<com.calnonix.beans.ChatMessage> listaMensajesServidor) {
        boolean hayNuevos = false;
        int storedCount = actualChatMessages.size();
        ActiveAndroid.beginTransaction();
        try {
            ChatMessage chatMessageSaved = null;
            for (com.calnonix.beans.ChatMessage beanChatMessage : listaMensajesServidor) {
                if (messageExists(beanChatMessage.messageId)) {

                    int indexOfFoundedChatMessage = findMessageIndexByBinarySearch(actualChatMessages, beanChatMessage.messageId.intValue());
                    if (indexOfFoundedChatMessage != -1) {
                        chatMessageSaved = actualChatMessages.get(indexOfFoundedChatMessage);

                        chatMessageSaved.setSent(beanChatMessage.sent);
                        chatMessageSaved.setDelivered(beanChatMessage.delivered);
                        // A read time counts as new only when the stored one is blank and the
                        // incoming one is neither blank nor the literal text "null". A User-origin
                        // message that passes flags the return value; a Client-origin one triggers
                        // BadgeUtils.notifRead instead.
                        if(chatMessageSaved.getOrigin().equals(com.calnonix.beans.ChatMessage.Origin.USER.getOrigin()) && StringUtils.isBlank(chatMessageSaved.getRead()) && StringUtils.isNotBlank(beanChatMessage.read) && !beanChatMessage.read.equals("null")){
                            hayNuevos = true;
                        }
                        if(chatMessageSaved.getOrigin().equals(com.calnonix.beans.ChatMessage.Origin.CLIENT.getOrigin()) && StringUtils.isBlank(chatMessageSaved.getRead()) && StringUtils.isNotBlank(beanChatMessage.read) && !beanChatMessage.read.equals("null")){
                            BadgeUtils.notifRead(context);
                        }
                        // read is copied even when it is blank or "null", replacing whatever was
                        // stored.
                        chatMessageSaved.setRead(beanChatMessage.read);

                        chatMessageSaved.save();

                    } else {
                        // A message that is stored in the database but missing from the list, or
                        // missed because the list is out of order, is logged and left unchanged.
                        Log.e("Chat", "No encontramos el mensaje con id " + beanChatMessage.messageId + " por busqueda binaria");
                    }

                } else {
                    hayNuevos = true;
                    actualChatMessages.add(saveChatMessage(beanChatMessage));
                }

            }
            ActiveAndroid.setTransactionSuccessful();
        } catch (Throwable e) {
            // Any failure ends the transaction without committing, and the rows added to the list
            // go again, since they were not stored
            Log.e("Chat", e.getMessage(), e);
            actualChatMessages.subList(storedCount, actualChatMessages.size()).clear();
            ActiveAndroid.endTransaction();
            return hayNuevos;
        }
        ActiveAndroid.endTransaction();

        return hayNuevos;
    }

    /**
     * Binary search over the list's messageId values, which must be ascending. With ids 10, 20,
     * 30, 40 and target 30: min is 0 and max is 3; i is 1, which holds 20, so min becomes 2; then
     * i is 2, which holds 30, and 2 is returned. A target that is absent ends with min above max
     * and returns -1.
     */
    private int findMessageIndexByBinarySearch(List<ChatMessage> chatMessageList, int idMessage) {

        int lengthList = chatMessageList.size();
        int min = 0;
        int max = lengthList - 1;
        int i;

        while (min <= max) {
            i = (max + min) / 2;
            if (chatMessageList.get(i).getMessageId() == idMessage) {
                return i;
            }
            if (idMessage < chatMessageList.get(i).getMessageId()) {
                max = i - 1;
            } else {
                min = i + 1;
            }
        }
        return -1;
    }

    /**
     * Returns the highest-id message of the conversation whose sent, delivered and read times are
     * all non-null, or null when no message qualifies.
     */
    public ChatMessage getLastReadMessage(Integer fromUser, Integer toUser) {
        return new Select()
                .from(ChatMessage.class)
                .where("sent_time IS NOT NULL")
                .and("delivered_time IS NOT NULL")
                .and("read_time IS NOT NULL")
                .and("((origin = 'User' AND user_from = " + fromUser + " AND user_to = " + toUser + ") " +
                        "OR (origin = 'Client' AND user_from = " + toUser + " AND user_to = " + fromUser + "))")
                .orderBy("messageId DESC")
                .executeSingle();
    }

    /**
     * Returns one page of the conversation, oldest id first: offset 20 with range 10 gives the
     * 21st to 30th messages by messageId.
     */
    public List<ChatMessage> getMessages(Integer idChatFrom, Integer idChatTo, Integer offset, Integer range) {
        return new Select()
                .from(ChatMessage.class)
                .where("origin = 'User' AND user_from = ? AND user_to = ?", idChatFrom, idChatTo)
                .or("origin = 'Client' AND user_from = ? AND user_to = ?", idChatTo, idChatFrom)
                .limit(range)
                .offset(offset)
                .orderBy("messageId ASC")
                .execute();
    }

}
