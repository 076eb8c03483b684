/*
 * Declares the storage operations for the puzzle pieces of one level at a time: creating and
 * checking its table, and adding, reading, updating, deleting and counting its pieces.
 */
package com.dalrelio.puzzlecats.db;

import com.dalrelio.puzzlecats.PuzzlePiece;

import java.util.List;

public interface IPuzzlePieceDBHandler {
    void createTable();
    void addPuzzlePiece(PuzzlePiece puzzlePiece);
    int updatePuzzlePiece(PuzzlePiece puzzlePiece);
    PuzzlePiece getPuzzlePiece(int id);
    List<PuzzlePiece> getAllPuzzlePieces();
    boolean isTableNotEmpty();
    boolean isTableExist();
    void deletePuzzlePiece(PuzzlePiece puzzlePiece);
    void clearTable();
    void deleteAll();
    int getPuzzlePiecesCount();
    int getPuzzlePiecesCantMove();
}
