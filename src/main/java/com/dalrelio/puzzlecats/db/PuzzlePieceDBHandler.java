/*
 * Stores puzzle pieces in SQLite, with one table per level named by appending the level number to
 * a fixed prefix, so level 3 maps to puzzlePiecesCats3. The level field, set by a constructor or
 * by setLevel, picks the table for every later call, so it must be set before use; if it is never
 * set it stays 0. onCreate makes nothing, so a level's table exists only after createTable runs,
 * and isTableExist reports whether it has been made. Each row holds a piece's size, position, last
 * margins, group and a movable flag stored as 1 or 0, and the read methods rely on the column
 * order fixed by the create statements.
 */
package com.dalrelio.puzzlecats.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dalrelio.puzzlecats.MainActivity;
import com.dalrelio.puzzlecats.PuzzlePiece;

import java.util.ArrayList;
import java.util.List;

public class PuzzlePieceDBHandler extends SQLiteOpenHelper implements IPuzzlePieceDBHandler {

    // All Static variables
    // Database Version
    private static final int DATABASE_VERSION = 2;

    // Database Name
    private static final String DATABASE_NAME = "puzzlePiecesManagerCats";

    // Puzzle pieces table name
    private static final String TABLE_PUZZLE_PIECES = "puzzlePiecesCats";

    // Puzzle pieces Table Columns names
    private static final String KEY_ID = "id";
    private static final String KEY_LEVEL = "level";
    private static final String KEY_WIDTH = "width";
    private static final String KEY_HEIGHT = "height";
    private static final String KEY_X_COORD = "x_coord";
    private static final String KEY_Y_COORD = "y_coord";
    private static final String KEY_LAST_LEFT_MARGIN = "last_left_margin";
    private static final String KEY_LAST_TOP_MARGIN = "last_top_margin";
    /**
     * Group number of a piece; this is the column that the version 2 upgrade adds to older tables.
     */
    private static final String KEY_GROUP_ID = "group_num";
    /**
     * Stored as 1 when the piece may move and 0 when it may not; rows holding 0 are the ones
     * getPuzzlePiecesCantMove counts.
     */
    private static final String CAN_MOVE = "can_move";

    /**
     * Kept only so the read methods can build PuzzlePiece objects.
     */
    private Context context;
    /**
     * Level whose table every operation uses; one handler can serve several levels by calling
     * setLevel between uses.
     */
    private int level;

    public void setLevel(int level) {
        this.level = level;
    }

    /**
     * Leaves level at 0 until setLevel is called.
     */
    public PuzzlePieceDBHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    public PuzzlePieceDBHandler(Context context, int level) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
        this.level = level;
    }

    /**
     * Opens a database with the given name, factory and version instead of the fixed ones; level
     * stays 0.
     */
    public PuzzlePieceDBHandler(Context context, String name,
                                SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        this.context = context;
    }

    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only the step from 1 to 2 is handled; any other pair of versions leaves the tables
        // unchanged.
        if (oldVersion == 1 && newVersion == 2) {
            // Each existing level table from 1 to LEVELS_COUNT gets its own transaction. A failure
            // rolls back that level, and the exception then ends the loop.
            for (int lvl = 1; lvl <= MainActivity.LEVELS_COUNT; lvl++) {
                String tableName = TABLE_PUZZLE_PIECES + lvl;
                // A level that was never opened has no table to rebuild.
                if (DatabaseUtils.queryNumEntries(db, "sqlite_master", "tbl_name = ?", new String[]{tableName}) == 0) {
                    continue;
                }
                db.beginTransaction();
                try {
                    String sqlCreate = "CREATE TEMPORARY TABLE " + tableName + "_tmp" + " (" + KEY_ID + " INTEGER PRIMARY KEY," +
                            KEY_LEVEL + " INTEGER," +
                            KEY_WIDTH + " INTEGER," +
                            KEY_HEIGHT + " INTEGER," +
                            KEY_X_COORD + " INTEGER," +
                            KEY_Y_COORD + " INTEGER," +
                            KEY_LAST_LEFT_MARGIN + " INTEGER," +
                            KEY_LAST_TOP_MARGIN + " INTEGER," +
                            KEY_GROUP_ID + " INTEGER," +
                            CAN_MOVE + " INTEGER" + ")";
                    // The group column is added first, so the old table has every column that the
                    // copy statements below select.
                    db.execSQL("alter table " + tableName + " add column " + KEY_GROUP_ID + " INTEGER;");
                    ContentValues cv = new ContentValues();
                    cv.put(KEY_GROUP_ID, "");
                    String[] args = {String.valueOf(0)};
                    db.update(tableName, cv, KEY_GROUP_ID + "=?", args);
                    // The rows are copied to a temporary table, the original is dropped and
                    // re-created with the full column list, and the rows are copied back, so the
                    // table ends up with the same column order that createTable uses.
                    db.execSQL(sqlCreate);
                    db.execSQL("insert into " + tableName + "_tmp" + " select " +
                            KEY_ID + ", " + KEY_LEVEL + ", " + KEY_WIDTH + ", " + KEY_HEIGHT + ", " + KEY_X_COORD + ", " +
                            KEY_Y_COORD + ", " + KEY_LAST_LEFT_MARGIN + ", " + KEY_LAST_TOP_MARGIN + ", " + KEY_GROUP_ID + ", " + CAN_MOVE +
                            " from " + tableName + ";");
                    db.execSQL("drop table " + tableName + ";");
                    db.execSQL("create table " + tableName + " (" + KEY_ID + " INTEGER PRIMARY KEY," +
                            KEY_LEVEL + " INTEGER," +
                            KEY_WIDTH + " INTEGER," +
                            KEY_HEIGHT + " INTEGER," +
                            KEY_X_COORD + " INTEGER," +
                            KEY_Y_COORD + " INTEGER," +
                            KEY_LAST_LEFT_MARGIN + " INTEGER," +
                            KEY_LAST_TOP_MARGIN + " INTEGER," +
                            KEY_GROUP_ID + " INTEGER," +
                            CAN_MOVE + " INTEGER" + ")");
                    db.execSQL("insert into " + tableName + " select " +
                            KEY_ID + ", " + KEY_LEVEL + ", " + KEY_WIDTH + ", " + KEY_HEIGHT + ", " + KEY_X_COORD + ", " +
                            KEY_Y_COORD + ", " + KEY_LAST_LEFT_MARGIN + ", " + KEY_LAST_TOP_MARGIN + ", " + KEY_GROUP_ID + ", " + CAN_MOVE +
                            " from " + tableName + "_tmp" + ";");
                    // Removes the temporary copy once the rows are back in the rebuilt table.
                    db.execSQL("drop table " + tableName + "_tmp" + ";");
                    // Without this mark, endTransaction rolls back every step for this level.
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
        }
    }

    /**
     * Creates no tables; each level's table is made on demand by createTable.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void createTable() {
        SQLiteDatabase db = this.getWritableDatabase();
        String tableName = TABLE_PUZZLE_PIECES + level;
        // A plain CREATE TABLE makes execSQL throw an SQLException if this level's table already
        // exists, so isTableExist is the check to pair with it.
        String CREATE_PUZZLE_PIECES_TABLE = "CREATE TABLE " + tableName + "("
                + KEY_ID + " INTEGER PRIMARY KEY," + KEY_LEVEL + " INTEGER," + KEY_WIDTH + " INTEGER," + KEY_HEIGHT + " INTEGER," +
                KEY_X_COORD + " INTEGER," + KEY_Y_COORD + " INTEGER," + KEY_LAST_LEFT_MARGIN + " INTEGER," +
                KEY_LAST_TOP_MARGIN + " INTEGER," + KEY_GROUP_ID + " INTEGER," + CAN_MOVE + " INTEGER" + ")";
        db.execSQL(CREATE_PUZZLE_PIECES_TABLE);
    }

    // Adding new puzzle piece
    @Override
    public void addPuzzlePiece(PuzzlePiece puzzlePiece) {
        String tableName = TABLE_PUZZLE_PIECES + level;
        SQLiteDatabase db = this.getWritableDatabase();

        // The id column is left out of the values, so SQLite assigns the INTEGER PRIMARY KEY of
        // the new row; the insert's result is not kept, so the caller does not learn that id.
        ContentValues values = new ContentValues();
        values.put(KEY_LEVEL, puzzlePiece.getPieceLevel());
        values.put(KEY_WIDTH, puzzlePiece.getPieceWidth());
        values.put(KEY_HEIGHT, puzzlePiece.getPieceHeight());
        values.put(KEY_X_COORD, puzzlePiece.getxCoord());
        values.put(KEY_Y_COORD, puzzlePiece.getyCoord());
        values.put(KEY_LAST_LEFT_MARGIN, puzzlePiece.getLastLeftMargin());
        values.put(KEY_LAST_TOP_MARGIN, puzzlePiece.getLastTopMargin());
        values.put(KEY_GROUP_ID, puzzlePiece.getGroupId());
        values.put(CAN_MOVE, puzzlePiece.isCanMove() ? 1 : 0);

        // Inserting Row
        db.insert(tableName, null, values);
        // Closes the connection after the insert; a later call opens it again through
        // getWritableDatabase.
        db.close(); // Closing database connection
    }

    // Updating single puzzle piece
    @Override
    public int updatePuzzlePiece(PuzzlePiece puzzlePiece) {
        String tableName = TABLE_PUZZLE_PIECES + level;
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_LEVEL, puzzlePiece.getPieceLevel());
        values.put(KEY_WIDTH, puzzlePiece.getPieceWidth());
        values.put(KEY_HEIGHT, puzzlePiece.getPieceHeight());
        values.put(KEY_X_COORD, puzzlePiece.getxCoord());
        values.put(KEY_Y_COORD, puzzlePiece.getyCoord());
        values.put(KEY_LAST_LEFT_MARGIN, puzzlePiece.getLastLeftMargin());
        values.put(KEY_LAST_TOP_MARGIN, puzzlePiece.getLastTopMargin());
        values.put(KEY_GROUP_ID, puzzlePiece.getGroupId());
        values.put(CAN_MOVE, puzzlePiece.isCanMove() ? 1 : 0);

        // Matches the row by the piece's key id and returns the number of rows changed, which is 0
        // when no row has that id.
        return db.update(tableName, values, KEY_ID + "=?", new String[]{String.valueOf(puzzlePiece.getKeyId())});
    }

    // Getting single puzzle piece
    @Override
    public PuzzlePiece getPuzzlePiece(int id) {
        String tableName = TABLE_PUZZLE_PIECES + level;
        SQLiteDatabase db = this.getReadableDatabase();

        // Selects the single row with this id, with the columns listed in the order that the
        // constructor below reads them.
        Cursor cursor = db.query(tableName, new String[]{KEY_ID, KEY_LEVEL, KEY_WIDTH, KEY_HEIGHT, KEY_X_COORD,
                        KEY_Y_COORD, KEY_LAST_LEFT_MARGIN, KEY_LAST_TOP_MARGIN, KEY_GROUP_ID, CAN_MOVE}, KEY_ID + "=?",
                new String[]{String.valueOf(id)}, null, null, null, null);
        if (cursor != null)
            cursor.moveToFirst();

        // Assumes the id exists in the current level's table. The first nine columns go to the
        // constructor, and the movable flag is set after it.
        PuzzlePiece puzzlePiece = new PuzzlePiece(context, cursor.getInt(0), cursor.getInt(1), cursor.getInt(2),
                cursor.getInt(3), cursor.getInt(4), cursor.getInt(5), cursor.getInt(6), cursor.getInt(7),
                cursor.getInt(8));
        // A stored 1 means movable; any other value reads as false.
        puzzlePiece.setCanMove(cursor.getInt(9) == 1);
        cursor.close();
        // return puzzle piece
        return puzzlePiece;
    }

    // Getting All puzzle pieces
    @Override
    public List<PuzzlePiece> getAllPuzzlePieces() {
        String tableName = TABLE_PUZZLE_PIECES + level;
        List<PuzzlePiece> puzzlePiecesList = new ArrayList<>();
        // Select All Query
        String selectQuery = "SELECT  * FROM " + tableName;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                PuzzlePiece puzzlePiece = new PuzzlePiece(context);
                puzzlePiece.setKeyId(cursor.getInt(0));
                puzzlePiece.setPieceLevel(cursor.getInt(1));
                puzzlePiece.setPieceWidth(cursor.getInt(2));
                puzzlePiece.setPieceHeight(cursor.getInt(3));
                puzzlePiece.setxCoord(cursor.getInt(4));
                puzzlePiece.setyCoord(cursor.getInt(5));
                puzzlePiece.setLastLeftMargin(cursor.getInt(6));
                puzzlePiece.setLastTopMargin(cursor.getInt(7));
                puzzlePiece.setGroupId(cursor.getInt(8));
                puzzlePiece.setCanMove(cursor.getInt(9) == 1);
                puzzlePiecesList.add(puzzlePiece);
            } while (cursor.moveToNext());
        }

        cursor.close();
        return puzzlePiecesList;
    }

    @Override
    public boolean isTableNotEmpty() {
        String tableName = TABLE_PUZZLE_PIECES + level;
        SQLiteDatabase db = this.getWritableDatabase();

        // Fetches every row only to count them; the result is true when at least one row exists.
        Cursor cursor = db.query(tableName, null, null, null, null, null, null);

        boolean b = cursor.getCount() > 0;
        cursor.close();
        return b;
    }

    @Override
    public boolean isTableExist() {
        SQLiteDatabase db = this.getWritableDatabase();
        String tableName = TABLE_PUZZLE_PIECES + level;
        // sqlite_master lists every table in the database, so a row with this name means the
        // current level's table exists.
        Cursor cursor = db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = '" +
                tableName + "'", null);
        boolean b = cursor.getCount() > 0;
        cursor.close();
        return b;
    }

    // Deleting single puzzle piece
    @Override
    public void deletePuzzlePiece(PuzzlePiece puzzlePiece) {
        String tableName = TABLE_PUZZLE_PIECES + level;
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(tableName, KEY_ID + " = ?",
                new String[]{String.valueOf(puzzlePiece.getKeyId())});
        db.close();
    }

    @Override
    public void clearTable() {
        String tableName = TABLE_PUZZLE_PIECES + level;
        SQLiteDatabase db = this.getWritableDatabase();
        // Deletes all rows but keeps the table, so isTableExist stays true and pieces can be added
        // again.
        db.delete(tableName, null, null);
        db.close();
    }

    @Override
    public void deleteAll() {
        String tableName = TABLE_PUZZLE_PIECES + level;
        SQLiteDatabase db = this.getWritableDatabase();
        // Same effect as clearTable: every row of the current level is removed and the table
        // remains.
        db.delete(tableName, null, null);
        db.close();
    }

    // Getting Puzzle Pieces Count
    @Override
    public int getPuzzlePiecesCount() {
        String tableName = TABLE_PUZZLE_PIECES + level;
        String countQuery = "SELECT  * FROM " + tableName;
        SQLiteDatabase db = this.getReadableDatabase();
        // The count is the number of rows returned, for example 12 for a level with 12 pieces.
        Cursor cursor = db.rawQuery(countQuery, null);
        int count = cursor.getCount();
        cursor.close();

        // return count
        return count;
    }

    @Override
    public int getPuzzlePiecesCantMove() {
        String tableName = TABLE_PUZZLE_PIECES + level;
        String countQuery = "SELECT  * FROM " + tableName + " WHERE " + CAN_MOVE + "=?";
        SQLiteDatabase db = this.getReadableDatabase();
        // Counts the rows whose can_move is 0. With 12 pieces of which 5 are fixed it returns 5,
        // which the level grid shows as progress against getPuzzlePiecesCount.
        Cursor cursor = db.rawQuery(countQuery, new String[]{String.valueOf(0)});
        int count = cursor.getCount();
        cursor.close();

        // return count
        return count;
    }


}
