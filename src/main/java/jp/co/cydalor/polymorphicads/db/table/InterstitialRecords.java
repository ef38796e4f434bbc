/*
 * Defines the interstitial display record and the two rules that gate showing an interstitial for
 * an ad unit: a minimum interval in seconds since the last show, and a count of performed skips
 * compared against a limit. Record is immutable and is created through its Builder. Manager loads
 * the current row through InterstitialDao, builds a replacement Record with one field changed and
 * writes it back. resetLastShowDate restarts both the interval and the skip counter, while
 * increaseSkipCount only raises the counter.
 */
package jp.co.cydalor.polymorphicads.db.table;

import android.content.Context;
import android.provider.BaseColumns;

import java.util.Date;

import jp.co.cydalor.polymorphicads.db.InterstitialDao;

public class InterstitialRecords {

    /**
     * Query projection: the row id plus the five persisted fields, spelled exactly as the database
     * column names.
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
     * Fields are set only from a Builder and have no setters, so every change means building a new
     * Record.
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
         * Fields left unset stay 0; the constructor requires only adUnitId.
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
                this.lastShowDate = lastShowDateTime;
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
            // Assumes a record already exists for adUnitId. The counter comes from this load and
            // the other fields from a second load through getRecord; the counter is then
            // incremented, for example from 2 to 3, and written back.
            int performSkipCount = InterstitialDao.loadInterstitial(context, adUnitId).getPerformSkipCount();

            InterstitialRecords.Record oldData = getRecord(context, adUnitId);

            Record data = new Record.Builder(adUnitId)
                    .setLastShowDate(oldData.getLastShowDate())
                    .setIntervalTime(oldData.getIntervalTime())
                    .setPerformSkipCount(++performSkipCount)
                    .setSkipCount(oldData.getSkipCount())
                    .build();

            InterstitialDao.updateInterstitial(context, data);
        }

        public static void resetLastShowDate(Context context, String adUnitId) {
            InterstitialRecords.Record oldData = getRecord(context, adUnitId);

            // lastShowDate becomes the current epoch milliseconds and performSkipCount returns to
            // 0, while the interval and skip limit are kept.
            Record data = new Record.Builder(adUnitId)
                    .setLastShowDate(new Date().getTime())
                    .setIntervalTime(oldData.getIntervalTime())
                    .setPerformSkipCount(0)
                    .setSkipCount(oldData.getSkipCount())
                    .build();

            InterstitialDao.updateInterstitial(context, data);
        }

        /**
         * The interval is stored in seconds and compared strictly: with intervalTime 30, an
         * elapsed time of 30000 ms gives false and 30001 ms gives true.
         */
        public static boolean isIntervalElapsed(Context context, String adUnitId) {
            InterstitialRecords.Record data = getRecord(context, adUnitId);
            // Milliseconds since the last show. With lastShowDate still 0, this equals the current
            // epoch time, so the interval counts as elapsed.
            long elapsed = new Date().getTime() - data.getLastShowDate();
            // インターバルは秒単位
            return data.getIntervalTime() * 1000 < elapsed;
        }

        /**
         * True once the performed skips reach the limit: with skipCount 3, counts 0 to 2 give
         * false and 3 gives true. A skipCount of 0 is reached immediately.
         */
        public static boolean isSkipLimitReached(Context context, String adUnitId) {
            InterstitialRecords.Record data = getRecord(context, adUnitId);
            return data.getPerformSkipCount() >= data.getSkipCount();
        }

        // ///////////////////////////////////////////////////////////////////////
        // PRIVATE METHOD
        // ///////////////////////////////////////////////////////////////////////

        private static Record getRecord(Context context, String adUnitId) {
            return InterstitialDao.loadInterstitial(context, adUnitId);
        }

    }

}
