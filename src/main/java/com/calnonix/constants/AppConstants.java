/*
 * Shared string constants: four key names and two date patterns. Any timestamp in DATE_FORMAT
 * begins with its day text in SHORT_DATE_FORMAT, and ChatMessageCtrl.messageExistsForDate relies
 * on that by using the day text as a LIKE prefix.
 */
package com.calnonix.constants;

public class AppConstants {

    public static String CLIENT_BUNDLE_CLIENT_ID                = "idCliente";
    public static String CLIENT_BUNDLE_NOTIFICATION_TYPE        = "notificationType";
    public static String CLIENT_BUNDLE_IS_FROM_HOME = "isFromHome";
    public static String CLIENT_BUNDLE_LAST_ID_PUSH_RECEIVED = "lastIdPushReceived";
    /**
     * Because the fields are zero-padded and run from year to second, strings in this pattern sort
     * as text in time order; ChatMessage and BellsPushCtrl stamp times with it.
     */
    public static String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    public static String SHORT_DATE_FORMAT = "yyyy-MM-dd";

}
