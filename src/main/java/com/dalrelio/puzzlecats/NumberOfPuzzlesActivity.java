/*
 * Asks for a piece count and starts the board. Each piece-count button builds the board intent
 * through puzzleIntent. It passes on the picture name and level number this screen was started
 * with, then finishes, so back from the board returns to the level screen rather than here.
 * MainActivity also calls puzzleIntent, to resume a saved game at its stored piece count.
 */
package com.dalrelio.puzzlecats;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.dalrelio.puzzlecats.utils.Constants;
import com.dalrelio.puzzlecats.utils.Sound;

/**
 * Asks how many pieces the level's picture is cut into, then starts the board.
 */
public class NumberOfPuzzlesActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_number_of_puzzles);
    }

    // Each button's tag is its number of pieces.
    public void onNumberClick(View view) {
        Sound.playSound(Sound.getMap().get("click"));
        // Integer.valueOf needs a numeric string tag; any other tag throws here. The count then
        // picks the rows and cols in puzzleIntent.
        Intent intent = puzzleIntent(this, Integer.valueOf((String) view.getTag()));
        intent.putExtra("assetName", getIntent().getStringExtra("assetName"));
        // The level defaults to 1 when the starting intent carries none.
        intent.putExtra("level", getIntent().getIntExtra("level", 1));
        startActivity(intent);
        finish();
    }

    /**
     * The board with the rows and cols of a game of 6, 12, 24 or 48 pieces.
     */
    static Intent puzzleIntent(Context context, int piecesNumber) {
        Intent intent = new Intent(context, PuzzleActivity.class);
        // Any count other than 6, 12 or 24 falls to the 48-piece grid. That includes a saved table
        // whose row count matches none of the cases.
        switch (piecesNumber) {
            case 6:
                intent.putExtra("rows", Constants.ROWS_6);
                intent.putExtra("cols", Constants.COLS_6);
                break;
            case 12:
                intent.putExtra("rows", Constants.ROWS_12);
                intent.putExtra("cols", Constants.COLS_12);
                break;
            case 24:
                intent.putExtra("rows", Constants.ROWS_24);
                intent.putExtra("cols", Constants.COLS_24);
                break;
            default:
                intent.putExtra("rows", Constants.ROWS_48);
                intent.putExtra("cols", Constants.COLS_48);
                break;
        }
        return intent;
    }
}
