/*
 * Lets the player drag puzzle pieces and, on release, snap them into their solved place or join
 * them to a neighbouring piece. On ACTION_DOWN every piece sharing the touched piece's group id is
 * collected into piecesToMove and raised. ACTION_MOVE shifts all of them by the finger's raw
 * delta. ACTION_UP does one of three things: it locks the group at its solved coordinates, merges
 * it with a movable neighbour from another group, or just records where it was dropped. Each
 * outcome saves the affected pieces through the database handler. The code reads the activity's
 * shared pieces list and cols, and indexes pieces so that key id k is at index k-1.
 */
package com.dalrelio.puzzlecats.listeners;

import android.graphics.Point;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import com.dalrelio.puzzlecats.PuzzleActivity;
import com.dalrelio.puzzlecats.PuzzlePiece;
import com.dalrelio.puzzlecats.db.PuzzlePieceDBHandler;
import com.dalrelio.puzzlecats.utils.Sound;

import java.util.ArrayList;

public class TouchListener implements View.OnTouchListener {

    /**
     * Raw screen coordinates of the previous event, so each ACTION_MOVE adds only the distance
     * moved since the last event.
     */
    private float xLast;
    private float yLast;
    private PuzzleActivity activity;
    /**
     * Screen size in pixels, read once in the constructor and used as the drag bounds.
     */
    private float widthScreen;
    private float heightScreen;
    /**
     * Rebuilt on every ACTION_DOWN and then reused by ACTION_MOVE and ACTION_UP, so between
     * gestures it holds the last touched group.
     */
    private ArrayList<PuzzlePiece> piecesToMove = new ArrayList<>();
    PuzzlePiece piece;
    private PuzzlePieceDBHandler db;

    public TouchListener(PuzzleActivity activity, PuzzlePieceDBHandler db) {
        this.activity = activity;
        this.db = db;
        getWindowSize();
    }

    private void getWindowSize() {
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        this.widthScreen = size.x;
        this.heightScreen = size.y;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Raw coordinates are used instead of view-local ones because the view moves under the
        // finger; local coordinates would shift with every margin change.
        final float x = event.getRawX();
        final float y = event.getRawY();
        piece = ((PuzzlePiece) view);

        // A piece already locked in its solved spot consumes the event and does nothing, so it can
        // never be dragged again.
        if (!piece.canMove) {
            return true;
        }

        // Masking strips the pointer-index bits, so multi-touch events still match the plain
        // action constants.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {

            case MotionEvent.ACTION_DOWN:
                // BuildConnList only appends, so the list must be cleared first or it would still
                // hold the previous group.
                piecesToMove.clear();
                BuildConnList(piece, piecesToMove);
                xLast = x;
                yLast = y;
                for (final PuzzlePiece ps : piecesToMove) {
                    ps.bringToFront();
                }
                break;

            case MotionEvent.ACTION_MOVE:
                for (final PuzzlePiece ps : piecesToMove) {
                    RelativeLayout.LayoutParams lParam = ps.getlParam();

                    // Margins change only while the finger is more than pieceWidth / 3 inside
                    // every screen edge; with pieceWidth 300 on a 1080-wide screen, x must stay
                    // between 100 and 980. Motion outside this band is dropped, not stored up,
                    // because xLast and yLast still update below.
                    if (x > (this.piece.pieceWidth / 3) && x < widthScreen - (this.piece.pieceWidth / 3)) {
                        if (y > (this.piece.pieceWidth / 3) && y < heightScreen - (this.piece.pieceWidth / 3)) {
                            lParam.leftMargin += (int) (x - xLast);
                            lParam.topMargin += (int) (y - yLast);
                        }
                    }

                    // Setting the params again makes the view lay itself out with the changed
                    // margins.
                    ps.setLayoutParams(lParam);
                }

                xLast = x;
                yLast = y;

                break;

            case MotionEvent.ACTION_UP:
                // Only the touched piece is compared with its target; the rest of its group
                // follows that one decision.
                RelativeLayout.LayoutParams lParam = piece.getlParam();

                // xCoord and yCoord are the solved margins. With target 200, a drop at 215 and
                // tolerance 20, the difference is 15, so the group locks in place.
                int xDiffFromTarget = StrictMath.abs(piece.xCoord - lParam.leftMargin);
                int yDiffFromTarget = StrictMath.abs(piece.yCoord - lParam.topMargin);

                boolean failToConnect = true;

                if (xDiffFromTarget <= piece.getTolerance() && yDiffFromTarget <= piece.getTolerance()) {
                    // Each group member goes to its own solved coordinates, becomes immovable, and
                    // is saved.
                    for (PuzzlePiece ps: piecesToMove) {
                        RelativeLayout.LayoutParams rllp2 = ps.getlParam();
                        rllp2.leftMargin = ps.xCoord;
                        rllp2.topMargin = ps.yCoord;
                        ps.canMove = false;
                        setLParam(ps);
                        db.updatePuzzlePiece(ps);
                    }
                    // The game-over check is on here, because locking a group may finish the
                    // puzzle.
                    ScaleFigurine(piecesToMove, true, true);
                    Sound.playSound(Sound.getMap().get("chpok"));
                    failToConnect = false;
                } else {
                    // Each member's grid neighbours are tested; break ends only the neighbour loop
                    // for that member, so later members of piecesToMove are still tested.
                    for (PuzzlePiece ps: piecesToMove) {
                        for (int neighboor : GetNeighboors(ps)) {
                            // Key ids are 1-based, so neighbour k sits at index k-1.
                            PuzzlePiece neighboorP = activity.pieces.get(neighboor - 1);

                            // The neighbour must be in a different group and must not be locked.
                            if (neighboorP.getGroupId() != ps.getGroupId() && neighboorP.canMove) {
                                if (CheckDistance(ps, neighboorP, ps.getTolerance())) {
                                    // The piece's whole group, with any group joined in this drop,
                                    // shifts so the matched pair sits in its solved relative
                                    // position before the groups merge.
                                    ArrayList<PuzzlePiece> group = new ArrayList<>();
                                    BuildConnList(ps, group);
                                    for (PuzzlePiece ps2: group) {
                                        SetPosRellative(ps2, neighboorP);
                                    }
                                    // Stick runs after the shift, so the merged group already has
                                    // aligned positions when it gets its shared id.
                                    Stick(ps, neighboorP);
                                    Sound.playSound(Sound.getMap().get("chpok"));
                                    failToConnect = false;
                                    break;
                                }
                            }
                        }
                    }
                }

                // With no snap and no join, the drop position is stored as the last margins and
                // saved, so it lasts beyond this gesture.
                if (failToConnect) {
                    for (PuzzlePiece ps: piecesToMove) {
                        setLParam(ps);
                        db.updatePuzzlePiece(ps);
                    }
                }
                break;
        }
        return true;
    }

    /**
     * Every piece scales around one shared centre. The listener runs for each piece's animation on
     * its own, so the game-over check or the push to the back runs once per piece. Pushing locked
     * pieces to the back keeps the movable ones drawn above them.
     */
    private void ScaleFigurine(final ArrayList<PuzzlePiece> pieces, final boolean sendToBack, final boolean checkGO) {
        final PuzzleActivity.Point center = activity.findFigureCenter(pieces);
        for (final PuzzlePiece ps : pieces) {
            activity.pieceScaleAnimation(ps, center.x, center.y, new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (checkGO && activity.isGameOver()) {
                        activity.gameOver();
                    } else if (sendToBack) {
                        PuzzleActivity.sendViewToBack(ps);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }
    }

    /**
     * Copies the current margins into lastLeftMargin and lastTopMargin, then sets the params again
     * so the view is laid out there.
     */
    private void setLParam(PuzzlePiece piece) {
        RelativeLayout.LayoutParams params = piece.getlParam();
        piece.lastLeftMargin = params.leftMargin;
        piece.lastTopMargin = params.topMargin;
        piece.setLayoutParams(params);
    }

    /**
     * Compares the points along the edge the two pieces share when solved. Key ids run row by row.
     * keyDiff above 1 means the neighbour is in the row above, below -1 means the row below, -1
     * means the neighbour is to the right, and anything else counts as the left. For a neighbour
     * above: the piece's top is 300 + offsetY 20 = 320, and the neighbour's bottom is 100 + 20 +
     * originSizeY 190 = 310. With x margins 150 and 155, the distance is about 11.2, which passes
     * a tolerance of 20.
     */
    private boolean CheckDistance(PuzzlePiece puzzlePiece, PuzzlePiece neighboorPos, double tolerance) {
        RelativeLayout.LayoutParams layoutParams = puzzlePiece.getlParam();
        RelativeLayout.LayoutParams neighboorPosParam = neighboorPos.getlParam();

        int keyDiff = (puzzlePiece.getKeyId() - neighboorPos.getKeyId());

        int xPuzzB = layoutParams.leftMargin;
        int xNeighboorPos = neighboorPosParam.leftMargin;
        int yPuzzB = layoutParams.topMargin;
        int yNeighboorPos = neighboorPosParam.topMargin;

        if (keyDiff > 1) {
            yPuzzB += puzzlePiece.offsetY;
            yNeighboorPos += neighboorPos.offsetY + neighboorPos.originSizeY;
        } else if (keyDiff < -1) {
            yPuzzB += puzzlePiece.offsetY + puzzlePiece.originSizeY;
            yNeighboorPos += neighboorPos.offsetY;
        } else if (keyDiff == -1) {
            xPuzzB += puzzlePiece.offsetX + puzzlePiece.originSizeX;
            xNeighboorPos += neighboorPos.offsetX;
        } else {
            xPuzzB += puzzlePiece.offsetX;
            xNeighboorPos += neighboorPos.offsetX + neighboorPos.originSizeX;
        }

        double distance = Math.sqrt(Math.pow(xPuzzB - xNeighboorPos, 2) + Math.pow(yPuzzB - yNeighboorPos, 2));

        return distance <= tolerance;
    }

    /**
     * Scans every piece and appends those sharing the group id, without clearing or removing
     * duplicates.
     */
    private void BuildConnList(PuzzlePiece piece, ArrayList<PuzzlePiece> list) {
        int groupId = piece.getGroupId();
        for (PuzzlePiece puzzlePiece : activity.pieces) {
            if (puzzlePiece.getGroupId() == groupId) {
                list.add(puzzlePiece);
            }
        }
    }

    /**
     * Gathers all members of every group passed in, and they all take the first piece's group id.
     * An empty call returns at once. The caller passes pieces from different groups, so no member
     * is gathered twice.
     */
    private void Stick(PuzzlePiece... puzzleP) {
        if (puzzleP.length < 1) {
            return;
        }

        ArrayList<PuzzlePiece> pieces = new ArrayList<>();
        for (PuzzlePiece ps : puzzleP) {
            BuildConnList(ps, pieces);
        }

        int newGroupId = puzzleP[0].getGroupId();
        for (PuzzlePiece ps : pieces) {
            ps.setGroupId(newGroupId);
            db.updatePuzzlePiece(ps);
            ps.bringToFront();
        }

        // Neither pushes the pieces to the back nor checks for game over, because the merged group
        // can still move.
        ScaleFigurine(pieces, false, false);
    }

    /**
     * Moves the new piece so its offset from the static piece equals their difference in solved
     * coordinates. With solved x values 300 and 100, the offset is 200, so a static leftMargin of
     * 520 gives the new piece 320.
     */
    private void SetPosRellative(PuzzlePiece newGroupPuzzleB, PuzzlePiece oldGroupPuzzleB) {
        RelativeLayout.LayoutParams newLParams = newGroupPuzzleB.getlParam(); //new piece
        RelativeLayout.LayoutParams oldLParams = oldGroupPuzzleB.getlParam(); //static piece

        int xSolvedOffset = oldGroupPuzzleB.getxCoord() - newGroupPuzzleB.getxCoord();
        int ySolvedOffset = oldGroupPuzzleB.getyCoord() - newGroupPuzzleB.getyCoord();

        newLParams.leftMargin = oldLParams.leftMargin - xSolvedOffset;
        newLParams.topMargin = oldLParams.topMargin - ySolvedOffset;

        setLParam(newGroupPuzzleB);
        setLParam(oldGroupPuzzleB);
    }

    /**
     * Returns the 1-based key ids above, left, right and below. Left and right count only on the
     * same row, so an edge piece never links to the far end of the next row. With cols 4, key 5
     * gets 1 and 6, and gets 9 only if there are at least 9 pieces; 4 is dropped because it is in
     * the row above.
     */
    private ArrayList<Integer> GetNeighboors(PuzzlePiece puzzleB) {
        ArrayList<Integer> pieceIds = new ArrayList<>();

        if (puzzleB.getKeyId() - activity.cols >= 1) {
            pieceIds.add(puzzleB.getKeyId() - activity.cols);
        }
        if (puzzleB.getKeyId() - 1 >= 1 && activity.pieces.get(puzzleB.getKeyId() - 2).row == puzzleB.row) {
            pieceIds.add(puzzleB.getKeyId() - 1);
        }
        if (puzzleB.getKeyId() + 1 <= activity.pieces.size() && activity.pieces.get(puzzleB.getKeyId()).row == puzzleB.row) {
            pieceIds.add(puzzleB.getKeyId() + 1);
        }
        if (puzzleB.getKeyId() + activity.cols <= activity.pieces.size()) {
            pieceIds.add(puzzleB.getKeyId() + activity.cols);
        }

        return pieceIds;
    }
}
