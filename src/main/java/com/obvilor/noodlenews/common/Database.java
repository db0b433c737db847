/*
 * Stores the client's persistent state in one SQLite file with three tables: a single user row, a
 * single advertising row, and one view count per creative. User and advertising rows are always
 * written under the same fixed key with CONFLICT_REPLACE, so every save replaces the one row
 * instead of adding another. View counts are read back into Creative.viewCount when they change,
 * and saveGameList filters the server's game list through the package manager before saving the
 * user.
 */
package com.obvilor.noodlenews.common;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.obvilor.noodlenews.promotion.Creative;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Keeps the user, the advertising info and each creative's view count across restarts.
 */
public class Database extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "noodlenews.db";
    private static final int DATABASE_VERSION = 1;

    // The user and the advertising info are single rows under this key.
    private static final String ROW_ID = "1";

    /**
     * Kept for the package manager lookups in saveGameList.
     */
    private final Context context;

    public Database(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // games holds the set as one comma-joined string that getUser splits back, so bundle ids
        // must not contain commas.
        db.execSQL("CREATE TABLE user (_id INTEGER PRIMARY KEY, uuid TEXT, support_id TEXT, gcm_token TEXT, last_view INTEGER, games TEXT)");
        db.execSQL("CREATE TABLE advertising (_id INTEGER PRIMARY KEY, advertising_id TEXT, limit_tracking INTEGER)");
        // Keyed by creative id, so each creative has at most one count row.
        db.execSQL("CREATE TABLE views (creative_id INTEGER PRIMARY KEY, count INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only one version so far
    }

    /**
     * A fresh user when none is stored.
     */
    public User getUser() {
        User user = new User();
        // advertisingInfo is not read here; it lives in its own table and stays null on the
        // returned user.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT uuid, support_id, gcm_token, last_view, games FROM user WHERE _id = ?", new String[] { ROW_ID });
        try {
            if(cursor.moveToFirst()) {
                user.uuid = cursor.getString(0);
                user.supportIdentifier = cursor.getString(1);
                user.gcmToken = cursor.getString(2);
                user.lastViewSecondsSinceEpoch = cursor.getLong(3);
                // For example, a stored "a,b" becomes the ordered set {a, b}, and an empty string
                // gives an empty set.
                user.games = new LinkedHashSet<String>(Arrays.asList(TextUtils.split(cursor.getString(4), ",")));
            }
        } finally {
            cursor.close();
        }
        return user;
    }

    public void saveUser(User user) {
        ContentValues values = new ContentValues();
        values.put("_id", ROW_ID);
        values.put("uuid", user.uuid);
        values.put("support_id", user.supportIdentifier);
        values.put("gcm_token", user.gcmToken);
        values.put("last_view", user.lastViewSecondsSinceEpoch);
        // Joining in set order keeps the same order when getUser splits it back.
        values.put("games", TextUtils.join(",", user.games));
        // CONFLICT_REPLACE on _id overwrites the single row, whether or not one exists yet.
        getWritableDatabase().insertWithOnConflict("user", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Keeps in user.games those of the server's games that are installed here, and saves the user.
     */
    public void saveGameList(Set<String> bundleIds, User user) {
        PackageManager packageManager = context.getPackageManager();
        Set<String> installed = new LinkedHashSet<String>();
        for(String bundleId : bundleIds) {
            try {
                // getPackageInfo throws when the package is absent, and that is the only test of
                // installation used here.
                packageManager.getPackageInfo(bundleId, 0);
                installed.add(bundleId);
            } catch (PackageManager.NameNotFoundException e) {
                // Not installed
            }
        }

        // Replaces the earlier set rather than adding to it, so games uninstalled since the last
        // save are dropped.
        user.games = installed;
        saveUser(user);
    }

    public int getViewCount(Creative creative) {
        Cursor cursor = getReadableDatabase().rawQuery("SELECT count FROM views WHERE creative_id = ?", new String[] { String.valueOf(creative.id) });
        try {
            // No row means never viewed, so the count is 0.
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    public void incrementViewCount(Creative creative) {
        // Counts from the stored value, not the in-memory one: with 2 stored, both the row and
        // viewCount become 3.
        creative.viewCount = getViewCount(creative) + 1;

        ContentValues values = new ContentValues();
        values.put("creative_id", creative.id);
        values.put("count", creative.viewCount);
        getWritableDatabase().insertWithOnConflict("views", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void eraseViewCount(Creative creative) {
        creative.viewCount = 0;
        // Deleting the row makes later getViewCount calls return 0 for this creative.
        getWritableDatabase().delete("views", "creative_id = ?", new String[] { String.valueOf(creative.id) });
    }

    public void setAdvertisingInfo(AdInfoData adInfo) {
        ContentValues values = new ContentValues();
        values.put("_id", ROW_ID);
        values.put("advertising_id", adInfo.getId());
        // The boolean is stored as an integer, and getAdvertisingInfo reads any non-zero value as
        // true.
        values.put("limit_tracking", adInfo.isLimitAdTrackingEnabled());
        getWritableDatabase().insertWithOnConflict("advertising", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * An empty id and no limit when none is stored.
     */
    public AdInfoData getAdvertisingInfo() {
        Cursor cursor = getReadableDatabase().rawQuery("SELECT advertising_id, limit_tracking FROM advertising WHERE _id = ?", new String[] { ROW_ID });
        try {
            return cursor.moveToFirst() ? new AdInfoData(cursor.getString(0), cursor.getInt(1) != 0) : new AdInfoData("", false);
        } finally {
            cursor.close();
        }
    }

    /**
     * Immutable copy of the advertising id and the limit-tracking flag, built either from Play
     * services' Info or from the stored row.
     */
    public static class AdInfoData {
        private final String id;
        private final boolean limitAdTrackingEnabled;

        public AdInfoData(AdvertisingIdClient.Info info) {
            this(info.getId(), info.isLimitAdTrackingEnabled());
        }

        private AdInfoData(String id, boolean limitAdTrackingEnabled) {
            // Normalises null so that callers never receive a null id.
            this.id = id != null ? id : "";
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTrackingEnabled;
        }
    }
}
