/*
 * Opens one shared SQLite database and offers static query, replace and update calls to the DAO
 * classes in this package. Schema setup runs in onOpen rather than onCreate, using CREATE TABLE IF
 * NOT EXISTS, so every open makes sure the popup, interstitial and slide_in tables exist. All
 * three tables share one layout, keyed by a unique ad_unit_id.
 */
package jp.co.cydalor.polymorphicads.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class AdDbHelper extends SQLiteOpenHelper {
	private final static String DB_NAME = "polymorphicads.db";
	private final static int DB_VERSION = 1;

	/**
	 * Created lazily by getInstance and reused for every later call.
	 */
	private static AdDbHelper instance;

	private AdDbHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	/**
	 * Only the context from the first call builds the helper; contexts passed later are ignored.
	 */
	private static AdDbHelper getInstance(Context context) {
		if (instance == null) {
			// 初回はinstance生成する
			instance = new AdDbHelper(context);
		}
		return instance;
	}

	protected static Cursor query(Context context, String tableName, String[] columns,
                                   String searchKey, String searchValue) {
		// クエリ条件を組み立てる
		String selection = null;
		String[] selectionArgs = null;
		// 検索キーがあれば条件に追加する
		if (searchKey != null) {
			// With a null key there is no selection, so every row of the table is returned.
			selection = searchKey + "=?";
		}
		if (searchValue != null) {
			selectionArgs = new String[]{searchValue};
		}

		// 読み込みDBの取得
		SQLiteDatabase db = readableDb(context);

		// クエリの実行
		Cursor cursor = db.query(tableName, columns,
				selection, selectionArgs, null, null, null);
		// Leaves the cursor on its first row so readers can read at once; the caller owns the
		// cursor and must close it.
		cursor.moveToFirst();

		return cursor;
	}

	/**
	 * SQLite REPLACE: because ad_unit_id is UNIQUE, an existing row with the same ad_unit_id is
	 * deleted and a fresh one inserted, which gets a new _id.
	 */
	protected static void replace(Context context, String tableName, ContentValues values) {
		// 書き込みDBの取得
		SQLiteDatabase db = writableDb(context);

		// データの登録(replace)
		db.replace(tableName, null, values);
	}

	protected static void update(Context context, String tableName, ContentValues values,
								 String searchKey, String searchValue) {
		// 書き込みDBの取得
		SQLiteDatabase db = writableDb(context);

		// 更新条件を組み立てる
		String whereClause = searchKey + "=?";
		// Only rows whose searchKey column equals searchValue change; when none match, nothing is
		// written and no row is added.
		String[] whereArgs = new String[]{searchValue};

		// データの更新(update)
		db.update(tableName, values, whereClause, whereArgs);
	}

	private static SQLiteDatabase readableDb(Context context) {
		return getInstance(context).getReadableDatabase();
	}

	private static SQLiteDatabase writableDb(Context context) {
		return getInstance(context).getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {


	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		String sql;

		sql = "CREATE TABLE IF NOT EXISTS popup ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "ad_unit_id TEXT UNIQUE NOT NULL, "
				+ "last_show_date INTEGER DEFAULT 0, "
				+ "interval_time INTEGER DEFAULT 0, "
				+ "perform_skip_count INTEGER DEFAULT 0, "
				+ "skip_count INTEGER DEFAULT 0"
				+ ");";
		db.execSQL(sql);

		sql = "CREATE TABLE IF NOT EXISTS interstitial ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "ad_unit_id TEXT UNIQUE NOT NULL, "
				+ "last_show_date INTEGER DEFAULT 0, "
				+ "interval_time INTEGER DEFAULT 0, "
				+ "perform_skip_count INTEGER DEFAULT 0, "
				+ "skip_count INTEGER DEFAULT 0"
				+ ");";
		db.execSQL(sql);

		sql = "CREATE TABLE IF NOT EXISTS slide_in ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "ad_unit_id TEXT UNIQUE NOT NULL, "
				+ "last_show_date INTEGER DEFAULT 0, "
				+ "interval_time INTEGER DEFAULT 0, "
				+ "perform_skip_count INTEGER DEFAULT 0, "
				+ "skip_count INTEGER DEFAULT 0"
				+ ");";
		db.execSQL(sql);
	}
}
