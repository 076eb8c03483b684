/*
 * Shows one level-selection page, either as a two-column grid of four level cells or as a separate
 * layout when the page is marked last. newInstance stores the page number and the last flag as
 * arguments, onCreate reads them back, and onCreateView uses them to choose and fill the view. The
 * host activity must implement OnGVItemClickListener; onAttach takes it and hands it to the grid
 * adapter, which reports the chosen level.
 */
package com.dalrelio.puzzlecats.levelselection;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.dalrelio.puzzlecats.MainActivity;
import com.dalrelio.puzzlecats.R;

import java.util.ArrayList;
import java.util.List;

public class GameSelectPagerFragmentGV extends Fragment {

    static final String ARGUMENT_PAGE_NUMBER = "arg_page_number";
    /**
     * Levels per page, so page n covers levels n*4+1 to n*4+4.
     */
    public static final int ITEMS_PER_PAGE = 4;

    static final String LAST_PAGE = "isLast";

    private LSGridViewAdapter gridViewAdapter;
    private GridView gridView;
    private View lastLayout;

    int pageNumber;
    boolean isLast; //If this is last page
    private OnGVItemClickListener onGVItemClickListener;

    /**
     * The values go into the arguments bundle so the fragment can read them again if the system
     * re-creates it.
     */
    public static GameSelectPagerFragmentGV newInstance(int page, boolean isLast) {
        Bundle arguments = new Bundle();
        arguments.putInt(ARGUMENT_PAGE_NUMBER, page);
        arguments.putBoolean(LAST_PAGE, isLast);
        GameSelectPagerFragmentGV pageFragment = new GameSelectPagerFragmentGV();
        pageFragment.setArguments(arguments);
        return pageFragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            onGVItemClickListener = (OnGVItemClickListener) activity;
        } catch (ClassCastException e) {
            // Rethrown with the activity named, so a host that lacks the interface fails as soon
            // as the fragment attaches.
            throw new ClassCastException(activity.toString() + " must implement OnGVItemClickListener");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageNumber = getArguments().getInt(ARGUMENT_PAGE_NUMBER);
        isLast = getArguments().getBoolean(LAST_PAGE);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The bars show the progress saved since the page was made, e.g. after a game.
        if (gridViewAdapter != null)
            gridViewAdapter.notifyDataSetChanged();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.game_select_pager, null);
        gridView = view.findViewById(R.id.LMGridView);
        lastLayout = view.findViewById(R.id.lastLayout);

        // On the last page no adapter is made, so gridViewAdapter stays null and onResume skips
        // its refresh.
        if (!isLast) {
            gridView.setVisibility(View.VISIBLE);
            lastLayout.setVisibility(View.GONE);
            gridViewAdapter = new LSGridViewAdapter(getActivity(), onGVItemClickListener, listNumberGridItems(pageNumber));
            gridView.setAdapter(gridViewAdapter);
            // Half the pager width, so two cells fit in each row.
            gridView.setColumnWidth((int) (MainActivity.pagerWidth / 2.0));
        } else {
            gridView.setVisibility(View.GONE);
            lastLayout.setVisibility(View.VISIBLE);
        }

        return view;
    }

    /**
     * Builds the level numbers as text: page 0 gives 1 to 4, and page 2 gives 9 to 12.
     */
    private List<String> listNumberGridItems(int pageNumber) {
        List<String> listNumberGridItems = new ArrayList<>();
        for (int i = 0; i < ITEMS_PER_PAGE; i++) {
            listNumberGridItems.add(Integer.toString(pageNumber * ITEMS_PER_PAGE + i + 1));
        }
        return listNumberGridItems;
    }
}
