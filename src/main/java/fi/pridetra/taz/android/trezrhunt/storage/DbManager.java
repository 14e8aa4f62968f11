/*
 * Stores high scores and the player profile in a local SQLite database through SQLiteOpenHelper.
 * The helper calls onCreate to build the Highscore and profile tables on first use, and onUpgrade
 * when VERSION rises. The high-score methods write, delete and read rows, turning each row read
 * into a HighScoreValue and sorting the list by that class's natural order. The profile table
 * serves as a single-row store: saveProfile updates the first row or inserts one when none exists,
 * and loadProfile reads it, creating and saving a default profile on the first load. Each method
 * gets its own database handle from the helper.
 */
package fi.pridetra.taz.android.trezrhunt.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import fi.pridetra.taz.android.trezrhunt.HighScoreValue;
import fi.pridetra.taz.android.trezrhunt.Profile;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Database management
 * 
 */
public class DbManager extends SQLiteOpenHelper {

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade, which drops both tables, so all stored
     * scores and the profile are lost.
     */
    static final int VERSION = 1;
    static final String dbName = "Trezrhunt";
    static final String highscoreTable = "Highscore";
    static final String colID = "HighscoreID";
    static final String colScore = "Score";
    static final String colTime = "Time";
    static final String colDistance = "Distance";
    static final String colCalories = "Calories";
    static final String colSize = "Size";
    static final String colDifficulty = "Difficulty";
    static final String colGameCode = "GameCode";
    static final String colPlayerName = "PlayerName";
    static final String colUploaded = "Uploaded";
    /**
     * These flags are stored in INTEGER columns. SHARE and AUTO_UPLOAD_ON are 0, so a 0 in
     * sharelocation or autoupload means enabled and a 1 means disabled; UPLOADED is 1 in the
     * Uploaded column.
     */
    static final int UPLOADED = 1;
    static final int SHARE = 0;
    static final int DONT_SHARE = 1;
    static final int AUTO_UPLOAD_ON = 0;
    static final int AUTO_UPLOAD_OFF = 1;
    /**
     * Matches the -1 that SQLiteDatabase.insert returns when the insert fails.
     */
    static final int SQLITE_ERROR = -1;
    /**
     * Auto-upload choice given only to the default profile that loadProfile creates when the table
     * is empty; a stored profile keeps its own setting.
     */
    private boolean autoUpload;

    /**
     * Creates a new instance of DbManager.
     * @param ctx Context
     * @param autoUpload Auto upload setting, used for a newly created profile.
     */
    public DbManager(Context ctx, boolean autoUpload) {
        super(ctx, dbName, null, VERSION);
        this.autoUpload = autoUpload;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // HighscoreID autoincrements, so each inserted score gets a fresh id, and deleteHighscore
        // later matches on that id.
        String highscores = "CREATE TABLE " + highscoreTable + " (" + colID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + colScore + " INTEGER, " + colTime + " INTEGER, " + colDistance + " INTEGER, " + colCalories + " INTEGER, " + colSize + " INTEGER, " + colDifficulty + " INTEGER, " + colGameCode + " TEXT, " + colPlayerName + " TEXT, " + colUploaded + " INTEGER" + ");";
        db.execSQL(highscores);
        String profile = "CREATE TABLE profile(id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, sharelocation INTEGER, calories INTEGER, distance INTEGER, autoupload INTEGER);";
        db.execSQL(profile);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drops instead of migrating, so both tables are recreated empty whatever the old version
        // was.
        db.execSQL("DROP TABLE IF EXISTS " + highscoreTable);
        db.execSQL("DROP TABLE IF EXISTS profile");
        onCreate(db);
    }

    /**
     * Inserts gained highscore to the database.
     * @param hsv The HighScoreValue to insert.
     */
    public void insertHighScore(HighScoreValue hsv) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();

        // Score, game length and calories are cast to int before storing; distance, size and
        // difficulty go in as their getters return them.
        cv.put(colScore, (int) hsv.getScore());
        cv.put(colTime, (int) hsv.getGameLength());

        cv.put(colDistance, hsv.getDistance());
        cv.put(colCalories, (int) hsv.getCalories());
        cv.put(colSize, hsv.getSize());
        cv.put(colDifficulty, hsv.getDifficulty());
        cv.put(colGameCode, hsv.getGameCode());
        cv.put(colPlayerName, hsv.getPlayerName());
        // Every row written here is flagged UPLOADED, so it reads back with uploaded set to true.
        cv.put(colUploaded, UPLOADED);
        // colID is passed as the null-column hack so SQLite can still insert if the values were
        // empty; the returned row id is not kept.
        db.insert(highscoreTable, colID, cv);
        db.close();
    }

    /**
     * Deletes specific highscore from the database.
     * @param hsv The HighScoreValue to delete.
     */
    public void deleteHighscore(HighScoreValue hsv) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Matches on the row id that the query methods stored in the HighScoreValue; if no row has
        // that id, nothing is deleted.
        db.delete(highscoreTable, colID + "=?", new String[]{String.valueOf(hsv.getDbId())});
        db.close();
    }

    /**
     * Gives all GameCodes that match definitions.
     * @param difficulty Difficulty int
     * @param size Size int
     * @param playername text the GameCode must contain
     * @return ArrayList of matching gamecodes
     */
    public ArrayList<String> getMatchingGameCodes(int difficulty, int size, String playername) {
        ArrayList<String> gameCodes = new ArrayList<String>();

        SQLiteDatabase db = this.getReadableDatabase();
        // Placeholders are bound in the order size, difficulty, pattern, so the argument array
        // must follow that order. The pattern wraps playername in %, making it a substring match
        // on GameCode in which SQLite's LIKE ignores ASCII case. Any % or _ inside playername acts
        // as a wildcard, and a null playername becomes the literal pattern %null%.
        String sql = "SELECT " + colGameCode + " FROM " + highscoreTable + " WHERE " + colSize + " =? AND " + colDifficulty + " =?" + " AND " + colGameCode + " LIKE ?";
        Cursor cur = db.rawQuery(sql, new String[]{Integer.toString((size)), Integer.toString(difficulty), "%" + playername + "%"});

        // moveToFirst is false for an empty result, which skips the loop and returns an empty
        // list.
        if (cur.moveToFirst()) {
            do {
                int col = cur.getColumnIndex(colGameCode);
                gameCodes.add(cur.getString(col));

            } while (cur.moveToNext());
        }
        cur.close();
        return gameCodes;
    }

    /**
     * Gives ArrayList of highscores matching specific category.
     * @param difficulty the difficulty
     * @param size the game size
     * @param playerName text the GameCode must contain, optional null
     * @return ArrayList of HighScoreValue instances or empty ArrayList if none
     * found.
     */
    public ArrayList<HighScoreValue> getHighScoresPerCategory(int difficulty, int size, String playerName) {
        SQLiteDatabase db = this.getReadableDatabase();
        String sql;
        Cursor cur;
        // A null playerName drops the GameCode filter and returns every score in the size and
        // difficulty category; otherwise the same %...% substring match as in getMatchingGameCodes
        // applies.
        if (playerName == null) {
            sql = "SELECT * FROM " + highscoreTable + " WHERE " + colSize + " =? AND " + colDifficulty + " =?";
            cur = db.rawQuery(sql, new String[]{Integer.toString((size)), Integer.toString(difficulty)});
        } else {
            sql = "SELECT * FROM " + highscoreTable + " WHERE " + colSize + " =? AND " + colDifficulty + " =?" + " AND " + colGameCode + " LIKE ?";
            cur = db.rawQuery(sql, new String[]{Integer.toString((size)), Integer.toString(difficulty), "%" + playerName + "%"});
        }
        ArrayList<HighScoreValue> highScores = new ArrayList<HighScoreValue>();
        if (cur.moveToFirst()) {
            do {
                int col;
                // This column-to-setter mapping must stay the same as in getAllHighscores.
                // Uploaded becomes true only for the value UPLOADED (1); any other value reads as
                // false.
                HighScoreValue hsv = new HighScoreValue();
                col = cur.getColumnIndex(colID);
                hsv.setDbId(cur.getInt(col));
                col = cur.getColumnIndex(colScore);
                hsv.setScore(cur.getInt(col));
                col = cur.getColumnIndex(colDifficulty);
                hsv.setDifficulty(cur.getInt(col));
                col = cur.getColumnIndex(colSize);
                hsv.setSize(cur.getInt(col));
                col = cur.getColumnIndex(colDistance);
                hsv.setDistance(cur.getInt(col));
                col = cur.getColumnIndex(colCalories);
                hsv.setCalories(cur.getInt(col));
                col = cur.getColumnIndex(colTime);
                hsv.setGameLength(cur.getInt(col));
                col = cur.getColumnIndex(colGameCode);
                hsv.setGameCode(cur.getString(col));

                col = cur.getColumnIndex(colPlayerName);
                hsv.setPlayerName(cur.getString(col));

                col = cur.getColumnIndex(colUploaded);
                if (cur.getInt(col) == UPLOADED) {
                    hsv.setUploaded(true);
                } else {
                    hsv.setUploaded(false);
                }

                highScores.add(hsv);

            } while (cur.moveToNext());
        }

        if (cur != null && !cur.isClosed()) {
            cur.close();
        }
        if (highScores.size() > 0) {
            // The order comes from HighScoreValue's compareTo; an empty list is returned unsorted.
            Collections.sort(highScores);
        }



        return highScores;
    }

    /**
     * Gives ArrayList of all saved highscores.
     * @return ArrayList of highscores or an empty ArrayList if no highscores.
     */
    public ArrayList<HighScoreValue> getAllHighscores() {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cur = db.rawQuery("SELECT * from " + highscoreTable, new String[]{});

        ArrayList<HighScoreValue> highScores = new ArrayList<HighScoreValue>();
        if (cur.moveToFirst()) {
            do {
                int col;
                HighScoreValue hsv = new HighScoreValue();
                col = cur.getColumnIndex(colID);
                hsv.setDbId(cur.getInt(col));
                col = cur.getColumnIndex(colScore);
                hsv.setScore(cur.getInt(col));
                col = cur.getColumnIndex(colDifficulty);
                hsv.setDifficulty(cur.getInt(col));
                col = cur.getColumnIndex(colSize);
                hsv.setSize(cur.getInt(col));
                col = cur.getColumnIndex(colDistance);
                hsv.setDistance(cur.getInt(col));
                col = cur.getColumnIndex(colCalories);
                hsv.setCalories(cur.getInt(col));
                col = cur.getColumnIndex(colTime);
                hsv.setGameLength(cur.getInt(col));
                col = cur.getColumnIndex(colGameCode);
                hsv.setGameCode(cur.getString(col));

                col = cur.getColumnIndex(colPlayerName);
                hsv.setPlayerName(cur.getString(col));

                col = cur.getColumnIndex(colUploaded);
                if (cur.getInt(col) == UPLOADED) {
                    hsv.setUploaded(true);
                } else {
                    hsv.setUploaded(false);
                }

                highScores.add(hsv);

            } while (cur.moveToNext());
        }


        if (cur != null && !cur.isClosed()) {
            cur.close();
        }

        if (highScores.size() > 0) {
            Collections.sort(highScores);
        }

        return highScores;
    }

    /**
     * Saves a profile into profile table in a db. If profile already exists,
     * updates previous profile.
     * @param p the profile to save
     * @return  true if save succeeded, otherwise false.
     */
    public boolean saveProfile(Profile p) {
        boolean saveSucceeded = false;
        try {
            SQLiteDatabase db = this.getWritableDatabase();

            // Only the first row's id is read, so a single profile row is kept: the first save
            // inserts it and later saves overwrite it.
            Cursor cur = db.rawQuery("SELECT * from profile", new String[]{});
            Integer id = null;
            if (cur.moveToFirst()) {
                int col = cur.getColumnIndex("id");
                id = cur.getInt(col);
            }
            if (cur != null && !cur.isClosed()) {
                cur.close();
            }

            ContentValues cv = new ContentValues();
            cv.put("name", p.getName());
            // Totals are rounded to the nearest whole number before storing, so 12.5 becomes 13
            // and 12.4 becomes 12.
            cv.put("calories", (int) Math.round(p.getTotalCalories()));
            cv.put("distance", (int) Math.round(p.getTotalDistance()));
            if (p.isLocationSendingAllowed()) {
                cv.put("sharelocation", SHARE);
            } else {
                cv.put("sharelocation", DONT_SHARE);
            }

            if (p.isAutomaticUploadEnabled()) {
                cv.put("autoupload", AUTO_UPLOAD_ON);
            } else {
                cv.put("autoupload", AUTO_UPLOAD_OFF);
            }
            // If the database is closed or read-only, the write is skipped and the method returns
            // false.
            if (db.isOpen() && !db.isReadOnly()) {
                // setTransactionSuccessful is called only when the insert returns a row id other
                // than -1 or the update changes at least one row. endTransaction then commits in
                // that case and rolls back otherwise.
                db.beginTransaction();
                if (id == null) {
                    int num = (int) db.insert("profile", "id", cv);
                    if (num != SQLITE_ERROR) {
                        db.setTransactionSuccessful();
                        saveSucceeded = true;
                    }
                } else {
                    int num = db.update("profile", cv, "id=?", new String[]{Integer.toString(id)});
                    if (num > 0) {
                        db.setTransactionSuccessful();
                        saveSucceeded = true;

                    }
                }
                db.endTransaction();
            }
        }catch(Throwable e){
            // Any error, including one thrown while opening the database, is logged and reported
            // as false; the finally block still runs first.
            Log.e("errors", String.valueOf(e.getMessage()));
            e.printStackTrace();
            return false;
        } finally {
            // The helper's database is closed on every path, including when loadProfile calls this
            // method, so any later use has to reopen it through the helper.
            this.close();
        }
        return saveSucceeded;
    }

    /**
     * Gets a saved profile from database.
     * @return the profile.
     */
    public Profile loadProfile() {
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cur = db.rawQuery("SELECT * from profile", new String[]{});
        Profile p = null;
        // An existing row is read with the inverted flag encoding, where 0 means location sharing
        // or auto upload is on.
        if (cur.moveToFirst()) {
            int col = cur.getColumnIndex("name");
            p = new Profile(cur.getString(col));
            col = cur.getColumnIndex("calories");
            p.setTotalCalories(cur.getInt(col));
            col = cur.getColumnIndex("distance");
            p.setTotalDistance(cur.getInt(col));
            col = cur.getColumnIndex("sharelocation");
            if (cur.getInt(col) == SHARE) {
                p.setLocationSendingAllowed(true);
            } else {
                p.setLocationSendingAllowed(false);
            }

            col = cur.getColumnIndex("autoupload");
            if (cur.getInt(col) == AUTO_UPLOAD_ON) {
                p.setAutomaticUploadEnabled(true);
            } else {
                p.setAutomaticUploadEnabled(false);
            }
        } else {
            // With no stored profile, a default named Unknown is built with location sharing off,
            // zero totals and the constructor's auto-upload setting. It is saved so the next load
            // finds it. Both branches assign p, so the method does not return null.
            p = new Profile("Unknown");
            p.setLocationSendingAllowed(false);
            p.setAutomaticUploadEnabled(autoUpload);
            p.setTotalCalories(0);
            p.setTotalDistance(0);
            saveProfile(p);
        }
        // Errors while closing are printed and ignored, so the loaded profile is still returned.
        try {
            if (cur != null && !cur.isClosed()) {
                cur.close();
            }
            this.close();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return p;
    }
}
