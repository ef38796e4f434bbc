/*
 * Reads and writes per-ad-unit slide-in display records in the slide_in table through AdDbHelper,
 * keyed by ad_unit_id. load turns the queried row into an immutable Record, or null when the unit
 * has no row. insert and update flatten a Record back into ContentValues under the same five
 * column names. update also swaps the Record into a static in-memory list when that list holds it.
 * Every operation logs a debug message, and both writes also log the values they stored.
 */
package jp.co.cydalor.polymorphicads.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.List;

import jp.co.cydalor.polymorphicads.db.table.SlideInRecordsDb;
import jp.co.cydalor.polymorphicads.util.LogUtil;

public class SlideInDao {

    /**
     * Static and shared by all callers; update replaces entries in it only when it is non-null.
     */
    private static List<SlideInRecordsDb.Record> cache = null;

    // ///////////////////////////////////////////////////////////////////////
    // PUBLIC METHOD
    // ///////////////////////////////////////////////////////////////////////

    public static SlideInRecordsDb.Record load(Context context, String adUnitId) {
        // Selects rows whose ad_unit_id equals adUnitId, returning the columns listed in
        // SlideInRecordsDb.Columns.
        Cursor cursor = AdDbHelper.query(
                context, "slide_in", SlideInRecordsDb.Columns.columns, "ad_unit_id", adUnitId);

        int stringId = context.getResources().getIdentifier("info_msg_get_data_from_db", "string", context.getPackageName());
        LogUtil.logDebug(context, stringId);

        SlideInRecordsDb.Record data = fromCursor(cursor);
        // Closed straight after the Record is built; the Record holds copied values, so it stays
        // usable afterwards.
        cursor.close();
        return data;
    }

    public static void insert(Context context, SlideInRecordsDb.Record data) {
        final ContentValues values = new ContentValues();

        values.clear();
        values.put("ad_unit_id", data.getAdUnitId());
        values.put("last_show_date", data.getLastShowDate());
        values.put("interval_time", data.getIntervalTime());
        values.put("perform_skip_count", data.getPerformSkipCount());
        values.put("skip_count", data.getSkipCount());
        AdDbHelper.replace(context, "slide_in", values);

        int stringId = context.getResources().getIdentifier("info_msg_insert_data_into_db", "string", context.getPackageName());
        LogUtil.logDebug(context, stringId);
        LogUtil.logContentValues(context, values);
    }

    public static void update(Context context, SlideInRecordsDb.Record data) {
        // List order is kept: the matching entry is removed and the given Record is inserted back
        // at the same index.
        if (cache != null && cache.contains(data)) {
            int position = cache.indexOf(data);
            cache.remove(position);
            cache.add(position, data);
        }

        ContentValues values = toValues(data);
        // Rows are matched on ad_unit_id, and the new values include ad_unit_id itself.
        AdDbHelper.update(context, "slide_in",
                values,
                "ad_unit_id", data.getAdUnitId());


        int stringId = context.getResources().getIdentifier("info_msg_update_db_data", "string", context.getPackageName());
        LogUtil.logDebug(context, stringId);
        LogUtil.logContentValues(context, values);
    }

    // ///////////////////////////////////////////////////////////////////////
    // PRIVATE METHOD
    // ///////////////////////////////////////////////////////////////////////

    private static SlideInRecordsDb.Record fromCursor(Cursor cursor) {
        SlideInRecordsDb.Record data;

        // An empty result yields null, so a caller must check for null before reading any field.
        if (cursor.getCount() == 0) {
            data = null;
        } else {
            // Columns are found by name, so their order in the projection does not matter. Only
            // the row the cursor currently points at is read.
            String adUnitId = cursor.getString(cursor.getColumnIndex("ad_unit_id"));
            long lastShowDate = cursor.getLong(cursor.getColumnIndex("last_show_date"));
            int intervalTime = cursor.getInt(cursor.getColumnIndex("interval_time"));
            int performSkipCount = cursor.getInt(cursor.getColumnIndex("perform_skip_count"));
            int skipCount = cursor.getInt(cursor.getColumnIndex("skip_count"));

            data = new SlideInRecordsDb.Record.Builder(adUnitId)
                    .setLastShowDate(lastShowDate)
                    .setIntervalTime(intervalTime)
                    .setPerformSkipCount(performSkipCount)
                    .setSkipCount(skipCount)
                    .build();
        }

        return data;
    }

    /**
     * Produces the same five keys that insert writes, so an update and an insert store matching
     * columns.
     */
    private static ContentValues toValues(SlideInRecordsDb.Record data) {
        ContentValues values = new ContentValues();
        values.put("ad_unit_id", data.getAdUnitId());
        values.put("last_show_date", data.getLastShowDate());
        values.put("interval_time", data.getIntervalTime());
        values.put("perform_skip_count", data.getPerformSkipCount());
        values.put("skip_count", data.getSkipCount());

        return values;
    }

}
