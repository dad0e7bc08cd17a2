/*
 * Turns an epoch-millisecond timestamp into a localized relative-time phrase. time measures
 * elapsed whole seconds against the current clock and picks one string resource by ascending
 * thresholds. It then hands the pieces to join, which glues prefix, phrase and suffix with single
 * spaces.
 */
package com.brivelin.utils;

import android.content.Context;

import com.brivelin.R;

import java.util.Calendar;

public class StorageUtil {
        /**
         * These lengths are in seconds, and a month is a flat 30 days. The thresholds below
         * compare against the seconds delta, not milliseconds.
         */
        private static final int iRelativeTimeWeek = (24 * 60 * 60) * 7;
        private static final int iRelativeTimeDay = 24 * 60 * 60;
        private static final int iRelativeTimeHour = 60 * 60;
        private static final int iRelativeTimeMinute = 60;
        private static final int iRelativeTimeMonth = (24 * 60 * 60) * 30;

        /**
         * The timestamp must be in milliseconds on the same clock as Calendar. Each singular
         * string covers one unit up to just under two, so a delta of 90 seconds gives the minute
         * string and 7200 seconds gives the hours string formatted with 2.
         */
        public static String time(final long timestamp, Context context) {
            String tsuffix = context.getString(R.string.timeago_suffix);

            String tprefix = context.getString(R.string.timeago_prefix);

            long now = Calendar.getInstance().getTimeInMillis();
            // Integer division truncates. A timestamp in the future gives a negative delta, which
            // lands in the first branch.
            long tmpDeltaTime = (now - timestamp) / 1000;
            String sTime = "";

            if (tmpDeltaTime < 2) {
                sTime = context.getString(R.string.timeago_just);
                // Every branch clears the prefix, so only the phrase and suffix reach join.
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
                sTime = String.format(context.getString(R.string.timeago_days), (int) (tmpDeltaTime / (iRelativeTimeDay)));
                tprefix = "";
            } else if (tmpDeltaTime < iRelativeTimeWeek * 2) {
                sTime = context.getString(R.string.timeago_week);
                tprefix = "";
            } else if (tmpDeltaTime < iRelativeTimeMonth) {
                sTime = String.format(context.getString(R.string.timeago_weeks), (int) (tmpDeltaTime / (iRelativeTimeWeek)));
                tprefix = "";
            } else if (tmpDeltaTime < iRelativeTimeMonth * 2) {
                sTime = context.getString(R.string.timeago_month);
                tprefix = "";
            } else {
                // Beyond two months the count is whole 30-day blocks, so 65 days gives 2.
                sTime = String.format(context.getString(R.string.timeago_months), (int) (tmpDeltaTime / (iRelativeTimeMonth)));
                tprefix = "";
            }

            return join(tprefix, sTime, tsuffix);
        }

        /**
         * A null or empty prefix or suffix is skipped along with its separating space, so join("",
         * "x", "s") gives "x s".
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
