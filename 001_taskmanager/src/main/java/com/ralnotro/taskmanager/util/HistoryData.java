/*
 * Records kill events (date, process name, method code) in the SQLite table "history_table".
 * addHistoryData only queues an item in memory and schedules a message 500 ms later on a dedicated
 * looper thread. Because each call reschedules, a burst of adds is written by one transaction once
 * calls pause. The static initializer starts that thread and waits until its Handler exists, so
 * HANDLER and HISTORY_ITEMS are set before any static method can run. Reads and clears go straight
 * to the single writable database opened at class load.
 */
package com.ralnotro.taskmanager.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.BaseColumns;

import com.ralnotro.taskmanager.Application;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

public final class HistoryData extends SQLiteOpenHelper implements BaseColumns {

    private static final String DATABASE_NAME = "history.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_HISTORY = "history_table";
    private static final String DATE = "date";
    private static final String METHOD = "method";
    private static final String PROCESS_NAME = "process_name";

    /**
     * Opened once at class load with the application context; onCreate builds the table on first
     * open.
     */
    private static final SQLiteDatabase DATABASE = new HistoryData().getWritableDatabase();

    private static final Handler HANDLER;

    static {
        // The latch holds class initialization until the Handler has been created on the new
        // thread.
        final CountDownLatch latch = new CountDownLatch(1);
        final Handler[] handler = new Handler[1];

        Thread thread = new Thread(new Runnable() {
            public void run() {
                Looper.prepare();
                handler[0] = new Handler(Looper.myLooper(), new Handler.Callback() {
                    public boolean handleMessage(Message msg) {
                        processHistoryItems();
                        return true;
                    }
                });
                latch.countDown();
                Looper.loop();
            }
        }, "HistoryThread");

        thread.start();

        while (true) {
            try {
                latch.await();
            } catch (InterruptedException ignored) {
                // An interrupt while waiting just retries the wait.
                continue;
            }
            // countDown follows the write to handler[0], so once await returns this loop normally
            // exits at once.
            while (handler[0] == null) {}
            HANDLER = handler[0];
            HISTORY_ITEMS = new ArrayList<>();
            break;
        }
    }

    public static final ArrayList<HistoryItem> HISTORY_ITEMS;

    private HistoryData() {
        super(Application.getContext(), DATABASE_NAME, null, DATABASE_VERSION);
    }

    public void onCreate(SQLiteDatabase database) {
        final String command = "CREATE TABLE " + TABLE_HISTORY + " ("
                + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + DATE + " LONG,"
                + PROCESS_NAME + " TEXT,"
                + METHOD + " INTEGER" + ");";

        database.execSQL(command);
    }

    public void onUpgrade(SQLiteDatabase database, int old_version, int current_version) {
        // nothing at this moment
    }

    public static Cursor getHistory() {
        return DATABASE.query(TABLE_HISTORY, new String[] {_ID, DATE, PROCESS_NAME, METHOD},
                null, null, null, null, DATE + " DESC");
    }

    /**
     * Each call cancels the pending flush and reschedules it 500 ms out; e.g. adds at 0, 200 and
     * 400 ms lead to one write at about 900 ms.
     */
    public static void addHistoryData(long date, String process_name, int method) {
        synchronized (HISTORY_ITEMS) {
            HISTORY_ITEMS.add(new HistoryItem(date, process_name, method));
        }
        HANDLER.removeMessages(0);
        HANDLER.sendEmptyMessageDelayed(0, 500);
    }

    /**
     * Copies and clears the queue under its lock so adds can continue while the copy is inserted
     * in one transaction under the DATABASE lock.
     */
    static void processHistoryItems() {
        ArrayList<HistoryItem> items;
        synchronized (HISTORY_ITEMS) {
            if (HISTORY_ITEMS.isEmpty()) {
                return;
            }
            items = new ArrayList<>();
            items.addAll(HISTORY_ITEMS);
            HISTORY_ITEMS.clear();
        }
        synchronized (DATABASE) {
            DATABASE.beginTransaction();

            final ContentValues values = new ContentValues();
            for (int i=0; i<items.size(); i++) {
                values.clear();
                HistoryItem item = items.get(i);

                values.put(DATE, item.date);
                values.put(PROCESS_NAME, item.processName);
                values.put(METHOD, item.method);

                DATABASE.insert(TABLE_HISTORY, null, values);
            }

            DATABASE.setTransactionSuccessful();
            DATABASE.endTransaction();
        }
    }

    public static void clearHistory() {
        // Locking DATABASE keeps this from interleaving with a batch insert in progress.
        synchronized (DATABASE) {
            DATABASE.execSQL("DELETE FROM " + TABLE_HISTORY);
        }
    }

    private static class HistoryItem {
        public final long date;
        public final String processName;
        public final int method;

        public HistoryItem(long date, String processName, int method) {
            this.date = date;
            this.processName = processName;
            this.method = method;
        }
    }

    /**
     * Codes stored in the method column.
     */
    public static final int METHOD_KILL_BACKGROUND = 0;
    public static final int METHOD_CONSOLE_SIGTERM = 1;
    public static final int METHOD_FORCE_STOP = 2;
}
