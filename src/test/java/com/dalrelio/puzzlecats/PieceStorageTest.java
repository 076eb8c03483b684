/*
 * Robolectric tests for PuzzlePieceDBHandler. It keeps one table per level in a shared database
 * and works on the table of the level it was built with or last set to. One test builds a
 * version-1 database by hand and checks that opening it adds the group column and keeps the old
 * rows. The other runs the create, add, read, update, count, delete and clear calls through
 * IPuzzlePieceDBHandler and checks that they touch only the current level's table.
 */
package com.dalrelio.puzzlecats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.dalrelio.puzzlecats.db.IPuzzlePieceDBHandler;
import com.dalrelio.puzzlecats.db.PuzzlePieceDBHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PieceStorageTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void versionOneTablesGetTheGroupColumnAndKeepTheirRows() {
        // The file is given the handler's database name, so the handler opens this file rather
        // than a new one.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("puzzlePiecesManagerCats"), null);
        for (int level = 1; level <= MainActivity.LEVELS_COUNT; level++) {
            if (level == 2) {
                continue; // a level never opened has no table
            }
            // The version-1 schema: the same piece columns, with no group column.
            old.execSQL("CREATE TABLE puzzlePiecesCats" + level + " (id INTEGER PRIMARY KEY, level INTEGER, width INTEGER,"
                    + " height INTEGER, x_coord INTEGER, y_coord INTEGER, last_left_margin INTEGER,"
                    + " last_top_margin INTEGER, can_move INTEGER)");
            ContentValues row = new ContentValues();
            // A width of 40 + level tells the rows apart: level 3 gives 43.
            row.put("width", 40 + level);
            row.put("last_left_margin", 7);
            row.put("can_move", 0);
            old.insert("puzzlePiecesCats" + level, null, row);
        }
        // Setting the version to 1 makes SQLiteOpenHelper treat the file as version 1 and upgrade
        // it on open.
        old.setVersion(1);
        old.close();

        // The level 3 handler reads the old row back: width 43, margin 7, and can_move 0 read as
        // locked.
        PuzzlePieceDBHandler db = new PuzzlePieceDBHandler(app, 3);
        PuzzlePiece piece = db.getAllPuzzlePieces().get(0);
        assertEquals(43, piece.getPieceWidth());
        assertEquals(7, piece.getLastLeftMargin());
        assertFalse(piece.isCanMove());
        // The new group column can be written and read back on an upgraded row.
        piece.setGroupId(5);
        db.updatePuzzlePiece(piece);
        assertEquals(5, db.getPuzzlePiece(1).getGroupId());
        // The last level's table kept its locked row as well.
        db.setLevel(MainActivity.LEVELS_COUNT);
        assertEquals(1, db.getPuzzlePiecesCantMove());
        db.setLevel(2);
        // The upgrade creates no table for the level that had none.
        assertFalse(db.isTableExist());
    }

    @Test
    public void callsWorkOnTheCurrentLevelsTableOnly() {
        // Level 1 has no table yet in a fresh test database.
        IPuzzlePieceDBHandler db = new PuzzlePieceDBHandler(app, 1);
        assertFalse(db.isTableExist());
        db.createTable();
        assertTrue(db.isTableExist());
        assertFalse(db.isTableNotEmpty());

        PuzzlePiece piece = new PuzzlePiece(app);
        piece.setLastLeftMargin(11);
        piece.setGroupId(1);
        // The same piece is added three times; the rows get ids 1 to 3, as the reads below show.
        db.addPuzzlePiece(piece);
        db.addPuzzlePiece(piece);
        db.addPuzzlePiece(piece);
        assertTrue(db.isTableNotEmpty());
        assertEquals(3, db.getPuzzlePiecesCount());
        // Nothing is locked yet, because a new PuzzlePiece starts with canMove true.
        assertEquals(0, db.getPuzzlePiecesCantMove());

        PuzzlePiece second = db.getPuzzlePiece(2);
        assertEquals(2, second.getKeyId());
        assertEquals(11, second.getLastLeftMargin());
        second.setCanMove(false);
        second.setLastTopMargin(22);
        // updatePuzzlePiece returns the number of rows changed, matched by keyId: here 1.
        assertEquals(1, db.updatePuzzlePiece(second));
        assertEquals(22, db.getPuzzlePiece(2).getLastTopMargin());
        assertFalse(db.getPuzzlePiece(2).isCanMove());
        assertEquals(1, db.getPuzzlePiecesCantMove());
        // Index 1 of getAllPuzzlePieces is row 2, so the rows come back in id order here.
        assertFalse(db.getAllPuzzlePieces().get(1).isCanMove());

        db.deletePuzzlePiece(second);
        assertEquals(2, db.getAllPuzzlePieces().size());

        // A level 2 handler uses the same database; clearing level 1 leaves level 2's row.
        PuzzlePieceDBHandler other = new PuzzlePieceDBHandler(app, 2);
        other.createTable();
        other.addPuzzlePiece(piece);
        db.clearTable();
        assertEquals(0, db.getPuzzlePiecesCount());
        assertEquals(1, other.getPuzzlePiecesCount());
        // deleteAll empties the table but keeps it, so isTableExist stays true.
        other.deleteAll();
        assertFalse(other.isTableNotEmpty());
        assertTrue(other.isTableExist());
    }
}
