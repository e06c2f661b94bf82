/*
 * Shows the landing screen: its views open PlayActivity, MenuActivity and the district list, while
 * a floating button mirrors playback state. The screen registers with the shared MyObservable at
 * the end of onCreate and leaves it in onDestroy. In between, update() receives action strings and
 * reads the static PlayerState.isPlaying flag to choose the fab's drawable, animation and
 * visibility, and onResume re-syncs the animation with that flag.
 */
package com.mivavex.radio;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.Observable;
import java.util.Observer;

public class MainActivity extends AppCompatActivity implements Observer {

    private FloatingActionButton fab;

    /**
     * Lets the anonymous listeners pass the activity as a Context, because inside them `this`
     * would refer to the listener.
     */
    private Activity activity = this;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Hides the action bar; navigation goes through the views wired below.
        getSupportActionBar().hide();

        // The play view and the fab open the same PlayActivity.
        findViewById(R.id.play).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, PlayActivity.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.website).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(activity, "Feature coming soon.", Toast.LENGTH_LONG).show();
            }
        });

        findViewById(R.id.menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, MenuActivity.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.centerList).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, CenterListActivity.class);
                startActivity(intent);
            }
        });

        fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                Intent intent = new Intent(activity, PlayActivity.class);
                startActivity(intent);
            }
        });

        // Registration comes after fab is assigned because update() dereferences fab.
        MyObservable.getInstance().addObserver(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-syncs the fab animation with PlayerState.isPlaying on every resume; the casts need
        // its drawable to be an AnimationDrawable, and when nothing is playing, visibility is left
        // unchanged.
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
        // The shared observable passes action strings; any other argument type fails this cast.
        String action = (String) arg;
        Log.e("action", action);
        // Play and pause share a branch: the isPlaying flag, not the action, chooses between
        // running and stopping the now-playing animation.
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
            // Loading only swaps in the buffering animation and leaves visibility untouched, so a
            // fab hidden by an error stays hidden.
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
            // Both error actions hide the fab with INVISIBLE, keeping its layout space until a
            // play, pause or stop-loading action shows it again.
            fab.setVisibility(View.INVISIBLE);
        }else if(action.equals(PlayerState.NOTIFY_STREAM_ERROR)){
            fab.setVisibility(View.INVISIBLE);
        }
    }
}
