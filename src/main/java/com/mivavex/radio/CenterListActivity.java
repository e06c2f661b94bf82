/*
 * Lists districts with a live text filter. onCreate fills the centers list with fixed entries and
 * then builds the inner Adapter, which copies that list into its own workingList when it is
 * constructed, so this order matters. Typing calls Adapter.filter, which rebuilds workingList from
 * centers and refreshes the ListView; tapping a row sends that row's Center to
 * CenterDetailActivity under the "centre" extra. A floating button opens PlayActivity and follows
 * playback through update() calls from the shared MyObservable, which registers the screen at the
 * end of onCreate and removes it in onDestroy.
 */
package com.mivavex.radio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class CenterListActivity extends AppCompatActivity implements Observer {

    private FloatingActionButton fab;
    
    /**
     * The master list, filled in onCreate; the adapter only reads it, deriving workingList from it
     * and never changing it.
     */
    private ArrayList<Center> centers = new ArrayList<>();

    private Activity activity = this;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_center_list);
        getSupportActionBar().hide();

        //Back button
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Starts from empty so each entry below appears once, with ids 1 to 21 in display order.
        centers.clear();
        centers.add(new Center(1, "Malda district", "Malda district", "lab.media-host.example/readindia/kishanganj_baran_rajasthan.jpg", "Malda district"));
        centers.add(new Center(2, "Uttar Dinajpur district", "Uttar Dinajpur district", "lab.media-host.example/readindia/geejgarh_sikrai_dausa_rajasthan.jpg", "Uttar Dinajpur district"));
        centers.add(new Center(3, "Dakshin Dinajpur district", "Dakshin Dinajpur district", "lab.media-host.example/readindia/sangaoprou_imphal_manipur.jpg", "Dakshin Dinajpur district"));
        centers.add(new Center(4, "Murshidabad district", "Murshidabad district", "lab.media-host.example/readindia/ullon_wb.jpg", "Murshidabad district"));
        centers.add(new Center(5, "Birbhum district", "Birbhum district", "lab.media-host.example/readindia/awangleikai_imphal.jpg", "Birbhum district"));
        centers.add(new Center(6, "Hooghly district", "Hooghly district", "lab.media-host.example/readindia/tara_nagar_kakrola_dwarka_delhi.jpg", "Hooghly district"));
        centers.add(new Center(7, "Paschim Bardhaman district", "Paschim Bardhaman district", "lab.media-host.example/readindia/shahbad_dwarka_delhi.jpg", "Paschim Bardhaman district"));
        centers.add(new Center(8, "Purba Bardhaman district", "Purba Bardhaman district", "lab.media-host.example/readindia/chainsaa_hathin_palwal_haryana.jpg", "Purba Bardhaman district"));
        centers.add(new Center(9, "Alipurduar district", "Alipurduar district", "lab.media-host.example/readindia/coorg_karnataka.jpg", "Alipurduar district"));
        centers.add(new Center(10, "Cooch Behar district", "Cooch Behar district", "lab.media-host.example/readindia/patwai_rampur_up.jpg", "Cooch Behar district"));
        centers.add(new Center(11, "Darjeeling district", "Darjeeling district", "lab.media-host.example/readindia/khamgaon_raigad_mh.jpg", "Darjeeling district"));
        centers.add(new Center(12, "Jalpaiguri district", "Jalpaiguri district", "lab.media-host.example/readindia/mamoni_shahbad_baran_rajasthan.jpg", "Jalpaiguri district"));
        centers.add(new Center(13, "Kalimpong district", "Kalimpong district", "lab.media-host.example/readindia/devli_bharatpur_rajasthan.jpg", "Kalimpong district"));
        centers.add(new Center(14, "Howrah district", "Howrah district", "lab.media-host.example/readindia/mehndipur_jhajjar_haryana.jpg", "Howrah district"));
        centers.add(new Center(15, "Kolkata district", "Kolkata district", "lab.media-host.example/readindia/vinhere_raigad_mh.jpg", "Kolkata district"));
        centers.add(new Center(16, "Nadia district", "Nadia district", "lab.media-host.example/readindia/wazirabad_gurgaon_haryana.jpg", "Nadia district"));
        centers.add(new Center(17, "Bankura district", "Bankura district", "lab.media-host.example/readindia/padalsingi_mh.jpg", "Bankura district"));
        centers.add(new Center(18, "Jhargram district", "Jhargram district", "lab.media-host.example/readindia/nagonyachi_aurangabad_mh.jpg", "Jhargram district"));
        centers.add(new Center(19, "Purulia district", "Purulia district", "lab.media-host.example/readindia/majhui_sasaram_bihar.jpg", "Purulia district"));
        centers.add(new Center(20, "Purba Medinipur district", "Purba Medinipur district", "lab.media-host.example/readindia/bhavanipur_aurangabad_bihar.jpg", "Purba Medinipur district"));
        centers.add(new Center(21, "Paschim Medinipur district", "Paschim Medinipur district", "lab.media-host.example/readindia/jhamvas_mewat_haryana.jpg", "Paschim Medinipur district"));

        ListView centerList = findViewById(R.id.centerList);
        // Must come after the adds: workingList is copied from centers when the adapter is
        // constructed, so an adapter built earlier would start with an empty list until the first
        // filter call.
        final Adapter adapter = new Adapter(activity);
        centerList.setAdapter(adapter);

        EditText search = findViewById(R.id.search);
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
                // Each keystroke filters again from the full list, so deleting characters widens
                // the results.
                adapter.filter(cs);
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {
            }
        });

        fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                Intent intent = new Intent(activity, PlayActivity.class);
                startActivity(intent);
            }
        });

        // Registered last, once fab is assigned, because update() uses it.
        MyObservable.getInstance().addObserver(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Casting needs the fab's drawable to be an AnimationDrawable; when nothing is playing,
        // only the animation stops and visibility is unchanged.
        if (!PlayerState.isPlaying) {
            ((AnimationDrawable) fab.getDrawable()).stop();
        } else {
            ((AnimationDrawable) fab.getDrawable()).start();
            findViewById(R.id.fab).setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A destroyed screen leaves the shared observable, so it is neither kept nor updated.
        MyObservable.getInstance().deleteObserver(this);
    }

    @Override
    public void update(Observable o, Object arg) {
        // Action strings come from the shared observable; any other argument type fails this cast.
        String action = (String) arg;
        Log.e("action", action);
        // Play and pause are handled alike: PlayerState.isPlaying decides whether the now-playing
        // animation runs or stops.
        if (action.equals(PlayerState.NOTIFY_PLAY) || action.equals(PlayerState.NOTIFY_PAUSE)) {
            if (PlayerState.isPlaying) {
                Log.e("action", "true");
                fab.setImageResource(R.drawable.now_playing);
                ((AnimationDrawable) fab.getDrawable()).start();
                fab.setVisibility(View.VISIBLE);
            } else {
                Log.e("action", "false");
                fab.setImageResource(R.drawable.now_playing);
                ((AnimationDrawable) fab.getDrawable()).stop();
                fab.setVisibility(View.VISIBLE);
            }
        }else if(action.equals(PlayerState.NOTIFY_LOADING)){
            // The buffering animation replaces the image without changing visibility, so a fab
            // hidden by an error stays hidden.
            fab.setImageResource(R.drawable.buffering_animation);
            ((AnimationDrawable) fab.getDrawable()).start();
        }else if(action.equals(PlayerState.NOTIFY_STOP_LOADING)){

            // The end of loading shows the fab and restores the now-playing image, running or
            // stopped according to the flag.
            fab.setVisibility(View.VISIBLE);
            if (PlayerState.isPlaying) {
                Log.e("action", "true");
                fab.setImageResource(R.drawable.now_playing);
                ((AnimationDrawable) fab.getDrawable()).start();
                fab.setVisibility(View.VISIBLE);
            } else {
                Log.e("action", "false");
                fab.setImageResource(R.drawable.now_playing);
                ((AnimationDrawable) fab.getDrawable()).stop();
                fab.setVisibility(View.VISIBLE);
            }

        }else if(action.equals(PlayerState.NOTIFY_INTERNET_ERROR)){
            // Errors hide the fab with INVISIBLE, which keeps its slot in the layout; a later
            // play, pause or stop-loading action shows it again.
            fab.setVisibility(View.INVISIBLE);
        }else if(action.equals(PlayerState.NOTIFY_STREAM_ERROR)){
            fab.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Feeds the ListView from workingList, a filtered copy of centers; positions and items refer
     * to workingList, so they shift whenever filter replaces it.
     */
    private class Adapter extends BaseAdapter {

        private Context context;
        /**
         * Copied when the adapter is built, so it reflects centers only as they were filled at
         * that moment.
         */
        private ArrayList<Center> workingList = new ArrayList<>(centers);

        public Adapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return workingList.size();
        }

        @Override
        public Object getItem(int position) {
            return workingList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is the Center's own id, not its position, so a given entry keeps the same
            // id across filters.
            return workingList.get(position).getId();
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {

            // Each call builds a new row rather than reusing the passed-in view.
            RegularTextView tv = new RegularTextView(context);
            tv.setText(workingList.get(position).getDisplayName());
            tv.setTextColor(Color.BLACK);
            // Padding is in dp converted by getPx: 20dp left and top and 8dp bottom, which at
            // density 2.0 is 40, 40 and 16 px.
            tv.setPadding(getPx(20), getPx(20), 0, getPx(8));

            // The last row gets 28dp of bottom padding instead of 8dp, adding space below the
            // final entry.
            if (position == workingList.size() - 1) tv.setPadding(getPx(20), getPx(20), 0, getPx(28));

            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, CenterDetailActivity.class);
                    // workingList is read at the moment of the tap; because Center is
                    // Serializable, it can go into the extra under the key that
                    // CenterDetailActivity reads.
                    intent.putExtra("centre", workingList.get(position));
                    startActivity(intent);
                }
            });

            TypedValue outValue = new TypedValue();
            // Resolves the theme's selectable background so the row shows touch feedback when
            // pressed.
            getTheme().resolveAttribute(R.attr.selectableItemBackground, outValue, true);
            tv.setClickable(true);
            tv.setBackgroundResource(outValue.resourceId);

            return tv;
        }

        public void filter(CharSequence search) {
            // Normalizes the input by trimming and lowercasing it; for example, "  BAR " becomes
            // "bar", which matches the two Bardhaman entries (ids 7 and 8).
            search = search.toString().trim().toLowerCase();
            // Blank input restores a full copy of centers instead of running the match loop.
            if (search.length() == 0) {
                workingList = new ArrayList<>(centers);
            } else {
                workingList = new ArrayList<>();
                for (Center center : centers) {
                    // A case-insensitive substring match on the display name only; since every
                    // display name ends in "district", that word matches all 21 entries.
                    if (center.getDisplayName().toLowerCase().contains(search)) workingList.add(center);
                }
            }
            // Makes the ListView call getCount and getView again against the new workingList.
            notifyDataSetChanged();
        }
    }

    /**
     * Converts dp to whole pixels using the system display density and truncating the result; for
     * example, 20dp at density 1.33 gives 26.6, which the cast turns into 26.
     */
    public static int getPx(int dimensionDp) {
        float density = Resources.getSystem().getDisplayMetrics().density;
        return (int) (dimensionDp * density);
    }
}
