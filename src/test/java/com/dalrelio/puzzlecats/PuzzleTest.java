/*
 * Robolectric tests for the board: cutting a new game, dragging, joining and snapping pieces,
 * winning, resuming a saved level and retrying. Games are started from the level screen through
 * AppHost, and pieces are taken from board.pieces by keyId - 1. Each level's table is read back
 * through a fresh PuzzlePieceDBHandler to check what the board saved. AppHost.drag idles a second
 * after each drop, so work the board posts has run before the asserts.
 */
package com.dalrelio.puzzlecats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ProgressBar;

import com.dalrelio.puzzlecats.db.PuzzlePieceDBHandler;
import com.dalrelio.puzzlecats.utils.Sound;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PuzzleTest {

    /**
     * Relies on board.pieces being in keyId order, with key 1 at index 0.
     */
    private static PuzzlePiece piece(PuzzleActivity board, int keyId) {
        return board.pieces.get(keyId - 1);
    }

    /**
     * A new handler on each call, so every read comes from the stored table.
     */
    private static PuzzlePieceDBHandler table(int level) {
        return new PuzzlePieceDBHandler(RuntimeEnvironment.getApplication(), level);
    }

    /** Puts every piece on its spot, one after the other. */
    private static void solve(PuzzleActivity board) {
        // Dropping each piece on its xCoord and yCoord puts it on its solved margins, so it snaps
        // and locks; the last drop ends the game.
        for (PuzzlePiece piece : board.pieces) {
            AppHost.drag(piece, piece.xCoord, piece.yCoord);
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void newGameCutsTheChosenNumberOfPiecesAlongTheEdgesAndSavesThem() throws Exception {
        // Level 2 with 12 pieces. The board's intent carries the level and asset name passed on by
        // the piece-count screen.
        PuzzleActivity board = AppHost.newGame(AppHost.main(), 2, 12);
        assertEquals(2, board.getIntent().getIntExtra("level", 0));
        assertEquals("2.jpg", board.getIntent().getStringExtra("assetName"));
        assertEquals(12, board.pieces.size());
        View layout = board.findViewById(R.id.layout);
        // New pieces lie along the two side edges only: left margin 0 or flush with the layout's
        // right edge.
        for (PuzzlePiece piece : board.pieces) {
            int left = piece.getlParam().leftMargin;
            assertTrue(left == 0 || left == layout.getWidth() - piece.pieceWidth);
            assertTrue(piece.canMove);
        }
        // The second piece's tab bulges into its left strip at the middle only, where the first
        // piece has its socket, and ends inside the strip: on a landscape screen it is not cut off.
        PuzzlePiece first = piece(board, 1);
        PuzzlePiece second = piece(board, 2);
        Bitmap firstShape = ((BitmapDrawable) first.getDrawable()).getBitmap();
        Bitmap secondShape = ((BitmapDrawable) second.getDrawable()).getBitmap();
        int middle = second.pieceHeight / 2;
        // (2, 5) is near the top-left corner, away from the tab, so it is transparent.
        assertEquals(0, Color.alpha(secondShape.getPixel(2, 5)));
        // Halfway into offsetX at mid height lies inside the tab, so it is opaque.
        assertEquals(255, Color.alpha(secondShape.getPixel(second.offsetX / 2, middle)));
        // Column 0 at mid height is still transparent, so the tab ends before the bitmap's edge.
        assertEquals(0, Color.alpha(secondShape.getPixel(0, middle)));
        // The first piece is opaque at its right edge near the top but transparent there at mid
        // height: the socket that the second piece's tab fills.
        assertEquals(255, Color.alpha(firstShape.getPixel(first.pieceWidth - 2, 5)));
        assertEquals(0, Color.alpha(firstShape.getPixel(first.pieceWidth - 2, middle)));
        // All 12 pieces are saved as rows, and piece 5's stored top margin equals its laid-out
        // one.
        assertEquals(12, table(2).getPuzzlePiecesCount());
        assertEquals(piece(board, 5).getlParam().topMargin, table(2).getPuzzlePiece(5).getLastTopMargin());
    }

    /**
     * mdpi makes one dp one pixel, so the screen is 600 by 540 pixels.
     */
    @Test
    @Config(qualifiers = "w600dp-h540dp-mdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void onANearlySquareScreenTheTabsStillEndInsideTheirStrip() throws Exception {
        // Pieces 200 wide and 270 high: the tab's depth follows the narrower side.
        PuzzlePiece second = piece(AppHost.newGame(AppHost.main(), 1, 6), 2);
        Bitmap secondShape = ((BitmapDrawable) second.getDrawable()).getBitmap();
        int middle = second.pieceHeight / 2;
        // The same tab checks as above, here on the nearly square screen.
        assertEquals(255, Color.alpha(secondShape.getPixel(second.offsetX / 2, middle)));
        assertEquals(0, Color.alpha(secondShape.getPixel(0, middle)));
    }

    @Test
    public void droppedPieceIsSavedJoinsItsNeighbourAndSnapsAsAGroup() throws Exception {
        PuzzleActivity board = AppHost.newGame(AppHost.main(), 1, 6);
        PuzzlePiece first = piece(board, 1);
        PuzzlePiece second = piece(board, 2);

        // Far from its spot and from any neighbour's edge: it stays where it is dropped.
        AppHost.drag(first, 60, 150);
        // The drop is saved at once: the stored margins are 60 and 150, and the piece is still
        // movable.
        assertEquals(60, table(1).getPuzzlePiece(1).getLastLeftMargin());
        assertEquals(150, table(1).getPuzzlePiece(1).getLastTopMargin());
        assertTrue(first.canMove);

        // Its left edge at the first piece's right edge: the two join.
        AppHost.drag(second, 60 + first.originSizeX - second.offsetX + 5, 153);
        // The extra 5 pixels still count as touching. Joining gives both pieces one group id, in
        // the views and in the table.
        assertEquals(first.getGroupId(), second.getGroupId());
        assertEquals(table(1).getPuzzlePiece(1).getGroupId(), table(1).getPuzzlePiece(2).getGroupId());
        // The joined pieces are aligned: the gap between their margins equals the gap between
        // their solved spots.
        assertEquals(second.xCoord - first.xCoord, second.getlParam().leftMargin - first.getlParam().leftMargin);

        // Dragging one moves both; near its spot the group snaps, locks and goes under the rest.
        AppHost.drag(first, first.xCoord + 10, first.yCoord - 10);
        // Dropping the first piece 10 right and 10 above its spot snaps the whole group, so the
        // second lands exactly on its own solved margins.
        assertEquals(second.xCoord, second.getlParam().leftMargin);
        assertEquals(second.yCoord, second.getlParam().topMargin);
        assertFalse(first.canMove || second.canMove);
        assertEquals(2, table(1).getPuzzlePiecesCantMove());
        ViewGroup layout = board.findViewById(R.id.layout);
        // The locked group is moved before piece 3 in the layout's child order, so unlocked pieces
        // are drawn above it.
        assertTrue(layout.indexOfChild(second) < layout.indexOfChild(piece(board, 3)));

        // Locked pieces stay.
        AppHost.drag(first, 100, 100);
        assertEquals(first.xCoord, first.getlParam().leftMargin);
    }

    @Test
    public void lastSnapWinsAndHomeClosesTheBoard() throws Exception {
        PuzzleActivity board = AppHost.newGame(AppHost.main(), 3, 6);
        // The consent dialog from the first launch is the latest dialog before the win.
        MediaPlayer music = ReflectionHelpers.getField(board.getApplication(), "music");
        Dialog consent = ShadowDialog.getLatestDialog();
        for (int key = 1; key <= 4; key++) {
            AppHost.drag(piece(board, key), piece(board, key).xCoord, piece(board, key).yCoord);
        }
        // The last two join, then snap as one group.
        PuzzlePiece fifth = piece(board, 5);
        // Piece 6 is dropped exactly one originSizeX to the right of piece 5, which joins the two.
        AppHost.drag(piece(board, 6), fifth.getlParam().leftMargin + fifth.originSizeX, fifth.getlParam().topMargin);
        assertEquals(fifth.getGroupId(), piece(board, 6).getGroupId());
        AppHost.drag(fifth, fifth.xCoord, fifth.yCoord);
        // The last snap shows the share button, plays the win sound and lowers the music to 0.2.
        // The latest dialog is still the consent one, so the win dialog has not opened yet.
        assertEquals(View.VISIBLE, board.findViewById(R.id.buttonShare).getVisibility());
        assertTrue(shadowOf(Sound.mSoundPool).wasResourcePlayed(R.raw.win));
        assertEquals(0.2f, shadowOf(music).getLeftVolume(), 0.001);
        assertSame(consent, ShadowDialog.getLatestDialog());

        // After two seconds the music is back at full volume and the win dialog is showing, the
        // second dialog of this test.
        AppHost.idle(2000);
        assertEquals(1f, shadowOf(music).getLeftVolume(), 0.001);
        Dialog win = ShadowDialog.getLatestDialog();
        assertTrue(win.isShowing());
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        // Home finishes the board.
        win.findViewById(R.id.homeButton).performClick();
        assertTrue(board.isFinishing());
    }

    @Test
    public void withSoundOffTheWinDialogOpensAtOnce() throws Exception {
        PuzzleActivity board = AppHost.newGame(AppHost.main(), 3, 6);
        // With sound off, the win dialog opens as soon as the last piece snaps, and the win sound
        // is not played.
        board.findViewById(R.id.buttonSoundOff).performClick();
        solve(board);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(shadowOf(Sound.mSoundPool).wasResourcePlayed(R.raw.win));
        board.findViewById(R.id.buttonSoundOn).performClick();
    }

    @Test
    public void savedGameResumesWithEveryPieceGroupAndLock() throws Exception {
        MainActivity main = AppHost.main();
        PuzzleActivity board = AppHost.newGame(main, 4, 6);
        PuzzlePiece first = piece(board, 1);
        // Piece 1 is locked on its spot; piece 2 is dropped one originSizeX left of piece 3 so
        // that the two join.
        AppHost.drag(first, first.xCoord, first.yCoord);
        AppHost.drag(piece(board, 3), 300, 150);
        AppHost.drag(piece(board, 2), 300 - piece(board, 2).originSizeX, 150);
        assertEquals(piece(board, 2).getGroupId(), piece(board, 3).getGroupId());
        // Finishing the board keeps the level's rows. Tapping level 4 again finds the table not
        // empty and opens the board directly at the saved count of 6.
        board.finish();

        PuzzleActivity resumed = AppHost.tapLevel(main, 4);
        assertEquals(6, resumed.pieces.size());
        for (int key = 1; key <= 6; key++) {
            PuzzlePiece before = piece(board, key);
            PuzzlePiece after = piece(resumed, key);
            // Each piece comes back with the same margins, group and lock.
            assertEquals(before.getlParam().leftMargin, after.getlParam().leftMargin);
            assertEquals(before.getlParam().topMargin, after.getlParam().topMargin);
            assertEquals(before.getGroupId(), after.getGroupId());
            assertEquals(before.canMove, after.canMove);
        }
        assertFalse(piece(resumed, 1).canMove);
        // The share button stays hidden because the game is not finished.
        assertEquals(View.GONE, resumed.findViewById(R.id.buttonShare).getVisibility());
    }

    @Test
    public void finishedGameResumesWithTheShareButton() throws Exception {
        MainActivity main = AppHost.main();
        PuzzleActivity board = AppHost.newGame(main, 4, 12);
        // Sound off so that, as in the test above, the win dialog opens as soon as the puzzle is
        // solved.
        board.findViewById(R.id.buttonSoundOff).performClick();
        solve(board);
        board.findViewById(R.id.buttonSoundOn).performClick();
        board.finish();

        PuzzleActivity resumed = AppHost.tapLevel(main, 4);
        assertEquals(12, resumed.pieces.size());
        // A table of only locked pieces resumes as a finished game, with the share button showing.
        assertTrue(resumed.isGameOver());
        assertEquals(View.VISIBLE, resumed.findViewById(R.id.buttonShare).getVisibility());
    }

    @Test
    public void retryCancelsOrClearsTheGameForTheSameLevel() throws Exception {
        PuzzleActivity board = AppHost.newGame(AppHost.main(), 2, 6);
        board.findViewById(R.id.buttonRetry).performClick();
        Dialog retry = ShadowDialog.getLatestDialog();
        // Cancel closes the dialog and keeps both the board and its saved pieces.
        retry.findViewById(R.id.cancelButton).performClick();
        assertFalse(retry.isShowing());
        assertFalse(board.isFinishing());
        assertTrue(table(2).isTableNotEmpty());

        board.findViewById(R.id.buttonRetry).performClick();
        // OK empties level 2's table, finishes the board and opens the piece-count screen with the
        // same level and asset name.
        ShadowDialog.getLatestDialog().findViewById(R.id.okButton).performClick();
        assertFalse(table(2).isTableNotEmpty());
        assertTrue(board.isFinishing());
        Intent next = shadowOf(board).getNextStartedActivity();
        assertEquals(NumberOfPuzzlesActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(2, next.getIntExtra("level", 0));
        assertEquals("2.jpg", next.getStringExtra("assetName"));
    }

    @Test
    public void backClosesTheBoardAndTheLevelScreenShowsTheProgress() throws Exception {
        ActivityController<MainActivity> controller = AppHost.launch(MainActivity.class, null);
        PuzzleActivity board = AppHost.newGame(controller.get(), 1, 6);
        // The level screen is paused and stopped, as when the board covers it; restarting it later
        // lets the grid show the new progress.
        controller.pause().stop();
        PuzzlePiece first = piece(board, 1);
        AppHost.drag(first, first.xCoord, first.yCoord);
        board.findViewById(R.id.buttonBack).performClick();
        assertTrue(board.isFinishing());

        controller.restart().start().resume();
        AppHost.idle(0);
        GridView grid = controller.get().findViewById(R.id.LMGridView);
        // Level 1's bar reads 1 of 6: six rows, one of them locked.
        ProgressBar bar = grid.getChildAt(0).findViewById(R.id.progressBar);
        assertEquals(6, bar.getMax());
        assertEquals(1, bar.getProgress());
    }
}
