/*
 * Builds a localized "time ago" label from an epoch-millisecond timestamp, with an option to show
 * older moments as an absolute English date instead. time computes elapsed seconds and picks a
 * phrase resource by ascending thresholds. It then either formats the timestamp with the shared
 * date pattern or passes prefix, phrase and suffix to join.
 */
package com.brivelin.utils;

import android.content.Context;

import com.brivelin.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TimeAgo {
    private static final int iRelativeTimeWeek = (24 * 60 * 60) * 7;
    private static final int iRelativeTimeDay = 24 * 60 * 60;
    private static final int iRelativeTimeHour = 60 * 60;
    private static final int iRelativeTimeMinute = 60;
    private static final int iRelativeTimeMonth = (24 * 60 * 60) * 30;
    /**
     * A single formatter is held in a static field and reused by every call. Locale.ENGLISH keeps
     * month names in English whatever the device language.
     */
    private static SimpleDateFormat oDateFormat = new SimpleDateFormat("MMMMM dd yyyy hh:mm aa", Locale.ENGLISH);

    /**
     * bDate only matters once more than two days have passed; below that the relative phrase is
     * returned either way.
     */
    public static String time(final long timestamp, Context context, boolean bDate) {
        String tsuffix = context.getString(R.string.timeago_suffix);

        String tprefix = context.getString(R.string.timeago_prefix);

        long now = Calendar.getInstance().getTimeInMillis();
        // The delta is in whole seconds, truncated. A negative value from a future timestamp
        // counts as "just now".
        long tmpDeltaTime = (now - timestamp) / 1000;
        String sTime = "";

        if (tmpDeltaTime < 2) {
            sTime = context.getString(R.string.timeago_just);
            tprefix = "";
        } else if (tmpDeltaTime < iRelativeTimeMinute) {
            sTime = String.format(context.getString(R.string.timeago_seconds), (int) tmpDeltaTime);
            tprefix = "";
        } else if (tmpDeltaTime < iRelativeTimeMinute * 2) {
            sTime = context.getString(R.string.timeago_minute);
            tprefix = "";
        } else if (tmpDeltaTime < iRelativeTimeHour) {
            sTime = String.format(context.getString(R.string.timeago_minutes), (int) (tmpDeltaTime / (iRelativeTimeMinute)));
            tprefix = "";
        } else if (tmpDeltaTime < iRelativeTimeHour * 2) {
            sTime = context.getString(R.string.timeago_hour);
            tprefix = "";
        } else if (tmpDeltaTime < iRelativeTimeDay) {
            sTime = String.format(context.getString(R.string.timeago_hours), (int) (tmpDeltaTime / (iRelativeTimeHour)));
            tprefix = "";
        } else if (tmpDeltaTime < iRelativeTimeDay * 2) {
            sTime = context.getString(R.string.timeago_day);
            tprefix = "";
        } else if (tmpDeltaTime < iRelativeTimeWeek) {
            // Days are truncated, so 6.9 days (596160 seconds) yields 6.
            sTime = String.format(context.getString(R.string.timeago_days), (int) (tmpDeltaTime / (iRelativeTimeDay)));
            tprefix = "";
        } else if (tmpDeltaTime < iRelativeTimeWeek * 2) {
            sTime = context.getString(R.string.timeago_week);
            tprefix = "";
        } else if (tmpDeltaTime < iRelativeTimeMonth) {
            // From two weeks until the 30-day mark, whole weeks are counted, so 20 days gives 2.
            sTime = String.format(context.getString(R.string.timeago_weeks), (int) (tmpDeltaTime / (iRelativeTimeWeek)));
            tprefix = "";
        } else if (tmpDeltaTime < iRelativeTimeMonth * 2) {
            sTime = context.getString(R.string.timeago_month);
            tprefix = "";
        } else {
            sTime = String.format(context.getString(R.string.timeago_months), (int) (tmpDeltaTime / (iRelativeTimeMonth)));
            tprefix = "";
        }
        // 172800 seconds is two days. With bDate set, anything older than that discards the
        // computed phrase in favour of the formatted date.
        if (tmpDeltaTime > 172800 && bDate) {
            return oDateFormat.format(new Date(timestamp));
        } else {
            return join(tprefix, sTime, tsuffix);
        }
    }

    /**
     * Each non-empty affix is separated from the phrase by one space, and null or empty affixes
     * are left out entirely.
     */
    public static String join(String sPrefix, String sTime, String sSuffix) {
        final StringBuilder joined = new StringBuilder();

        if (sPrefix != null && sPrefix.length() > 0) {
            joined.append(sPrefix).append(' ');
        }

        joined.append(sTime);

        if (sSuffix != null && sSuffix.length() > 0) {
            joined.append(' ').append(sSuffix);
        }
        return joined.toString();
    }
}
