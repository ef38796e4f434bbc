/*
 * Keeps one popup row per ad unit, with last show date, interval time and two skip counts.
 * loadPopup queries by ad_unit_id and turns the first row into a record, insertPopup writes
 * through replace, and updatePopup rewrites the matching row and refreshes the static cache when
 * present. A debug message, found by resource name, is logged after each call. Rows are only
 * created by insertPopup, since updatePopup never adds one.
 */
package jp.co.cydalor.polymorphicads.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.List;

import jp.co.cydalor.polymorphicads.db.table.PopupRecords;
import jp.co.cydalor.polymorphicads.util.LogUtil;

/**
 * Reads and writes the popup table. Rows are held in PopupRecords.Record.
 */
public class PopupDao {
    /**
     * Shared by all calls; updatePopup touches it only when it is not null.
     */
    private static List<PopupRecords.Record> cache;


    public static PopupRecords.Record loadPopup(Context context, String adUnitId) {
        // Matches on the UNIQUE ad_unit_id, so the cursor holds zero or one row.
        Cursor cursor = AdDbHelper.query(context, "popup", PopupRecords.Columns.columns,
                "ad_unit_id", adUnitId);
        int strId = context.getResources().getIdentifier("info_msg_get_data_from_db", "string", context.getPackageName());
        LogUtil.logDebug(context, strId);
        PopupRecords.Record data = readPopup(cursor);
        // Closed before returning, after readPopup has copied the values out.
        cursor.close();
        return data;
    }

    public static void insertPopup(Context context, PopupRecords.Record data) {
        ContentValues values = new ContentValues();

        values.clear();
        values.put("ad_unit_id", data.getAdUnitId());
        values.put("last_show_date", data.getLastShowDate());
        values.put("interval_time", data.getIntervalTime());
        values.put("perform_skip_count", data.getPerformSkipCount());
        values.put("skip_count", data.getSkipCount());

        // REPLACE keyed on the unique ad_unit_id, so saving a unit that already has a row
        // overwrites that row.
        AdDbHelper.replace(context, "popup", values);

        int strId = context.getResources().getIdentifier("info_msg_insert_data_into_db", "string", context.getPackageName());

        LogUtil.logDebug(context, strId);
        LogUtil.logContentValues(context, values);
    }

    public static void updatePopup(Context context, PopupRecords.Record data) {
        // A cached equal record is swapped for data at the same index, so the list keeps its
        // order.
        if (cache != null && cache.contains(data)) {
            int location = cache.indexOf(data);
            cache.remove(location);
            cache.add(location, data);
        }
        ContentValues values = toValues(data);

        // Only the row for data's ad unit changes; if that row is missing, nothing is written.
        AdDbHelper.update(context, "popup", values, "ad_unit_id", data.getAdUnitId());

        int strId = context.getResources().getIdentifier("info_msg_update_db_data", "string", context.getPackageName());
        LogUtil.logDebug(context, strId);
        LogUtil.logContentValues(context, values);
    }

    /**
     * Relies on query having moved the cursor to its first row. A cursor with no rows gives null.
     */
    private static PopupRecords.Record readPopup(Cursor cursor) {
        long lastShowDate;
        int intervalTime;
        int performSkipCount;
        int skipCount;
        PopupRecords.Record data = null;

        if (cursor.getCount() != 0) {
            // Each of these columns must be in the query projection, since getColumnIndex gives -1
            // for a missing one.
            lastShowDate = cursor.getLong(cursor.getColumnIndex("last_show_date"));
            intervalTime = cursor.getInt(cursor.getColumnIndex("interval_time"));
            performSkipCount = cursor.getInt(cursor.getColumnIndex("perform_skip_count"));
            skipCount = cursor.getInt(cursor.getColumnIndex("skip_count"));
            data = new PopupRecords.Record.Builder(cursor.getString(cursor.getColumnIndex("ad_unit_id"))).setLastShowDate(lastShowDate)
                    .setIntervalTime(intervalTime)
                    .setPerformSkipCount(performSkipCount)
                    .setSkipCount(skipCount)
                    .build();
        }

        return data;
    }

    private static ContentValues toValues(PopupRecords.Record data) {
        // Holds the same five columns that insertPopup writes.
        ContentValues values = new ContentValues();
        values.put("ad_unit_id", data.getAdUnitId());
        values.put("last_show_date", data.getLastShowDate());
        values.put("interval_time", data.getIntervalTime());
        values.put("perform_skip_count", data.getPerformSkipCount());
        values.put("skip_count", data.getSkipCount());
        return values;
    }
}
