/*
 * Shows one district: onCreate reads the Center passed under the "centre" extra, fills in its name
 * and address, and loads its picture with Picasso while a spinner runs. A floating button opens
 * PlayActivity and mirrors playback. The screen registers with the shared MyObservable once the
 * fab is found, and update() maps each action string, together with the static
 * PlayerState.isPlaying flag, onto the fab's drawable, animation and visibility. onResume re-syncs
 * the animation with that flag, and onDestroy unregisters the screen.
 */
package com.mivavex.radio;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.github.ybq.android.spinkit.SpinKitView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.Observable;
import java.util.Observer;

public class CenterDetailActivity extends AppCompatActivity implements Observer {

    private FloatingActionButton fab;

    /**
     * Kept so the anonymous listeners below can pass the activity, because inside them `this`
     * would mean the listener.
     */
    Activity activity = this;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_center_detail);
        getSupportActionBar().hide();
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Any failure while filling the views, such as a missing extra that leaves center null, is
        // only printed; setup then continues with the fab below, so the player button still works.
        try {
            final Center center = (Center) getIntent().getSerializableExtra("centre");

            findViewById(R.id.website).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Toast.makeText(activity, "Feature coming soon.", Toast.LENGTH_LONG).show();
                }
            });

            ((TextView)findViewById(R.id.name)).setText(center.getName());
            ((TextView)findViewById(R.id.address)).setText(center.getAddress());

            final SpinKitView spinKitView = findViewById(R.id.spinKit);
            // The spinner appears before the load starts, and both callbacks hide it, so it goes
            // away once either the image or the error banner is shown.
            spinKitView.setVisibility(View.VISIBLE);

            ImageView centreImage = findViewById(R.id.centreImage);

            // Picasso rejects an empty path, so an empty URL is replaced by a non-empty one that
            // fails to load and falls back to the error banner.
            Picasso.with(activity)
                    .load(center.getImageUrl().equals("") ? "blank" : center.getImageUrl())
                    .error(R.drawable.landing_header_banner)
                    .into(centreImage, new Callback() {
                @Override
                public void onSuccess() { spinKitView.setVisibility(View.GONE); }
                @Override
                public void onError() { spinKitView.setVisibility(View.GONE); }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                Intent intent = new Intent(activity, PlayActivity.class);
                startActivity(intent);
            }
        });

        // Registered last, after fab is assigned, because update() dereferences fab.
        MyObservable.getInstance().addObserver(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The casts need the fab's current drawable to be an AnimationDrawable; when nothing is
        // playing, only the animation stops and the fab's visibility is left as it was.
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
        // The observable is expected to pass action strings; any other argument type fails this
        // cast with ClassCastException.
        String action = (String) arg;
        Log.e("action", action);
        // Play and pause share one branch: the PlayerState.isPlaying flag, not the action itself,
        // decides whether the now-playing animation runs.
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
            // Loading swaps in the buffering animation without touching visibility, so a fab
            // hidden by an earlier error stays hidden until a later action shows it.
            fab.setImageResource(R.drawable.buffering_animation);
            ((AnimationDrawable) fab.getDrawable()).start();
        }else if(action.equals(PlayerState.NOTIFY_STOP_LOADING)){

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
            // Both error actions hide the fab with INVISIBLE, which keeps its space in the layout.
            fab.setVisibility(View.INVISIBLE);
        }else if(action.equals(PlayerState.NOTIFY_STREAM_ERROR)){
            fab.setVisibility(View.INVISIBLE);
        }
    }
}
