/*
 * Wraps the client states Active, Inactive and Waiting as a nested enum, reached as
 * EnumClientStatus.status.
 */
package com.calnonix.beans.enums;

public class EnumClientStatus {

    public enum status {
        Active, Inactive, Waiting
    }
}
