/*
 * Runs one jigsaw game. It reads the image, level and grid size from the launching intent and
 * draws the image in imageView, then, once layout is done, cuts it into rows×cols bitmaps with a
 * tab or socket on each inner edge. On first play the pieces are scattered along the left and
 * right edges and written to the per-level database. Otherwise their saved positions and groups
 * are read back in the same row-major order. A shared TouchListener moves the pieces. When the
 * game ends the pieces pulse, a win sound plays and a dialog offers sharing the full image through
 * a FileProvider cache file or saving it to the gallery once write permission is granted.
 */
package com.dalrelio.puzzlecats;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.dalrelio.puzzlecats.db.PuzzlePieceDBHandler;
import com.dalrelio.puzzlecats.listeners.TouchListener;
import com.dalrelio.puzzlecats.utils.Common;
import com.dalrelio.puzzlecats.utils.FileUtil;
import com.dalrelio.puzzlecats.utils.ScreenLockCheck;
import com.dalrelio.puzzlecats.utils.Sound;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

public class PuzzleActivity extends AppCompatActivity {

    /**
     * Null until the runnable posted in onCreate runs splitImage, so isGameOver, gameOver and
     * findFigureCenter must not be called before then.
     */
    public ArrayList<PuzzlePiece> pieces;
    ImageView imageView;
    /**
     * The unscaled source bitmap taken in splitImage; share and save send this whole picture, not
     * the cut pieces.
     */
    private Bitmap mainBitmap;
    TouchListener touchListener;
    private String assetName;
    /**
     * Replaced by the "level" extra; it picks the database used for saved pieces and the asset
     * name used on retry.
     */
    private int level = 1;
    private ImageView buttonShare, buttonSoundOn, buttonSoundOff;
    /**
     * Opened for the current level in initIntentValue; stores each piece's key, group, last
     * margins, home coordinates and piece level.
     */
    private PuzzlePieceDBHandler db;
    Animation animScale;
    /**
     * Grid size from the intent, 8 columns and 4 rows by default (32 pieces).
     */
    public int cols;
    private int rows;
    /**
     * Static, so it is shared by all instances; true between onStop and the next onResume so the
     * delayed win dialog is not shown on a stopped screen.
     */
    private static boolean activityStop;

    @Override

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_puzzle);

        animScale = AnimationUtils.loadAnimation(PuzzleActivity.this, R.anim.enlarge_shrink);

        final RelativeLayout layout = findViewById(R.id.layout);
        imageView = findViewById(R.id.imageView);
        buttonSoundOff = findViewById(R.id.buttonSoundOff);
        buttonSoundOn = findViewById(R.id.buttonSoundOn);
        buttonShare = findViewById(R.id.buttonShare);

        // Control volume keys
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ads
        initAds();

        // Get intent values
        initIntentValue();

        // split image
        imageView.post(new Runnable() {
            @Override
            public void run() {
                // Posted so it runs after the first layout pass, when imageView has its size and
                // image matrix and the parent layout's width and height are known; initIntentValue
                // has already set assetName, rows, cols and db by then.
                if (assetName != null) {
                    Common.setPicFromAsset(imageView, assetName, MainActivity.getAm());
                }
                // Must run before the border image replaces the drawable on the next lines,
                // because splitImage cuts whatever drawable imageView currently shows.
                pieces = splitImage();

                // One listener instance serves every piece and shares this screen's database
                // handler.
                touchListener = new TouchListener(PuzzleActivity.this, db);
                imageView.setImageResource(R.drawable.puzzle_border); // set border imageView
                int iCounter = 0;

                int piecesSize = pieces.size();

                // shuffle pieces
                if (!db.isTableNotEmpty()) {
                    // Fresh game: the table for this level is empty, so each piece is placed at
                    // random, numbered from 1 and stored.
                    for (PuzzlePiece piece : pieces) {
                        iCounter++;
                        piece.setOnTouchListener(touchListener);
                        layout.addView(piece);
                        RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) piece.getLayoutParams();
                        // iCounter is already 1 for the first piece, so with 32 pieces (32 / 2 =
                        // 16) counters 1 to 15 keep their current left margin and counters 16 to
                        // 32 are pushed to the right edge. Each gets a random top.
                        if (iCounter < piecesSize / 2) {
                            // The bound is the free height; Random.nextInt throws
                            // IllegalArgumentException if a piece is at least as tall as the
                            // layout, because the bound must be positive.
                            lParams.topMargin = new Random().nextInt(layout.getHeight() - piece.pieceHeight);
                        } else {
                            lParams.leftMargin = layout.getWidth() - piece.pieceWidth;
                            lParams.topMargin = new Random().nextInt(layout.getHeight() - piece.pieceHeight);
                        }
                        piece.setLayoutParams(lParams);
                        piece.setLastLeftMargin(lParams.leftMargin);
                        piece.setLastTopMargin(lParams.topMargin);

                        // Each piece starts alone in its own group, numbered like its counter.
                        piece.setGroupId(iCounter);
                        db.addPuzzlePiece(piece);

                        // The stored row is read back by the same counter to pick up the key and
                        // group as the database holds them.
                        piece.setKeyId(db.getPuzzlePiece(iCounter).getKeyId());
                        piece.setGroupId(db.getPuzzlePiece(iCounter).getGroupId());
                    }
                } else { // Restore game
                    // Restore: row n is matched to the nth piece, so splitImage must produce
                    // pieces in the same row-major order as when they were saved.
                    iCounter = 0;
                    for (PuzzlePiece piece : pieces) {
                        iCounter++;
                        piece.setOnTouchListener(touchListener);
                        layout.addView(piece);

                        piece.setKeyId(db.getPuzzlePiece(iCounter).getKeyId());

                        // A stored group below 1 counts as unset, and the piece falls back to a
                        // group of its own key.
                        if (db.getPuzzlePiece(iCounter).getGroupId() < 1) {
                            piece.setGroupId(piece.getKeyId());
                        } else
                            piece.setGroupId(db.getPuzzlePiece(iCounter).getGroupId());

                        piece.setPieceLevel(db.getPuzzlePiece(iCounter).getPieceLevel());
                        piece.setLastLeftMargin(db.getPuzzlePiece(iCounter).getLastLeftMargin());
                        piece.setLastTopMargin(db.getPuzzlePiece(iCounter).getLastTopMargin());

                        // if the piece coordinates are changed -> take new
                        int savedXCoord = db.getPuzzlePiece(iCounter).getxCoord();
                        int savedYCoord = db.getPuzzlePiece(iCounter).getyCoord();

                        // Home coordinates are recomputed on every start and can differ from the
                        // saved ones, for example after a screen size change. If the piece had
                        // been sitting on its old home, it is moved to the new one so it still
                        // counts as placed: saved home (100,50), last margins (100,50), new home
                        // (120,60) gives last margins (120,60).
                        if (savedXCoord != piece.getxCoord() || savedYCoord != piece.getyCoord()) {
                            if (db.getPuzzlePiece(iCounter).getLastLeftMargin() == savedXCoord && db.getPuzzlePiece(iCounter).getLastTopMargin() == savedYCoord) {
                                piece.setLastLeftMargin(piece.getxCoord());
                                piece.setLastTopMargin(piece.getyCoord());
                            }
                        }

                        RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) piece.getLayoutParams();
                        // A piece whose margins equal its home is locked and moved to the back so
                        // loose pieces draw above it.
                        if (piece.getLastLeftMargin() == piece.getxCoord() && piece.getLastTopMargin() == piece.getyCoord()) {// if the piece is set
                            piece.canMove = false;
                            sendViewToBack(piece);
                        }
                        lParams.leftMargin = piece.getLastLeftMargin();
                        lParams.topMargin = piece.getLastTopMargin();

                        piece.setLayoutParams(lParams);

                    } // ..for
                    // Only the restore branch can start finished; the share button appears when
                    // every restored piece is locked.
                    if (isGameOver())
                        buttonShare.setVisibility(View.VISIBLE);
                }
            }
        });
    } // ..onCreate

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so the sound state is re-applied after returning from another
        // screen.
        initSoundOnOff(); // turn off/on sound
    }

    @Override
    protected void onStop() {
        // Set before the music is stopped so a pending win dialog sees it.
        activityStop = true;
        if (((MyApplication) getApplication()).getSoundEnabled())
            ((MyApplication) getApplication()).onActivityStop();
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        activityStop = false;
        // Re-applied on each resume, because the system bars can come back while the activity is
        // in the background.
        hideSystemUI();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void hideSystemUI() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // Hide navigation bar.
                        | View.SYSTEM_UI_FLAG_FULLSCREEN // Hide status bar
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * The click sound plays first, then the setting changes and the buttons are refreshed.
     */
    public void onSoundOffClick(View view) {
        Sound.playSound(Sound.getMap().get("click"));
        ((MyApplication) getApplication()).disableSound();
        initSoundOnOff();
    }

    public void onSoundOnClick(View view) {
        Sound.playSound(Sound.getMap().get("click"));
        ((MyApplication) getApplication()).enableSound();
        initSoundOnOff();
    }

    private void initSoundOnOff() {
        // Music runs only when sound is enabled and the device is unlocked. The visible button is
        // the opposite action: while music plays, the "off" button shows.
        if (((MyApplication) getApplication()).getSoundEnabled() && !ScreenLockCheck.isDeviceLocked(this)) {
            ((MyApplication) getApplication()).onActivityStart();
            buttonSoundOff.setVisibility(View.VISIBLE);
            buttonSoundOn.setVisibility(View.GONE);
        } else {
            buttonSoundOn.setVisibility(View.VISIBLE);
            buttonSoundOff.setVisibility(View.GONE);
            ((MyApplication) getApplication()).onActivityStop();
        }
    }

    private void initAds() {
        // The banner is loaded only when the application allows ads; otherwise the ad view gets no
        // request.
        if (((MyApplication) getApplication()).getShowAds()) {
            // banner
            AdView mAdView = findViewById(R.id.adView);
            AdRequest adRequest = ((MyApplication) getApplication()).getAdRequest();
            mAdView.loadAd(adRequest);
        }
    }

    private void initIntentValue() {
        Intent intent = getIntent();
        assetName = intent.getStringExtra("assetName");
        level = intent.getIntExtra("level", 1);
        rows = intent.getIntExtra("rows", 4);
        cols = intent.getIntExtra("cols", 8);
        // The handler is bound to the level, so each level keeps its own saved game.
        db = new PuzzlePieceDBHandler(this, level);
    } // ..initIntentValue()


    /**
     * Returns rows×cols pieces in row-major order. Each bitmap is the cell plus a one-third strip
     * to the left and above (except in the first column and row) to hold that side's outward tab.
     */
    private ArrayList<PuzzlePiece> splitImage() {
        int piecesNumber = rows * cols;

        ArrayList<PuzzlePiece> pieces = new ArrayList<>(piecesNumber);

        // Get the scaled bitmap of the source image
        BitmapDrawable drawable = (BitmapDrawable) imageView.getDrawable();
        // The cast throws ClassCastException if the drawable is not a BitmapDrawable.
        mainBitmap = drawable.getBitmap();
        int[] dimensions = getBitmapPositionInsideImageView(imageView);
        int scaledBitmapLeft = dimensions[0];
        int scaledBitmapTop = dimensions[1];
        int scaledBitmapWidth = dimensions[2];
        int scaledBitmapHeight = dimensions[3];

        // A negative left or top means the scaled image overflows the view; twice its size is
        // trimmed so only the visible part remains. Example: view 1000 wide, scaled image 1200,
        // left −100, cropped width 1200 − 200 = 1000. A positive left trims the same amount from
        // each side of the image itself.
        int croppedImageWidth = scaledBitmapWidth - 2 * Math.abs(scaledBitmapLeft);
        int croppedImageHeight = scaledBitmapHeight - 2 * Math.abs(scaledBitmapTop);

        Bitmap scaledBitmap = Bitmap.createScaledBitmap(mainBitmap, scaledBitmapWidth, scaledBitmapHeight, true);
        Bitmap croppedBitmap = Bitmap.createBitmap(scaledBitmap, Math.abs(scaledBitmapLeft), Math.abs(scaledBitmapTop), croppedImageWidth, croppedImageHeight);

        // Calculate the with and height of the pieces
        int pieceWidth = croppedImageWidth / cols;
        // Integer division drops the remainder pixels at the right and bottom edge: 1000 / 8 =
        // 125, 700 / 4 = 175.
        int pieceHeight = croppedImageHeight / rows;
        // Left edge of the current cell without any offset; reset at the start of each row.
        int pieceXCurrentSingle = 0;
        int pieceXCurrent = 0;
        int pieceYCurrent = 0;
        int offsetX;
        int offsetY;
        int pieceHeightWithOffset;
        int pieceWidthWithOffset;

        // Create each bitmap piece and add it to the resulting array
        int yIndex = 0;
        for (int row = 0; row < rows; row++) {
            int xIndex = 0;
            for (int col = 0; col < cols; col++) {
                pieceXCurrent = pieceXCurrentSingle;

                // Inner pieces reach a third of a cell into the left and upper neighbours so their
                // tabs fit inside their own bitmap.
                if (col > 0) {
                    offsetX = pieceWidth / 3;
                } else {
                    offsetX = 0;
                }

                if (row > 0) {
                    offsetY = pieceHeight / 3;
                } else {
                    offsetY = 0;
                }

                // Example: pieceWidth 125, col 2: cell starts at 250, offsetX 41, so the bitmap
                // starts at 209 and is 166 wide. xIndex + width always equals the cell's right
                // edge, so the crop stays inside croppedBitmap.
                xIndex = pieceXCurrent - offsetX;
                yIndex = pieceYCurrent - offsetY;
                pieceWidthWithOffset = pieceWidth + offsetX;
                pieceHeightWithOffset = pieceHeight + offsetY;

                // Calculate the starting point of the bitmap piece in x and y axis
                Bitmap pieceBitmap = Bitmap.createBitmap(croppedBitmap, xIndex, yIndex, pieceWidthWithOffset, pieceHeightWithOffset);
                PuzzlePiece piece = new PuzzlePiece(this.getApplicationContext());
                piece.setImageBitmap(pieceBitmap);
                piece.row = row;
                piece.column = col;

                piece.originSizeX = pieceWidth;
                piece.originSizeY = pieceHeight;

                piece.offsetX = offsetX;
                piece.offsetY = offsetY;

                // Home position in the parent layout: the piece bitmap's offset in the cropped
                // image plus imageView's own position. A piece counts as placed when its margins
                // equal these.
                piece.setxCoord(xIndex + imageView.getLeft());
                piece.setyCoord(yIndex + imageView.getTop());

                piece.setPieceWidth(pieceWidthWithOffset);
                piece.setPieceHeight(pieceHeightWithOffset);
                // Transparent canvas of the same size, so everything outside the piece shape stays
                // clear.
                Bitmap bitmapTmp = Bitmap.createBitmap(pieceWidthWithOffset, pieceHeightWithOffset, Bitmap.Config.ARGB_8888);

                // On every side the tab depth comes from the narrower of width and height. It stays
                // within both one-third offset strips, so the tab does not leave the piece bitmap.
                int shapeSize = Math.min(pieceWidth, pieceHeight) / 3;

                /******* Code for curves  ************/
                Canvas canvas = new Canvas(bitmapTmp);

                // The outline runs clockwise (top, right, bottom, left) in piece-bitmap
                // coordinates, where (offsetX, offsetY) is the cell's top-left corner.
                Path pathShape = new Path();
                pathShape.moveTo(offsetX, offsetY); // top left
                // The first row has a flat top. Other rows get a tab rising into the upper strip,
                // spanning from 1/2.5 (40%) to 1/1.7 (about 59%) of the edge. Example: width 166,
                // offsetX 41, edge 125: the tab runs from x 91 to about 114. With shapeSize 41 and
                // offsetY 58 its peak is at y 17, still inside the bitmap.
                if (row == 0) {
                    pathShape.lineTo(pieceBitmap.getWidth(), offsetY); // top right
                } else {
                    // top side with a tab bulging upwards
                    pathShape.lineTo((float) (offsetX + (pieceBitmap.getWidth() - offsetX) / 2.5), offsetY);
                    pathShape.quadTo((float) (offsetX + (pieceBitmap.getWidth() - offsetX) / 2.2), offsetY - shapeSize / 4,
                            (float) (offsetX + (pieceBitmap.getWidth() - offsetX) / 2.5), offsetY - shapeSize / 3);
                    // The cubic control points use integer division, so they are truncated to
                    // whole pixels before becoming floats.
                    pathShape.cubicTo(offsetX + (pieceBitmap.getWidth() - offsetX) / 6, offsetY - shapeSize,
                            offsetX + (pieceBitmap.getWidth() - offsetX) / 6 * 5, offsetY - shapeSize,
                            (float) (offsetX + (pieceBitmap.getWidth() - offsetX) / 1.7), offsetY - shapeSize / 3);
                    pathShape.quadTo((float) (offsetX + (pieceBitmap.getWidth() - offsetX) / 1.9), offsetY - shapeSize / 4,
                            (float) (offsetX + (pieceBitmap.getWidth() - offsetX) / 1.7), offsetY);
                    pathShape.lineTo(pieceBitmap.getWidth(), offsetY); // top right
                }

                // The last column has a flat right side. Other columns get a socket the same depth
                // as a tab, at the same 40%–59% of the height. Pieces in one row share offsetY and
                // bitmap height, so this socket lines up with the next piece's left tab.
                if (col == cols - 1) {
                    pathShape.lineTo(pieceBitmap.getWidth(), pieceBitmap.getHeight()); // bottom right
                } else {
                    // right side with a socket cut inwards
                    pathShape.lineTo(pieceBitmap.getWidth(), (float) (offsetY + (pieceBitmap.getHeight() - offsetY) / 2.5));
                    pathShape.quadTo(pieceBitmap.getWidth() - shapeSize / 4, (float) (offsetY + (pieceBitmap.getHeight() - offsetY) / 2.2),
                            pieceBitmap.getWidth() - shapeSize / 3, (float) (offsetY + (pieceBitmap.getHeight() - offsetY) / 2.5));
                    pathShape.cubicTo(pieceBitmap.getWidth() - shapeSize, offsetY + (pieceBitmap.getHeight() - offsetY) / 6,
                            pieceBitmap.getWidth() - shapeSize, offsetY + (pieceBitmap.getHeight() - offsetY) / 6 * 5,
                            pieceBitmap.getWidth() - shapeSize / 3, (float) (offsetY + (pieceBitmap.getHeight() - offsetY) / 1.7));
                    pathShape.quadTo(pieceBitmap.getWidth() - shapeSize / 4, (float) (offsetY + (pieceBitmap.getHeight() - offsetY) / 1.9),
                            pieceBitmap.getWidth(), (float) (offsetY + (pieceBitmap.getHeight() - offsetY) / 1.7));
                    pathShape.lineTo(pieceBitmap.getWidth(), pieceBitmap.getHeight()); // bottom right
                }

                // The bottom is drawn right to left, so the fractions come in reverse order (1.7
                // then 2.5). Pieces in one column share offsetX and width, so this socket matches
                // the top tab of the piece below.
                if (row == rows - 1) {
                    pathShape.lineTo(offsetX, pieceBitmap.getHeight()); // bottom left
                } else {
                    // bottom side with a socket cut inwards
                    pathShape.lineTo((float) (offsetX + (pieceBitmap.getWidth() - offsetX) / 1.7), pieceBitmap.getHeight());
                    pathShape.quadTo((float) (offsetX + (pieceBitmap.getWidth() - offsetX) / 1.9), pieceBitmap.getHeight() - shapeSize / 4,
                            (float) (offsetX + (pieceBitmap.getWidth() - offsetX) / 1.7), pieceBitmap.getHeight() - shapeSize / 3);
                    pathShape.cubicTo(offsetX + (pieceBitmap.getWidth() - offsetX) / 6 * 5, pieceBitmap.getHeight() - shapeSize,
                            offsetX + (pieceBitmap.getWidth() - offsetX) / 6, pieceBitmap.getHeight() - shapeSize,
                            (float) (offsetX + (pieceBitmap.getWidth() - offsetX) / 2.5), pieceBitmap.getHeight() - shapeSize / 3);
                    pathShape.quadTo((float) (offsetX + (pieceBitmap.getWidth() - offsetX) / 2.2), pieceBitmap.getHeight() - shapeSize / 4,
                            (float) (offsetX + (pieceBitmap.getWidth() - offsetX) / 2.5), pieceBitmap.getHeight());
                    pathShape.lineTo(offsetX, pieceBitmap.getHeight()); // bottom left
                }

                // The first column closes straight back to the start. Other columns add a tab
                // bulging into the left strip, bottom to top.
                if (col == 0) {
                    pathShape.close(); // left continue
                } else {
                    // left side with a tab bulging outwards
                    pathShape.lineTo(offsetX, (float) (offsetY + (pieceBitmap.getHeight() - offsetY) / 1.7));
                    pathShape.quadTo(offsetX - shapeSize / 4, (float) (offsetY + (pieceBitmap.getHeight() - offsetY) / 1.9),
                            offsetX - shapeSize / 3, (float) (offsetY + (pieceBitmap.getHeight() - offsetY) / 1.7));
                    pathShape.cubicTo(offsetX - shapeSize, offsetY + (pieceBitmap.getHeight() - offsetY) / 6 * 5,
                            offsetX - shapeSize, offsetY + (pieceBitmap.getHeight() - offsetY) / 6,
                            offsetX - shapeSize / 3, (float) (offsetY + (pieceBitmap.getHeight() - offsetY) / 2.5));
                    pathShape.quadTo(offsetX - shapeSize / 4, (float) (offsetY + (pieceBitmap.getHeight() - offsetY) / 2.2),
                            offsetX, (float) (offsetY + (pieceBitmap.getHeight() - offsetY) / 2.5));
                    pathShape.close(); // left return
                }

                /*************** Paint 1 **************/
                Paint paintBorder = new Paint(Paint.ANTI_ALIAS_FLAG);
                // The black fill only serves as a mask. With SRC_IN on the next draw, picture
                // pixels are kept only where the mask is opaque, giving the picture the piece's
                // outline.
                paintBorder.setColor(0xff000000);
                paintBorder.setStyle(Paint.Style.FILL);

                canvas.drawPath(pathShape, paintBorder); // apply figure piece
                paintBorder.setXfermode(new PorterDuffXfermode(android.graphics.PorterDuff.Mode.SRC_IN));

                // Drawn at 0,0 with the same size as the canvas, so the picture and mask line up
                // pixel for pixel.
                canvas.drawBitmap(pieceBitmap, 0, 0, paintBorder); // apply picture

                /*************** Paint 2 *************/
                Paint paintLight = new Paint(Paint.ANTI_ALIAS_FLAG);
                // A wide light stroke with a thin dark one on top gives the edge a bevel. These
                // paints have no xfermode, so half of each stroke falls outside the outline.
                paintLight.setColor(0x80CCCCCC); // brush color - light grey
                paintLight.setStyle(Paint.Style.STROKE);
                paintLight.setStrokeWidth(8f); // brush width

                canvas.drawPath(pathShape, paintLight);

                /*************** Paint 3 *************/
                Paint paintDark = new Paint(Paint.ANTI_ALIAS_FLAG);
                paintDark.setColor(0x80666666); // brush color - dark grey
                paintDark.setStyle(Paint.Style.STROKE);
                paintDark.setStrokeWidth(3f); // brush width
                canvas.drawPath(pathShape, paintDark);


                // The shaped bitmap replaces the rectangular crop. MATRIX scale type draws it at
                // natural size instead of fitting it to the view.
                piece.setImageBitmap(bitmapTmp);
                piece.setScaleType(ImageView.ScaleType.MATRIX);
                pieces.add(piece);

                piece.setOriginalResource(bitmapTmp);

                // Moves to the next cell using the offset-free position, so offsets never add up
                // across a row.
                pieceXCurrentSingle += pieceWidth;
            } // .. end inner for

            pieceXCurrentSingle = 0;
            pieceYCurrent += pieceHeight;

        } // ..end outer for
        return pieces;
    } // .. end splitImage


    /**
     * finds the boundary of the image inside the image view
     *
     * @param imageView
     * @return int[] array with left, top, width and height
     */
    private int[] getBitmapPositionInsideImageView(ImageView imageView) {
        // All four values stay zero when there is no image to measure.
        int[] ret = new int[4];
        if (imageView == null || imageView.getDrawable() == null) {
            return ret;
        }
        // Get The Measures of the iv
        float[] f = new float[9];
        // Only the scale is read from the image matrix; the position is recomputed as if the image
        // were centred. Example: an 800×600 drawable at scale 1.5 is 1200×900; in a 1000×900 view,
        // left = −100 and top = 0.
        imageView.getImageMatrix().getValues(f);
        final float scaleX = f[Matrix.MSCALE_X];
        final float scaleY = f[Matrix.MSCALE_Y];
        final Drawable d = imageView.getDrawable();
        final int origW = d.getIntrinsicWidth();
        final int origH = d.getIntrinsicHeight();
        // Calculate the actual dimensions
        final int actW = Math.round(origW * scaleX);
        final int actH = Math.round(origH * scaleY);
        ret[2] = actW;
        ret[3] = actH;
        final int imgViewW = imageView.getWidth();
        final int imgViewH = imageView.getHeight();
        final int top = (imgViewH - actH) / 2;
        final int left = (imgViewW - actW) / 2;
        ret[0] = left;
        ret[1] = top;
        return ret;

    } // .. end method


    /**
     * Shows the share button and pulses all pieces around the picture's centre. With sound on, the
     * win sound plays under lowered music, and the dialog opens after two seconds once the volume
     * is restored.
     */
    public void gameOver() {
        buttonShare.setVisibility(View.VISIBLE);
        // The centre is computed once so every piece scales about the same point.
        Point point = findFigureCenter(pieces); // get center

        for (PuzzlePiece piece : pieces) {
            pieceScaleAnimation(piece, point.x, point.y, new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }

        // Without sound the dialog opens at once. With sound, activityStop is checked first in
        // case the screen was left during the delay.
        if (Sound.getSoundEnabled()) {
            ((MyApplication) getApplication()).setVolume(0.2f);
            Sound.playSound(Sound.getMap().get("win"));
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    ((MyApplication) getApplication()).setVolume(1);
                    if(!activityStop)
                        showDialogWin();
                }
            }, 2000);
        } else
            showDialogWin();
    }

    /**
     * isGameOver()
     *
     * @return true if all pieces of puzzle in a right place.
     */
    public boolean isGameOver() {
        // A piece is finished when canMove is false. An empty list also returns true.
        for (PuzzlePiece piece : pieces) {
            if (piece.canMove)
                return false;
        }
        return true;
    }


    public void backToStack(View view) {
        Sound.playSound(Sound.getMap().get("click"));
        finish();
    }

    /**
     * Confirming wipes this level's saved pieces so the next game starts fresh, then reopens the
     * piece-count screen for the same level. The asset name is rebuilt as "<level>.jpg", so the
     * images must follow that naming.
     */
    public void showDialogRetry(View view) {
        Sound.playSound(Sound.getMap().get("click"));
        final Dialog dialogRetry = new Dialog(this);

        // Not cancelable, so only the two buttons close it.
        dialogRetry.setCancelable(false);
        dialogRetry.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogRetry.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialogRetry.setContentView(R.layout.dialog_retry);

        ImageView cancelButton = dialogRetry.findViewById(R.id.cancelButton);
        ImageView okButton = dialogRetry.findViewById(R.id.okButton);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Sound.playSound(Sound.getMap().get("click"));
                dialogRetry.dismiss();
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Sound.playSound(Sound.getMap().get("click"));
                db.clearTable();
                db.setLevel(level);

                Intent intent = new Intent(getApplicationContext(), NumberOfPuzzlesActivity.class);
                intent.putExtra("assetName", level + ".jpg");
                intent.putExtra("level", level);
                startActivity(intent);
                finish();
            }
        });

        dialogRetry.show();
    }

    public void showDialogWin() {
        final Dialog dialogWin = new Dialog(this);
        // Cancelable, so back or an outside tap closes it without choosing.
        dialogWin.setCancelable(true);
        dialogWin.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogWin.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialogWin.setContentView(R.layout.dialog_win);

        ImageView homeButton = dialogWin.findViewById(R.id.homeButton);
        ImageView saveButton = dialogWin.findViewById(R.id.saveButton);
        ImageView shareButton = dialogWin.findViewById(R.id.shareButton);

        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Sound.playSound(Sound.getMap().get("click"));
                finish();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Sound.playSound(Sound.getMap().get("click"));
                // Saving needs write permission; when it is not yet granted, the save continues
                // from onRequestPermissionsResult.
                initRequestPermission();
                dialogWin.dismiss();
            }
        });

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Sound.playSound(Sound.getMap().get("click"));
                // The full source image is shared, not the assembled pieces.
                share(mainBitmap);
                dialogWin.dismiss();
            }
        });

        dialogWin.show();
    }

    public void buttonShare(View view) {
        share(mainBitmap);
    }

    private void share(Bitmap bitmap) {
        // The message is the share text, the store link prefix and this package name.
        String sharedBody = getString(R.string.share_body) + " " + getString(R.string.market_url_details_prefix) + getPackageName();
        shareBitmap(bitmap, getString(R.string.app_name), sharedBody);
    }

    /**
     * This method shares the bitmap image
     *
     * @param bitmap
     * @param fileName
     * @param sharedBody
     */
    private void shareBitmap(Bitmap bitmap, String fileName, String sharedBody) {
        // Writes the bitmap as PNG to cache/images/<fileName>.png, overwriting any earlier copy,
        // and shares it through FileProvider. The authority packageName + ".fileprovider" must
        // match the provider declared for the app and cover that cache folder.
        try {
            File file = new File(getCacheDir(), "images");
            // The result of mkdirs is not checked; if the folder is missing, the stream
            // constructor throws an IOException, which is caught below.
            file.mkdirs();
            FileOutputStream fOut = new FileOutputStream(file + "/"
                    + fileName + ".png");
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
            fOut.close();

            File imageFile = new File(getCacheDir(), "images");
            imageFile = new File(imageFile, fileName + ".png");

            Uri contentUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", imageFile);

            if (contentUri != null) {
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                // Without this flag the receiving app could not open the content URI.
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); // temp permission for receiving app to read this file
                // The MIME type comes from the provider, which resolves it from the .png file
                // name.
                shareIntent.setDataAndType(contentUri, getContentResolver().getType(contentUri));
                shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                shareIntent.putExtra(Intent.EXTRA_TEXT, sharedBody);
                startActivity(Intent.createChooser(shareIntent, getString(R.string.share_via)));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * This method handles the required permission and shows appropriate error messages if write storage
     * access is denied
     */
    private void initRequestPermission() {
        // When the check returns false, nothing is saved here.
        if (FileUtil.checkPermissionWRITE_EXTERNAL_STORAGE(this)) {
            // saveImage only proceeds when this flag is true.
            FileUtil.setPermissionWriteGranted(true);
            saveImage(mainBitmap);
        }
    }

    /**
     * saveImage to gallery
     *
     * @param bitmap image
     */
    private void saveImage(Bitmap bitmap) {
        // The flag is set by initRequestPermission or onRequestPermissionsResult; when it is false
        // only the permission message is shown.
        if (FileUtil.isPermissionWriteGranted()) {
            File file = FileUtil.getNewFile(getApplicationContext(), getString(R.string.saveFolderName));
            if (file != null) {
                if (bitmap == null) {
                    // An unchecked exception that is not caught here, thrown before any stream is
                    // opened.
                    throw new IllegalArgumentException("bmp should not be null");
                }

                try {
                    FileOutputStream out = new FileOutputStream(file);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    out.flush();
                    out.close();

                    // The media scanner broadcast makes the new file appear in gallery apps.
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
                    showSnackBar(getString(R.string.save_image_snackbar));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else
                showSnackBar(getString(R.string.save_image_error));
        } else showSnackBar(getString(R.string.permission_message));
    }

    /**
     * Common method to show snackbar methods contains the text to be displayed in the snackbar
     *
     * @param msgId message to be displayed in snackbar
     */
    private void showSnackBar(@NonNull String msgId) {
        // Falls back to a Toast when the content view cannot be found.
        View view = findViewById(android.R.id.content);
        if (view != null) {
            Snackbar.make(view, msgId, Snackbar.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, msgId, Toast.LENGTH_SHORT).show();
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            case FileUtil.MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE:
                // Both outcomes call saveImage; after a denial the cleared flag makes it show the
                // permission message instead.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    FileUtil.setPermissionWriteGranted(true);
                    Log.i("FileUtil", "PermissionAllowed");
                    saveImage(mainBitmap);
                } else {
                    FileUtil.setPermissionWriteGranted(false);
                    Log.i("FileUtil", "PermissionDenied");
                    saveImage(mainBitmap);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Bounding box of all pieces, from their layout margins and current view sizes, seeded with
     * the first piece; an empty list throws IndexOutOfBoundsException. Example: pieces spanning x
     * 100–700 and y 50–450 give the centre (400, 250).
     */
    public Point findFigureCenter(ArrayList<PuzzlePiece> pieces) {
        // suppose the first puzzle piece is the top left and bottom right
        int left = pieces.get(0).getlParam().leftMargin;
        int top = pieces.get(0).getlParam().topMargin;
        int right = left + pieces.get(0).getWidth();
        int bottom = top + pieces.get(0).getHeight();
        for (PuzzlePiece piece : pieces) {
            RelativeLayout.LayoutParams lParam = piece.getlParam();
            left = Math.min(left, lParam.leftMargin);
            top = Math.min(top, lParam.topMargin);
            right = Math.max(right, lParam.leftMargin + piece.getWidth());
            bottom = Math.max(bottom, lParam.topMargin + piece.getHeight());
        }
        return new Point(left + (right - left) / 2, top + (bottom - top) / 2);
    }

    // Scale animation
    public void pieceScaleAnimation(View view, float pixelGroupX, float pixelGroupY, Animation.AnimationListener animationListener) {
        Point point = findRelativeOffset(view, pixelGroupX, pixelGroupY);
        Animation scaleAnimation = new ScaleAnimation(1f, 1.1f, 1.0f, 1.1f, Animation.RELATIVE_TO_SELF, point.x, Animation.RELATIVE_TO_SELF, point.y);
        scaleAnimation.setDuration(300);
        scaleAnimation.setRepeatCount(1);
        scaleAnimation.setRepeatMode(Animation.REVERSE);
        scaleAnimation.setAnimationListener(animationListener);

        view.setAnimation(scaleAnimation);
    }

    // to back stack
    public static void sendViewToBack(final View child) {
        // Re-adding at index 0 makes the parent draw this child first, beneath its siblings.
        final ViewGroup parent = (ViewGroup) child.getParent();
        if (null != parent) {
            parent.removeView(child);
            parent.addView(child, 0);
        }
    }

    // pivot point relative to the view, used by the scale animation
    private Point findRelativeOffset(View view, float pixelGroupX, float pixelGroupY) {
        // Converts a parent-space point to a fraction of the view's size. Example: view at x 200,
        // width 100, centre x 450 gives 2.5, meaning 2.5 widths to the right. A zero-sized view
        // gives infinity or NaN, because this is float division.
        Point point = new Point(pixelGroupX, pixelGroupY);
        int width = view.getWidth();
        int height = view.getHeight();
        float x = view.getX();
        float y = view.getY();
        point.x = (point.x - x) / width;
        point.y = (point.y - y) / height;
        return point;
    }

    /**
     * Mutable float pair for centres and pivots. It is an inner class, so instances need an
     * enclosing activity.
     */
    public class Point {
        public float x;
        public float y;

        Point(float x, float y) {
            this.x = x;
            this.y = y;
        }
    }

}
