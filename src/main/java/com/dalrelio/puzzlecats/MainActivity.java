package com.dalrelio.puzzlecats;

import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import com.dalrelio.puzzlecats.db.PuzzlePieceDBHandler;
import com.dalrelio.puzzlecats.levelselection.GameSelectPagerAdapter;
import com.dalrelio.puzzlecats.levelselection.GameSelectPagerFragmentGV;
import com.dalrelio.puzzlecats.levelselection.OnGVItemClickListener;
import com.dalrelio.puzzlecats.utils.ConsentAd;

/**
 * The launcher: a pager of level grids, four levels a page, and a closing page.
 */
public class MainActivity extends AppCompatActivity implements OnGVItemClickListener {

    public static final int LEVELS_COUNT = 8;
    public static int pagerWidth;
    private static AssetManager am;
    private static PuzzlePieceDBHandler db;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        am = getAssets();
        db = new PuzzlePieceDBHandler(this);
        // Every level's table exists before the grid reads its progress.
        for (int lvl = 1; lvl <= LEVELS_COUNT; lvl++) {
            db.setLevel(lvl);
            if (!db.isTableExist())
                db.createTable();
        }

        // The pager fills the screen's width.
        pagerWidth = getResources().getDisplayMetrics().widthPixels;
        ViewPager viewPager = findViewById(R.id.viewPager);
        viewPager.setAdapter(new GameSelectPagerAdapter(getSupportFragmentManager()));

        new ConsentAd().init(this);
    }

    public static AssetManager getAm() {
        return am;
    }

    public static PuzzlePieceDBHandler getDb() {
        return db;
    }

    // Four levels a page, and the closing page.
    public static int getPageCount() {
        return LEVELS_COUNT / GameSelectPagerFragmentGV.ITEMS_PER_PAGE + 1;
    }

    /**
     * A level with a saved game opens its board at the saved size; any other level asks for the
     * number of pieces first.
     */
    @Override
    public void OnGVItemClick(String selectedLevel) {
        int level = Integer.valueOf(selectedLevel);
        db.setLevel(level);
        Intent intent;
        if (db.isTableNotEmpty()) {
            intent = NumberOfPuzzlesActivity.puzzleIntent(this, db.getPuzzlePiecesCount());
        } else {
            intent = new Intent(this, NumberOfPuzzlesActivity.class);
        }
        intent.putExtra("assetName", selectedLevel + ".jpg");
        intent.putExtra("level", level);
        startActivity(intent);
    }
}
