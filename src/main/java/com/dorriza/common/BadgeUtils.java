/*
 * Stores the launcher badge count in the private "BADGE" preferences and broadcasts each new
 * value, naming this package and MainActivity. addBadgeCount reads the stored count and hands the
 * sum to setBadgeCount, so both paths clamp, store and broadcast the same way. Both methods are
 * static synchronized on this class, so two concurrent adds can't both read the same old count.
 */
package com.dorriza.common;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.ralrevia.MainActivity;

/**
 * Keeps the launcher badge count and announces each change with the launcher badge broadcast.
 */
public class BadgeUtils {
    public static final String ACTION_BADGE_COUNT_UPDATE = "android.intent.action.BADGE_COUNT_UPDATE";
    private static final String PREFERENCES = "BADGE";
    private static final String COUNT = "count";

    public static synchronized void setBadgeCount(Context context, int count) {
        // A negative result is stored and broadcast as 0; for example, a stored 2 plus -5 from
        // addBadgeCount gives 0.
        count = Math.max(count, 0);
        // commit writes synchronously, so the next addBadgeCount already reads this value.
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putInt(COUNT, count).commit();
        Intent intent = new Intent(ACTION_BADGE_COUNT_UPDATE);
        intent.putExtra("badge_count", count);
        intent.putExtra("badge_count_package_name", context.getPackageName());
        intent.putExtra("badge_count_class_name", MainActivity.class.getName());
        context.sendBroadcast(intent);
    }

    public static synchronized void addBadgeCount(Context context, int count) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        setBadgeCount(context, preferences.getInt(COUNT, 0) + count);
    }
}
