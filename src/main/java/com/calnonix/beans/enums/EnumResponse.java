/*
 * Wraps the answers Yes, No and Hold as a nested enum; BellsPushCtrl filters the blocked column
 * against Yes.
 */
package com.calnonix.beans.enums;

public class EnumResponse {

    public enum response {
        Yes, No, Hold
    }
}
