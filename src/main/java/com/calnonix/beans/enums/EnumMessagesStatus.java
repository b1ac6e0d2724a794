/*
 * Wraps the message states as a nested enum; BellsPushCtrl.getAllByClient compares stored status
 * text against the name() of Blocked and Deleted.
 */
package com.calnonix.beans.enums;

public class EnumMessagesStatus {

    public enum status {
        Waiting, Procesing, Temporal, Failed, Blocked, Timeout, Accepted, Hold, Delivered, Deleted;
    }
}
