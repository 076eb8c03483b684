/*
 * A view that holds one piece's image plus the state the board and the level's table keep about
 * it: grid place, sizes, solved and last margins, lock flag and group. The second constructor
 * rebuilds a piece from stored values. The one-argument constructor leaves every number at zero
 * and canMove true; the tests use it for plain rows. Margins are read through getlParam, so the
 * piece must be laid out in a RelativeLayout before that call gives useful values.
 */
package com.dalrelio.puzzlecats;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * One piece of the cut picture. xCoord and yCoord are its solved margins; lastLeftMargin and
 * lastTopMargin where it was last put. Pieces that share a group id move together.
 */
public class PuzzlePiece extends ImageView {
    public int row;
    public int column;
    /**
     * getTolerance divides the smaller of originSizeX and originSizeY. The tests also space joined
     * neighbours one originSizeX apart.
     */
    public int originSizeX;
    public int originSizeY;
    public int offsetX;
    public int offsetY;
    /**
     * Starts true. Once it is false the piece counts as locked, both on the board and in the
     * table's count of pieces that can't move.
     */
    public boolean canMove = true;
    public int pieceWidth;
    public int pieceHeight;
    public int xCoord;
    public int yCoord;
    public int lastLeftMargin;
    public int lastTopMargin;
    /**
     * The row id in the level's table, 1-based as the tests read it back. The tests find a piece
     * in the board's list at keyId - 1.
     */
    private int keyId;
    private int groupId;
    private int pieceLevel;
    private Bitmap originalResource;

    public PuzzlePiece(Context context) {
        super(context);
    }

    /**
     * Restores a stored piece. row, column, originSizeX/Y and offsetX/Y keep their default of
     * zero, and canMove keeps true, until set separately.
     */
    public PuzzlePiece(Context context, int keyId, int pieceLevel, int pieceWidth, int pieceHeight, int xCoord,
                       int yCoord, int lastLeftMargin, int lastTopMargin, int groupId) {
        super(context);
        this.keyId = keyId;
        this.pieceLevel = pieceLevel;
        this.pieceWidth = pieceWidth;
        this.pieceHeight = pieceHeight;
        this.xCoord = xCoord;
        this.yCoord = yCoord;
        this.lastLeftMargin = lastLeftMargin;
        this.lastTopMargin = lastTopMargin;
        this.groupId = groupId;
    }

    /**
     * Returns null before the piece has layout params. It throws ClassCastException if its parent
     * gave it params of another layout type.
     */
    public RelativeLayout.LayoutParams getlParam() {
        return (RelativeLayout.LayoutParams) getLayoutParams();
    }

    /**
     * A piece dropped within a quarter of its smaller side of a spot counts as put there.
     */
    public int getTolerance() {
        // A 200 by 270 piece gives min 200 and a tolerance of 50 pixels. Integer division drops
        // the remainder, so a side under 4 pixels gives 0.
        return Math.min(originSizeX, originSizeY) / 4;
    }

    public void setOriginalResource(Bitmap originalResource) {
        this.originalResource = originalResource;
    }

    public int getKeyId() {
        return keyId;
    }

    public void setKeyId(int keyId) {
        this.keyId = keyId;
    }

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public int getPieceLevel() {
        return pieceLevel;
    }

    public void setPieceLevel(int pieceLevel) {
        this.pieceLevel = pieceLevel;
    }

    public int getPieceWidth() {
        return pieceWidth;
    }

    public void setPieceWidth(int pieceWidth) {
        this.pieceWidth = pieceWidth;
    }

    public int getPieceHeight() {
        return pieceHeight;
    }

    public void setPieceHeight(int pieceHeight) {
        this.pieceHeight = pieceHeight;
    }

    public int getxCoord() {
        return xCoord;
    }

    public void setxCoord(int xCoord) {
        this.xCoord = xCoord;
    }

    public int getyCoord() {
        return yCoord;
    }

    public void setyCoord(int yCoord) {
        this.yCoord = yCoord;
    }

    public int getLastLeftMargin() {
        return lastLeftMargin;
    }

    public void setLastLeftMargin(int lastLeftMargin) {
        this.lastLeftMargin = lastLeftMargin;
    }

    public int getLastTopMargin() {
        return lastTopMargin;
    }

    public void setLastTopMargin(int lastTopMargin) {
        this.lastTopMargin = lastTopMargin;
    }

    /**
     * canMove is public and has accessors too; both paths read and write the same field.
     */
    public boolean isCanMove() {
        return canMove;
    }

    public void setCanMove(boolean canMove) {
        this.canMove = canMove;
    }
}
