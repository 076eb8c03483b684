package com.dalrelio.puzzlecats;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.widget.GridView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.concurrent.TimeUnit;

/**
 * The host's part in the tests: it gives the music a source and starts the activities that the
 * app asks for, as the system would.
 */
final class AppHost {

    static <T extends Activity> ActivityController<T> launch(Class<T> activityClass, Intent intent) {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(4000, 0));
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        idle(0);
        return controller;
    }

    static MainActivity main() {
        return launch(MainActivity.class, null).get();
    }

    /** Starts the activity that the given one asked for last. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T next(Activity from) throws ClassNotFoundException {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return launch((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).get();
    }

    /** Taps a level on the first page of the level screen. */
    static <T extends Activity> T tapLevel(MainActivity main, int level) throws ClassNotFoundException {
        GridView grid = main.findViewById(R.id.LMGridView);
        grid.getChildAt(level - 1).performClick();
        return next(main);
    }

    /** A new game of the given level and number of pieces, started from the level screen. */
    static PuzzleActivity newGame(MainActivity main, int level, int pieces) throws ClassNotFoundException {
        NumberOfPuzzlesActivity numbers = tapLevel(main, level);
        numbers.findViewById(android.R.id.content).findViewWithTag(String.valueOf(pieces)).performClick();
        return next(numbers);
    }

    static void idle(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    /** Presses a piece, moves the finger so that the piece's margins reach left and top, lifts. */
    static void drag(PuzzlePiece piece, int left, int top) {
        int dx = left - piece.getlParam().leftMargin;
        int dy = top - piece.getlParam().topMargin;
        // Ends half a move past the screen's centre, but inside the band where the board moves
        // pieces (a third of the piece's width inside each edge), so the finger stays on the screen.
        DisplayMetrics screen = piece.getResources().getDisplayMetrics();
        int band = piece.pieceWidth / 3 + 1;
        float x = Math.min(Math.max((screen.widthPixels + dx) / 2, band), screen.widthPixels - band) - dx;
        float y = Math.min(Math.max((screen.heightPixels + dy) / 2, band), screen.heightPixels - band) - dy;
        piece.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        piece.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        piece.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        idle(1000);
    }
}
