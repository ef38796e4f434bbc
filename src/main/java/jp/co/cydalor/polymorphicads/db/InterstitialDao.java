/*
 * Stores one interstitial row per ad unit, with last show date, interval time and two skip counts.
 * loadInterstitial reads the row through AdDbHelper.query and readInterstitial, insertInterstitial
 * writes through replace, and updateInterstitial rewrites the row matching the record's
 * ad_unit_id. Each call then logs a debug message whose string resource is found by name. Update
 * never creates a row, so a record must be inserted before it can be updated.
 */
package jp.co.cydalor.polymorphicads.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.List;

import jp.co.cydalor.polymorphicads.db.table.InterstitialRecords;
import jp.co.cydalor.polymorphicads.util.LogUtil;

/**
 * Reads and writes the interstitial table. Rows are held in InterstitialRecords.Record.
 */
public class InterstitialDao {
    /**
     * Static list shared by all calls; updateInterstitial consults it only when it is not null.
     */
    private static List<InterstitialRecords.Record> cache;

    public static InterstitialRecords.Record loadInterstitial(Context context, String adUnitId) {
        // Filters on ad_unit_id = adUnitId; that column is UNIQUE, so at most one row comes back.
        Cursor cursor = AdDbHelper.query(context, "interstitial", InterstitialRecords.Columns.columns,
                "ad_unit_id", adUnitId);
        // getIdentifier returns 0 when the named string resource does not exist.
        int strId = context.getResources().getIdentifier("info_msg_get_data_from_db", "string", context.getPackageName());

        LogUtil.logDebug(context, strId);
        InterstitialRecords.Record data = readInterstitial(cursor);
        // Closed here because the values have already been copied into the record.
        cursor.close();
        return data;
    }

    public static void insertInterstitial(Context context, InterstitialRecords.Record data) {
        ContentValues values = new ContentValues();

        values.clear();
        values.put("ad_unit_id", data.getAdUnitId());
        values.put("last_show_date", data.getLastShowDate());
        values.put("interval_time", data.getIntervalTime());
        values.put("perform_skip_count", data.getPerformSkipCount());
        values.put("skip_count", data.getSkipCount());

        // Uses replace, so saving a unit that already has a row overwrites it instead of failing
        // on the UNIQUE constraint.
        AdDbHelper.replace(context, "interstitial", values);

        int strId = context.getResources().getIdentifier("info_msg_insert_data_into_db", "string", context.getPackageName());

        LogUtil.logDebug(context, strId);
        LogUtil.logContentValues(context, values);
    }

    public static void updateInterstitial(Context context, InterstitialRecords.Record data) {
        // The new record takes the old one's index, so list order is kept; indexOf finds the first
        // entry equal to data.
        if (cache != null && cache.contains(data)) {
            int location = cache.indexOf(data);
            cache.remove(location);
            cache.add(location, data);
        }
        ContentValues values = toValues(data);

        // values also carries ad_unit_id, which equals the match key, so that column is rewritten
        // unchanged.
        AdDbHelper.update(context, "interstitial", values, "ad_unit_id", data.getAdUnitId());
        int strId = context.getResources().getIdentifier("info_msg_update_db_data", "string", context.getPackageName());
        LogUtil.logDebug(context, strId);
        LogUtil.logContentValues(context, values);
    }

    /**
     * Expects the cursor already on its first row, as query leaves it. An empty cursor yields
     * null.
     */
    private static InterstitialRecords.Record readInterstitial(Cursor cursor) {
        long lastShowDate;
        int intervalTime;
        int performSkipCount;
        int skipCount;
        InterstitialRecords.Record data = null;

        if (cursor.getCount() != 0) {
            // Every column read here must be in the projection passed to query, or getColumnIndex
            // returns -1.
            lastShowDate = cursor.getLong(cursor.getColumnIndex("last_show_date"));
            intervalTime = cursor.getInt(cursor.getColumnIndex("interval_time"));
            performSkipCount = cursor.getInt(cursor.getColumnIndex("perform_skip_count"));
            skipCount = cursor.getInt(cursor.getColumnIndex("skip_count"));
            data = new InterstitialRecords.Record.Builder(cursor.getString(cursor.getColumnIndex("ad_unit_id"))).setLastShowDate(lastShowDate)
                    .setIntervalTime(intervalTime)
                    .setPerformSkipCount(performSkipCount)
                    .setSkipCount(skipCount)
                    .build();
        }

        return data;
    }

    private static ContentValues toValues(InterstitialRecords.Record data) {
        ContentValues values = new ContentValues();
        values.put("ad_unit_id", data.getAdUnitId());
        values.put("last_show_date", data.getLastShowDate());
        values.put("interval_time", data.getIntervalTime());
        values.put("perform_skip_count", data.getPerformSkipCount());
        values.put("skip_count", data.getSkipCount());
        return values;
    }
}
