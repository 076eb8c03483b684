/*
 * Receives the level number, as text, of a tapped level-grid cell.
 */
package com.dalrelio.puzzlecats.levelselection;

public interface OnGVItemClickListener {
    void OnGVItemClick(String selectedLevel);
}
