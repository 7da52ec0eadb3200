/*
 * Binds a list whose dataset holds three parallel columns, ids at 0, names at 1 and route counts
 * as strings at 2, and every row reads them at the same position. Tapping a row or its radio
 * button selects that id, stores it in MainActivity.sCurrentCity and rebinds all rows. Tapping the
 * download icon starts a LoadRequest for that row and swaps the icon for a loader. downloadOn
 * stays true once set, so only the first icon tap per adapter starts a load.
 */
package com.example.max.stops;

import android.app.Activity;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;

public class RecyclerAdapter extends  RecyclerView.Adapter<RecyclerAdapter.ViewHolder> {
    private ArrayList<ArrayList<String>> mDataset;
    private Activity activity;
    /**
     * Position of the selected row, or -1 when the current city is not in the list; decides which
     * radio is checked.
     */
    private int lastViewPosition;
    /**
     * Highest position animated so far, so rows animate only when first shown and not when
     * scrolled back into view.
     */
    private int lastPosition = -1;
    private boolean downloadOn = false;
    /**
     * Row whose load is running; bind shows the loader instead of the icon there, so recycled
     * views keep the right state.
     */
    private int downloadPosition = -1;

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView titleList, infoList;
        public RadioButton radio;
        public ImageView download;
        public AVLoadingIndicatorView progress;
        public RelativeLayout container;

        public ViewHolder(View v) {
            super(v);
            titleList = (TextView) v.findViewById(R.id.titleList);
            infoList = (TextView) v.findViewById(R.id.infoList);
            radio = (RadioButton) v.findViewById(R.id.radioButton);
            download = (ImageView) v.findViewById(R.id.imageView);
            progress = (AVLoadingIndicatorView) v.findViewById(R.id.loader);
            container = (RelativeLayout) v.findViewById(R.id.container);

            download.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Guard so repeated taps start only one request.
                    if(!downloadOn){
                        downloadOn = true; //Disable
                        // A count of "0" means no routes are stored yet, so the icon switches to
                        // its active download image before the loader replaces it.
                        if(mDataset.get(2).get(getAdapterPosition()).equals("0")){
                            download.setImageResource(R.drawable.ic_download_active);
                        }

                        // The 200 ms delay lets the active icon show before it is hidden; the
                        // position is read again when the runnable runs.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                downloadPosition = getAdapterPosition();
                                download.setVisibility(View.GONE);
                                progress.setVisibility(View.VISIBLE);
                                // Passing both id and name makes LoadRequest send the analytics
                                // event labelled "name (id)".
                                new LoadRequest(activity).execute(mDataset.get(0).get(getAdapterPosition()),
                                        mDataset.get(1).get(getAdapterPosition()));
                            }
                        }, 200);
                    }
                }
            });

            v.setOnClickListener(this);
            radio.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Row and radio share this handler; notifyDataSetChanged rebinds every row so only the
            // new position keeps its radio checked.
            int position = getAdapterPosition();
            lastViewPosition = position;
            MainActivity.sCurrentCity = Integer.valueOf(mDataset.get(0).get(position));
            notifyDataSetChanged();
        }
    }

    // Provide a suitable constructor (depends on the kind of dataset)
    public RecyclerAdapter(Activity act, ArrayList<ArrayList<String>> myDataset) {
        mDataset = myDataset;
        activity = act;
        // Initial selection is found by matching the id string; -1 when absent, so no radio starts
        // checked.
        lastViewPosition = mDataset.get(0).indexOf(String.valueOf(MainActivity.sCurrentCity));
    }

    // Create new views (invoked by the layout manager)
    @Override
    public RecyclerAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                         int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.listview_layout, parent, false);
        return new ViewHolder(v);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element

        holder.titleList.setText(mDataset.get(1).get(position));

        // A non-zero count shows the routes text and the database icon; "0" hides the text and
        // shows the download icon.
        if(!mDataset.get(2).get(position).equals("0")) {
            String additional_text = activity.getString(R.string.routes_count) + mDataset.get(2).get(position);
            holder.infoList.setVisibility(View.VISIBLE);
            holder.infoList.setText(additional_text);
            holder.download.setImageResource(R.drawable.ic_database);
        } else {
            holder.infoList.setVisibility(View.GONE);
            holder.download.setImageResource(R.drawable.ic_download);
        }
        holder.download.setVisibility(position == downloadPosition ? View.GONE : View.VISIBLE);
        holder.progress.setVisibility(position == downloadPosition ? View.VISIBLE : View.GONE);

        holder.radio.setChecked(position == lastViewPosition);
        setAnimation(holder.container, position);
    }

    @Override
    public int getItemCount() {
        return mDataset.get(0).size();
    }

    private void setAnimation(View viewToAnimate, int position)
    {
        if (position > lastPosition)
        {
            Animation animation = AnimationUtils.loadAnimation(activity, android.R.anim.slide_in_left);
            // Each newly reached row slides in from the left over 500 ms.
            animation.setDuration(500);
            viewToAnimate.startAnimation(animation);
            lastPosition = position;
        }
    }
}
