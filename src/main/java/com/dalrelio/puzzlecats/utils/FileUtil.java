/*
 * Builds timestamped JPEG file paths and handles runtime storage-permission requests. getNewFile
 * uses a subfolder of the public Pictures directory when external storage is mounted, and the
 * app's internal files directory otherwise. It returns null when the folder cannot be created.
 * getFolderName rebuilds the folder path only while the write flag is true, and otherwise reuses
 * the mediaStorageDir from an earlier call. The permission checks return true at once when
 * permission is granted or the device is older than M. Otherwise they start a request and return
 * false, and the result later reaches the activity with one of these request codes.
 */
package com.dalrelio.puzzlecats.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FileUtil {
    public static final String TAG = "FileUtil";
    private static File mediaStorageDir;

    private static boolean permissionReadDenied;
    private static boolean permissionWriteGranted;

    /**
     * Returns an empty string when the folder cannot be created, which getNewFile treats as
     * failure.
     */
    public static String getFolderName(String folderName) {
        if (isPermissionWriteGranted()) {
            File file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            mediaStorageDir = new File(file, folderName);
        }

        //create mediaStorageDir if it's not exist
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                Log.i(TAG, "mkdirs");
                return "";
            }
        }
        return mediaStorageDir.getAbsolutePath();
    }

    private static boolean isSDAvailable() {
        return Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
    }

    public static File getNewFile(Context context, String folderName) {
        // Locale.US keeps the digits ASCII whatever the device locale. Names resolve only to the
        // second, so two calls in the same second give the same file name.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)
                .format(new Date());

        String filePath;
        if (isSDAvailable()) {
            Log.i(TAG, "SDAvailable");
            filePath = getFolderName(folderName);
        } else {
            Log.i(TAG, "SDNotAvailable");
            filePath = context.getFilesDir().getPath();
        }

        // Also catches the empty string from getFolderName.
        if (TextUtils.isEmpty(filePath)) {
            return null;
        }
        return new File(filePath, timeStamp + ".jpg");
    }


    /**
     * Request codes the activity's permission callback uses to tell the two requests apart.
     */
    public static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 123;
    public static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 456;

    /**
     * The context must be an Activity, because of the casts. If a rationale is due, the dialog
     * explains first and its yes button sends the request; otherwise the request goes out
     * directly. Either way this returns false while the answer is pending.
     */
    public static boolean checkPermissionREAD_EXTERNAL_STORAGE(final Context context) {
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    showDialog("External storage", context, Manifest.permission.READ_EXTERNAL_STORAGE);
                } else {
                    ActivityCompat.requestPermissions((Activity) context,
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                            MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
                }
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * Unlike the read check, no rationale dialog is shown; a missing permission is requested
     * straight away.
     */
    public static boolean checkPermissionWRITE_EXTERNAL_STORAGE(final Context context) {
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(context,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                Log.v(TAG, "Permission is granted");
                return true;
            } else {
                Log.v(TAG, "Permission is revoked");
                ActivityCompat.requestPermissions((Activity) context,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
                return false;
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            Log.v(TAG, "Permission is granted");
            return true;
        }
    }

    /**
     * The dialog can be cancelled without requesting anything. Its yes button requests the given
     * permission under MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE.
     */
    public static void showDialog(final String msg, final Context context,
                                  final String permission) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
        alertBuilder.setCancelable(true);
        alertBuilder.setMessage(msg);
        alertBuilder.setPositiveButton(android.R.string.yes,
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions((Activity) context,
                                new String[]{permission},
                                MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
                    }
                });
        AlertDialog alert = alertBuilder.create();
        alert.show();
    }

    /**
     * Plain static flags shared across the process; nothing here sets them except these setters.
     */
    public static void setPermissionReadDenied(boolean permissionReadDenied) {
        FileUtil.permissionReadDenied = permissionReadDenied;
    }

    public static boolean isPermissionReadDenied() {
        return permissionReadDenied;
    }

    public static boolean isPermissionWriteGranted() {
        return permissionWriteGranted;
    }

    public static void setPermissionWriteGranted(boolean permissionWriteGranted) {
        FileUtil.permissionWriteGranted = permissionWriteGranted;
    }
}
