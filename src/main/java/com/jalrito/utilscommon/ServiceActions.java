/*
 * Shared string names for intent actions and extras used to start, toggle and query a service and
 * to carry its status and messages.
 */
package com.jalrito.utilscommon;

public final class ServiceActions {
    public static String startAction = "START";
    public static String warningAction = "warning";
    public static String messageExtra = "MESSAGE";
    public static String startOrStopAction = "START_OR_STOP";
    public static String actionStatusService = "ACTION_STATUS_SERVICE";
    public static String statusExtra = "STATUS";
}
