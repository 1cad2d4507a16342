/*
 * Holds int codes 101 to 104 for notification kinds and the string key "notifyType".
 */
package com.dorriza.common;

public class NotificationType {
    public static final int DAIBAN = 101;
    public static final int CUIBAN = 102;
    public static final int IM_TALK = 103;
    public static final int SHOUQUAN = 104;
    public static final String NOTIFICATION_TYPE = "notifyType";
}
