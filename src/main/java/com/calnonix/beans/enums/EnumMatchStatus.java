/*
 * Wraps the match states Available, Blocked, In_process and Waiting as a nested enum, reached as
 * EnumMatchStatus.status.
 */
package com.calnonix.beans.enums;

public class EnumMatchStatus {
    public enum status {
        Available, Blocked, In_process, Waiting
    }
}
