/*
 * Robolectric tests for the launcher: the pager's pages, the grid of levels with picture and saved
 * progress, the closing page, and the consent dialog with its effect on the ad request. Each test
 * starts MainActivity through AppHost. MainActivity creates only the level tables that are
 * missing, so a table seeded beforehand is kept. Consent is read from the "PrefFile" preferences
 * under CONSENT_KEY.
 */
package com.dalrelio.puzzlecats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.dalrelio.puzzlecats.db.PuzzlePieceDBHandler;
import com.google.ads.mediation.admob.AdMobAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class LevelScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The value 2 is what a decline stores, and what the stored-consent test seeds.
     */
    private static final String CONSENT_KEY = "com.dalrelio.puzzlecats.consent";

    @Test
    public void pagerShowsLevelsWithPicturesAndSavedProgressThenClosingPage() {
        // Level 2's table is made before the launcher starts, so it already holds rows when the
        // grid reads it.
        PuzzlePieceDBHandler db = new PuzzlePieceDBHandler(app, 2);
        db.createTable();
        // Two rows, one of them locked: the level 2 bar should read 1 of 2.
        PuzzlePiece locked = new PuzzlePiece(app);
        locked.setCanMove(false);
        db.addPuzzlePiece(locked);
        db.addPuzzlePiece(new PuzzlePiece(app));

        // The pictures load in the background: here at once, when the grid asks.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        MainActivity main = AppHost.main();
        ViewPager pager = main.findViewById(R.id.viewPager);
        // With 8 levels and 4 a page, that is 2 grid pages plus the closing page, 3 in all.
        assertEquals(MainActivity.LEVELS_COUNT / 4 + 1, pager.getAdapter().getCount());
        GridView grid = main.findViewById(R.id.LMGridView);
        // Only the first page's grid is looked up, so it holds levels 1 to 4, as strings.
        assertEquals(4, grid.getCount());
        assertEquals("1", grid.getAdapter().getItem(0));
        assertEquals("4", grid.getAdapter().getItem(3));
        // Child 1 is level 2, the seeded one: max is its row count and progress is its locked
        // rows.
        ProgressBar bar = grid.getChildAt(1).findViewById(R.id.progressBar);
        assertEquals(2, bar.getMax());
        assertEquals(1, bar.getProgress());
        // The placeholder is 64 pixels high; the level's picture replaces it.
        ImageView picture = grid.getChildAt(1).findViewById(R.id.gridImageView);
        assertTrue(((BitmapDrawable) picture.getDrawable()).getBitmap().getHeight() > 64);

        // Goes to the last page, position 2 for 8 levels; idling lets the pager build that
        // fragment.
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        AppHost.idle(0);
        // The closing page is found by the tag the pager adapter gives position 2.
        Fragment last = main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":2");
        assertEquals(View.VISIBLE, last.getView().findViewById(R.id.lastLayout).getVisibility());
        assertEquals(View.GONE, last.getView().findViewById(R.id.LMGridView).getVisibility());
    }

    @Test
    public void firstStartAsksForConsentAndDeclineMakesAdsNonPersonalised() {
        // No consent is stored in a fresh run, so the dialog opens, with its close button hidden
        // until a choice is made.
        AppHost.main();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(View.GONE, dialog.findViewById(R.id.closeWindow).getVisibility());

        // Declining stores 2, shows the close button and the declined text, and makes getAdRequest
        // add the "npa" extra.
        dialog.findViewById(R.id.noAgreeButton).performClick();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.closeWindow).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.textViewDeclined).getVisibility());
        assertEquals(2, app.getSharedPreferences("PrefFile", Context.MODE_PRIVATE).getInt(CONSENT_KEY, 0));
        assertEquals("1", ((MyApplication) app).getAdRequest().getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));
        dialog.findViewById(R.id.closeWindow).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void storedConsentIsAppliedWithoutDialog() {
        // commit() writes synchronously, so the value is in place before the launcher reads it.
        app.getSharedPreferences("PrefFile", Context.MODE_PRIVATE).edit().putInt(CONSENT_KEY, 2).commit();
        AppHost.main();
        // getLatestDialog is null because no dialog was shown at all during this test.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("1", ((MyApplication) app).getAdRequest().getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));
    }
}
