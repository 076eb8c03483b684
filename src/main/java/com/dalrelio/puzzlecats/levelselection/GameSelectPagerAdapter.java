/*
 * Supplies one level-selection page fragment per position, taking the page count from
 * MainActivity.
 */
package com.dalrelio.puzzlecats.levelselection;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.dalrelio.puzzlecats.MainActivity;

public class GameSelectPagerAdapter extends FragmentPagerAdapter {
    public GameSelectPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        // Only the final position is flagged as last, and that page shows a separate layout
        // instead of a grid.
        return GameSelectPagerFragmentGV.newInstance(position, position == getCount() - 1);
    }

    @Override
    public int getCount() {
        return MainActivity.getPageCount();
    }
}
