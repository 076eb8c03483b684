/*
 * Robolectric tests of what the board does besides the puzzle: saving and sharing the picture from
 * the win dialog, FileUtil's storage permission checks, and the sound buttons with the looping
 * music. Most tests start a 6-piece game of level 1 through AppHost and open the win dialog
 * directly with showDialogWin, without solving the puzzle. Permission and storage state are set on
 * the shadows before the button is tapped, so each test picks one save path.
 */
package com.dalrelio.puzzlecats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.dalrelio.puzzlecats.utils.FileUtil;
import com.dalrelio.puzzlecats.utils.Sound;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PictureAndSoundTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Idles the main looper so the posted snackbar is shown, then reads its text view by the
     * design library's id. It throws if no snackbar is on screen.
     */
    private static String snackbarText(Activity activity) {
        AppHost.idle(0);
        return ((TextView) activity.findViewById(android.support.design.R.id.snackbar_text)).getText().toString();
    }

    /** Opens the win dialog on a new board and taps one of its buttons. */
    private static PuzzleActivity tapInWinDialog(int buttonId) throws Exception {
        // showDialogWin is called directly; the latest dialog shown is then the win dialog, and
        // the button is looked up there.
        PuzzleActivity board = AppHost.newGame(AppHost.main(), 1, 6);
        board.showDialogWin();
        ShadowDialog.getLatestDialog().findViewById(buttonId).performClick();
        return board;
    }

    @Test
    public void saveWithPermissionWritesTheJpegIntoThePicturesFolder() throws Exception {
        // A granted write permission with mounted storage sends the save to the public Pictures
        // folder.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        PuzzleActivity board = tapInWinDialog(R.id.saveButton);

        // Exactly one jpeg in Pictures/PuzzleCats. listFiles returns null when the folder was
        // never made, which fails this test with an exception.
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "PuzzleCats");
        File[] saved = folder.listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".jpg"));
        assertTrue(saved[0].length() > 0);
        // The first broadcast asks the media scanner to index the saved file.
        Intent scan = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(saved[0]), scan.getData());
        assertEquals(board.getString(R.string.save_image_snackbar), snackbarText(board));
    }

    @Test
    public void saveAsksForPermissionAndARefusalShowsTheMessage() throws Exception {
        // With the permission denied, the tap requests it with FileUtil's write request code
        // instead of saving; the test then delivers the answer itself.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PuzzleActivity board = tapInWinDialog(R.id.saveButton);
        assertEquals(FileUtil.MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE, shadowOf(board).getLastRequestedPermission().requestCode);

        // Feeding back a denied result makes the board show the permission message.
        board.onRequestPermissionsResult(FileUtil.MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(board.getString(R.string.permission_message), snackbarText(board));
    }

    @Test
    public void withoutStorageTheJpegGoesIntoTheAppsFiles() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With storage removed, the jpeg is written under getFilesDir instead, and the same
        // snackbar follows.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        PuzzleActivity board = tapInWinDialog(R.id.saveButton);
        assertEquals(1, board.getFilesDir().listFiles((dir, name) -> name.endsWith(".jpg")).length);
        assertEquals(board.getString(R.string.save_image_snackbar), snackbarText(board));
    }

    @Test
    public void shareSendsThePngThroughTheFileProvider() throws Exception {
        // Sharing needs no storage permission: the png is written to the cache's images folder and
        // handed out through the FileProvider authority.
        PuzzleActivity board = tapInWinDialog(R.id.shareButton);

        Intent chooser = shadowOf(board).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The space in the file name appears percent-encoded in the content URI.
        assertEquals("content://com.dalrelio.puzzlecats.fileprovider/images/Puzzle%20Cats.png", uri.toString());
        assertEquals("image/png", send.getType());
        // The share text starts with share_body and ends with the package name.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith(board.getString(R.string.share_body)));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("com.dalrelio.puzzlecats"));
        assertTrue(new File(board.getCacheDir(), "images/Puzzle Cats.png").length() > 0);
    }

    @Test
    public void soundButtonsSwitchEffectsAndMusicWhichStopsWithTheBoard() throws Exception {
        AppHost.main();
        // MainActivity runs first so its static asset manager and database handler are set; the
        // board is then launched with only an asset name.
        ActivityController<PuzzleActivity> controller = AppHost.launch(PuzzleActivity.class, new Intent().putExtra("assetName", "1.jpg"));
        PuzzleActivity board = controller.get();
        // The volume keys control the music stream while the board is shown.
        assertEquals(AudioManager.STREAM_MUSIC, board.getVolumeControlStream());
        // MyApplication's private music player is read by reflection, through its field named
        // "music".
        MediaPlayer music = ReflectionHelpers.getField(app, "music");
        ShadowSoundPool pool = shadowOf(Sound.mSoundPool);
        assertTrue(music.isPlaying());
        assertEquals(View.GONE, board.findViewById(R.id.buttonSoundOn).getVisibility());

        // Sound off still plays the click, pauses the music and swaps the two buttons.
        board.findViewById(R.id.buttonSoundOff).performClick();
        assertTrue(pool.wasResourcePlayed(R.raw.click));
        assertFalse(music.isPlaying());
        assertEquals(View.VISIBLE, board.findViewById(R.id.buttonSoundOn).getVisibility());
        assertEquals(View.GONE, board.findViewById(R.id.buttonSoundOff).getVisibility());
        pool.clearPlayed();
        // The click is judged before the switch in each direction: heard when turning off, silent
        // when turning on, since effects are still off at that moment.
        board.findViewById(R.id.buttonSoundOn).performClick();
        assertFalse(pool.wasResourcePlayed(R.raw.click));
        assertTrue(music.isPlaying());

        // Stopping the board pauses the music through MyApplication.
        controller.pause().stop();
        assertFalse(music.isPlaying());
        // A locked device keeps the music off.
        ((ShadowKeyguardManager) shadowOf(board.getSystemService(android.app.KeyguardManager.class))).setinRestrictedInputMode(true);
        controller.start();
        assertFalse(music.isPlaying());
        // The locked start leaves the sound-on button showing as well as the music off.
        assertEquals(View.VISIBLE, board.findViewById(R.id.buttonSoundOn).getVisibility());
    }

    @Test
    public void readPermissionCheckAsksOrExplainsFirst() throws Exception {
        Activity activity = AppHost.main();
        // Without the read permission the check returns false and requests it with the read
        // request code.
        assertFalse(FileUtil.checkPermissionREAD_EXTERNAL_STORAGE(activity));
        assertEquals(FileUtil.MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestCode);

        // Once a rationale is due, the check shows an explanation dialog first, and its positive
        // button then requests the permission.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, true);
        shadowOf(activity).clearNextStartedActivities();
        assertFalse(FileUtil.checkPermissionREAD_EXTERNAL_STORAGE(activity));
        AlertDialog explanation = (AlertDialog) ShadowDialog.getLatestDialog();
        explanation.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // With the permission granted the check returns true and asks nothing.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        assertTrue(FileUtil.checkPermissionREAD_EXTERNAL_STORAGE(activity));
    }
}
