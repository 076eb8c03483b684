/*
 * Fills the level-selection grid, where each cell shows a level picture and a progress bar for
 * that level's saved pieces and reports a tap to the listener. For each cell, getView points the
 * shared database handler at the cell's level, reads the piece counts, shows a placeholder, and
 * then loads the picture off the UI thread.
 */
package com.dalrelio.puzzlecats.levelselection;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.dalrelio.puzzlecats.MainActivity;
import com.dalrelio.puzzlecats.R;
import com.dalrelio.puzzlecats.utils.Common;

import java.util.List;

/**
 * Grid cells for levels. Each item of listLevels is a level number as text; it is used both as
 * the picture name for getPicFromAsset and as the level number.
 */
public class LSGridViewAdapter extends BaseAdapter {
    private List<String> listLevels;
    private Context context;
    private OnGVItemClickListener onGVItemClickListener;

    public LSGridViewAdapter(Context context, OnGVItemClickListener onGVItemClickListener, List<String> listLevels) {
        this.context = context;
        this.listLevels = listLevels;
        this.onGVItemClickListener = onGVItemClickListener;
    }

    @Override
    public int getCount() {
        return listLevels.size();
    }

    @Override
    public Object getItem(int position) {
        return listLevels.get(position);
    }

    @Override
    public long getItemId(int i) {
        // Ids are not used, and every item returns 0.
        return 0;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {

        // A recycled cell view is reused, and only its contents are reset below.
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(R.layout.grid_element, null);
        }
        final ImageView imageView = view.findViewById(R.id.gridImageView);
        final ProgressBar progBar = view.findViewById(R.id.progressBar);
        // Changes the level of the handler shared through MainActivity, so the two count calls
        // below read this cell's table; for example, the text 7 reads puzzlePiecesCats7. Any later
        // user of that handler sees this level.
        MainActivity.getDb().setLevel(Integer.valueOf(listLevels.get(position)));
        progBar.setMax(MainActivity.getDb().getPuzzlePiecesCount());
        // Progress is the number of pieces that can no longer move, out of all the level's pieces.
        progBar.setProgress(MainActivity.getDb().getPuzzlePiecesCantMove());

        // Placeholder shown until the background load finishes; it also replaces a recycled cell's
        // old picture.
        imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.load));
        // The load is queued on the view's message queue, so the AsyncTask is created and started
        // on the UI thread. The bitmap is read in doInBackground and set in onPostExecute.
        imageView.post(new Runnable() {
            @Override
            public void run() {

                new AsyncTask<Void, Void, Void>() {
                    Bitmap bmp;
                    @Override
                    protected Void doInBackground(Void... voids) {
                        bmp = Common.getPicFromAsset(imageView, listLevels.get(position), MainActivity.getAm());
                        return null;
                    }

                    @Override
                    protected void onProgressUpdate(Void... values) {
                        super.onProgressUpdate(values);
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        super.onPostExecute(result);
                        imageView.setImageBitmap(bmp);
                    }
                }.execute();
            }
        });

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends this cell's level number, as text, to the host.
                if (onGVItemClickListener != null)
                    onGVItemClickListener.OnGVItemClick(listLevels.get(position));
            }
        });
        return view;
    }

}
