/*
 * Holds the popup display record and the per-ad-unit gating checks for popups: whether the
 * configured interval in seconds has passed since the last show, and whether the performed skip
 * count has reached its limit. Manager never edits a Record in place. Each change loads the
 * current row, builds a new Record with one field altered and writes the whole record back.
 */
package jp.co.cydalor.polymorphicads.db.table;

import android.content.Context;
import android.provider.BaseColumns;

import java.util.Date;

import jp.co.cydalor.polymorphicads.db.PopupDao;

/**
 * Same column list, Record and Manager rules as InterstitialRecords, but Manager reads and writes
 * through PopupDao.
 */
public class PopupRecords {

    /**
     * The row id plus the five stored fields, named as the table's columns.
     */
    public interface Columns {

        String[] columns = new String[]{
                BaseColumns._ID,
                "ad_unit_id",
                "last_show_date",
                "interval_time",
                "perform_skip_count",
                "skip_count"
        };

    }

    /**
     * No setters exist, so a Record read from the database cannot be changed after construction.
     */
    public static class Record {

        private String adUnitId;
        private long lastShowDate = 0L;
        private int intervalTime = 0;
        private int performSkipCount = 0;
        private int skipCount = 0;

        private Record(Builder builder) {
            adUnitId = builder.adUnitId;
            lastShowDate = builder.lastShowDate;
            intervalTime = builder.intervalTime;
            performSkipCount = builder.performSkipCount;
            skipCount = builder.skipCount;
        }

        public String getAdUnitId() {
            return adUnitId;
        }

        public long getLastShowDate() {
            return lastShowDate;
        }

        public int getIntervalTime() {
            return intervalTime;
        }

        public int getPerformSkipCount() {
            return performSkipCount;
        }

        public int getSkipCount() {
            return skipCount;
        }

        /**
         * Only adUnitId must be given; every other field defaults to 0 unless set.
         */
        public static class Builder {

            private String adUnitId;
            private long lastShowDate;
            private int intervalTime;
            private int performSkipCount;
            private int skipCount;

            public Builder(String adUnitId) {
                this.adUnitId = adUnitId;
            }

            public Builder setLastShowDate(long lastShowDateTime) {
                lastShowDate = lastShowDateTime;
                return this;
            }

            public Builder setIntervalTime(int intervalTime) {
                this.intervalTime = intervalTime;
                return this;
            }

            public Builder setPerformSkipCount(int performSkipCount) {
                this.performSkipCount = performSkipCount;
                return this;
            }

            public Builder setSkipCount(int skipCount) {
                this.skipCount = skipCount;
                return this;
            }

            public Record build() {
                return new Record(this);
            }

        }

    }

    public static class Manager {

        // ///////////////////////////////////////////////////////////////////////
        // PUBLIC METHOD
        // ///////////////////////////////////////////////////////////////////////

        public static void increaseSkipCount(Context context, String adUnitId) {
            // A record must already exist for adUnitId. The counter read here is incremented (4
            // becomes 5, say), while interval, last show time and skip limit are copied from a
            // second load.
            int performSkipCount = PopupDao.loadPopup(context, adUnitId).getPerformSkipCount();

            Record oldData = getRecord(context, adUnitId);
            Record data = new Record.Builder(adUnitId)
                    .setLastShowDate(oldData.getLastShowDate())
                    .setIntervalTime(oldData.getIntervalTime())
                    .setPerformSkipCount(++performSkipCount)
                    .setSkipCount(oldData.getSkipCount())
                    .build();

            PopupDao.updatePopup(context, data);
        }

        public static void resetLastShowDate(Context context, String adUnitId) {
            Record oldData = getRecord(context, adUnitId);

            // Stamps the current time as the last show and sets the performed skip count back to
            // 0; the interval and skip limit carry over unchanged.
            Record data = new Record.Builder(adUnitId)
                    .setLastShowDate(new Date().getTime())
                    .setIntervalTime(oldData.getIntervalTime())
                    .setPerformSkipCount(0)
                    .setSkipCount(oldData.getSkipCount())
                    .build();

            PopupDao.updatePopup(context, data);
        }

        /**
         * Seconds are converted to milliseconds before the comparison, which is strict:
         * intervalTime 10 needs more than 10000 ms since lastShowDate.
         */
        public static boolean isIntervalElapsed(Context context, String adUnitId) {
            Record data = getRecord(context, adUnitId);
            // A lastShowDate of 0 makes this the full epoch time, so a record that was never
            // stamped passes the interval check.
            long elapsed = new Date().getTime() - data.getLastShowDate();
            // インターバルは秒単位
            return data.getIntervalTime() * 1000 < elapsed;
        }

        /**
         * Compares with >=: skipCount 2 is reached once performSkipCount is 2 or more, and a limit
         * of 0 is reached from the start.
         */
        public static boolean isSkipLimitReached(Context context, String adUnitId) {
            Record data = getRecord(context, adUnitId);
            return data.getPerformSkipCount() >= data.getSkipCount();
        }

        // ///////////////////////////////////////////////////////////////////////
        // PRIVATE METHOD
        // ///////////////////////////////////////////////////////////////////////

        private static Record getRecord(Context context, String adUnitId) {
            return PopupDao.loadPopup(context, adUnitId);
        }

    }

}
