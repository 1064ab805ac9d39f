/*
 * Keeps unsent reports in an SQLite table and does all its reads and writes on one single-thread
 * executor, so writes and drains run one at a time in the order they were asked for. initialize
 * must run before any other call, because it creates both the database helper and the worker.
 * enqueue stores a new report, send stores a failed one with its retry count raised, and drain
 * reads every row in id order, empties the table and hands each report to a listener before
 * telling it the drain is over. shutdown lets the queued work finish, then closes the database.
 */
package com.android.report.sender;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.android.report.model.ReportRequest;

/** 保存未发送的上报（应用的SQLite表），在自己的工作线程上存取 */
public final class ReportSender {
	private static final String TABLE = "reports";
	private SQLiteOpenHelper store;
	private ExecutorService worker;

	public final void initialize(Context context) {
		// The database is at version 1 and onUpgrade is empty, so the table is only made when the
		// database file is first created.
		store = new SQLiteOpenHelper(context, "report.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, method TEXT, url TEXT,"
						+ " headers TEXT, params TEXT, retry_count INTEGER)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		worker = Executors.newSingleThreadExecutor();
	}

	/** Keeps a new report until the network is back. */
	public final void enqueue(final ReportRequest report) {
		worker.execute(new Runnable() {
			@Override
			public void run() {
				keep(report);
			}
		});
	}

	/** Keeps a report that failed, for another try. */
	public final void send(final ReportRequest report) {
		worker.execute(new Runnable() {
			@Override
			public void run() {
				// The count rises on the worker thread before the report is stored, so the stored
				// row carries the new count.
				report.retryCount++;
				keep(report);
			}
		});
	}

	/** Takes every kept report out and hands each to the listener, then calls onDrained. */
	public final void drain(final ReportSenderListener listener) {
		worker.execute(new Runnable() {
			@Override
			public void run() {
				List<ReportRequest> reports = new ArrayList<ReportRequest>();
				SQLiteDatabase db = store.getWritableDatabase();
				// Rows are ordered by id, and AUTOINCREMENT ids only grow, so reports come out in
				// the order they were stored.
				Cursor cursor = db.query(TABLE, null, null, null, null, null, "id");
				while (cursor.moveToNext()) {
					ReportRequest report = new ReportRequest();
					report.id = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
					report.method = cursor.getString(cursor.getColumnIndexOrThrow("method"));
					report.url = cursor.getString(cursor.getColumnIndexOrThrow("url"));
					report.headers = cursor.getString(cursor.getColumnIndexOrThrow("headers"));
					report.params = cursor.getString(cursor.getColumnIndexOrThrow("params"));
					report.retryCount = cursor.getInt(cursor.getColumnIndexOrThrow("retry_count"));
					reports.add(report);
				}
				cursor.close();
				// Nothing can be written between the read and this delete, since every write runs
				// on this same thread; a report the listener cannot send must be stored again
				// through send or enqueue, or it is lost.
				db.delete(TABLE, null, null);
				for (ReportRequest report : reports) {
					// Listeners run on the worker thread; an enqueue or send they call is only
					// queued and runs after this drain ends.
					listener.onReport(report);
				}
				listener.onDrained();
			}
		});
	}

	/** Stops the worker once the work given to it is done, and closes the store. */
	public final void shutdown() {
		// The close is queued behind any earlier work, so it only runs after pending writes and
		// drains; after worker.shutdown, a later enqueue, send or drain is rejected by the
		// executor.
		worker.execute(new Runnable() {
			@Override
			public void run() {
				store.close();
			}
		});
		worker.shutdown();
	}

	private void keep(ReportRequest report) {
		ContentValues values = new ContentValues();
		values.put("method", report.method);
		values.put("url", report.url);
		values.put("headers", report.headers);
		values.put("params", report.params);
		values.put("retry_count", report.retryCount);
		// insert returns the new row id, or -1 if it failed; that value is written back to the
		// report.
		report.id = store.getWritableDatabase().insert(TABLE, null, values);
	}
}
