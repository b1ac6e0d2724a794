/*
 * Wraps the two platform values, Android and IOS, as a nested enum, and User.os holds one of them.
 */
package com.calnonix.beans.enums;

public class EnumOS {

    public enum os {
        Android, IOS
    }
}
