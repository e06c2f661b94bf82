/*
 * Runs the app's menu screen: its buttons open the player, the center list and the main screen,
 * and a floating button shows the playback state. The screen registers with the shared
 * MyObservable in onCreate and leaves it in onDestroy. In between, update receives action strings
 * and swaps, animates or hides the floating button's image. The static flag PlayerState.isPlaying,
 * not the action itself, decides whether the bars run or freeze. onResume matches the animation to
 * that flag each time the screen comes back.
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

public class MenuActivity extends AppCompatActivity implements Observer {
    /**
     * Holds this so the anonymous listeners below can pass the activity as the Context for Intent
     * and Toast, since inside those inner classes this would mean the listener.
     */
    private Activity activity = this;
    private FloatingActionButton fab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);
        getSupportActionBar().hide();

        //Live Button Click
        findViewById(R.id.liveRadio).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The live radio button and the floating button both open the same player screen.
                Intent intent = new Intent(activity, PlayActivity.class);
                startActivity(intent);
            }
        });

        //Website Button Click
        findViewById(R.id.website).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The website button only shows a toast and opens no screen.
                Toast.makeText(activity, "Feature coming soon.", Toast.LENGTH_LONG).show();
            }
        });

        //Center List Button Click
        findViewById(R.id.centerList).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, CenterListActivity.class);
                startActivity(intent);
            }
        });

        //Home Button Click
        findViewById(R.id.home).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, MainActivity.class);
                startActivity(intent);
            }
        });

        // Kept in a field because onResume and update both change its image, animation and
        // visibility.
        fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, PlayActivity.class);
                startActivity(intent);
            }
        });

        // From here until onDestroy, every changeMe call on the shared observable reaches update
        // below.
        MyObservable.getInstance().addObserver(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only the playing case forces the button visible, so a button hidden by an error stays
        // hidden when playback is stopped. Both casts need the fab's current drawable to be an
        // animation list, such as the images set in update.
        if (!PlayerState.isPlaying) {
            // pause the animated bars
            ((AnimationDrawable) fab.getDrawable()).stop();
        } else {
            // continue the animation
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
        // arg is the String given to changeMe, so an argument of another type would throw
        // ClassCastException here, and a null one would throw at equals.
        String action=(String) arg;

        Log.e("action", action);
        // Play and pause share one branch because the image comes from PlayerState.isPlaying, not
        // from which action arrived. For example, a NOTIFY_PAUSE that arrives while the flag is
        // still true starts the bars rather than freezing them.
        if (action.equals(PlayerState.NOTIFY_PLAY) || action.equals(PlayerState.NOTIFY_PAUSE)) {
            if (PlayerState.isPlaying) {
                // animate the now-playing indicator
                Log.e("action", "true");
                // The image is set again before getDrawable, so the cast and start act on
                // now_playing rather than on a buffering animation left by NOTIFY_LOADING.
                fab.setImageResource(R.drawable.now_playing);
                ((AnimationDrawable) fab.getDrawable()).start();
                fab.setVisibility(View.VISIBLE);
            } else {
                // freeze the now-playing indicator
                Log.e("action", "false");
                fab.setImageResource(R.drawable.now_playing);
                ((AnimationDrawable) fab.getDrawable()).stop();
                fab.setVisibility(View.VISIBLE);
            }
        } else if (action.equals(PlayerState.NOTIFY_LOADING)) {
            // Loading swaps in the buffering animation but leaves visibility alone, so a button
            // hidden by an error stays hidden until a later play, pause or stop-loading action.
            fab.setImageResource(R.drawable.buffering_animation);
            ((AnimationDrawable) fab.getDrawable()).start();
        } else if (action.equals(PlayerState.NOTIFY_STOP_LOADING)) {
            // When loading ends, the button returns to now_playing and follows the same playing or
            // frozen choice as the play and pause branch.
            fab.setVisibility(View.VISIBLE);
            if (PlayerState.isPlaying) {
                // animate the now-playing indicator
                Log.e("action", "true");
                fab.setImageResource(R.drawable.now_playing);
                ((AnimationDrawable) fab.getDrawable()).start();
                fab.setVisibility(View.VISIBLE);
            } else {
                // freeze the now-playing indicator
                Log.e("action", "false");
                fab.setImageResource(R.drawable.now_playing);
                ((AnimationDrawable) fab.getDrawable()).stop();
                fab.setVisibility(View.VISIBLE);
            }
        } else if (action.equals(PlayerState.NOTIFY_INTERNET_ERROR)) {
            // Both error actions use INVISIBLE, which keeps the button's layout space. Any action
            // not named in these branches is ignored.
            fab.setVisibility(View.INVISIBLE);
        } else if (action.equals(PlayerState.NOTIFY_STREAM_ERROR)) {
            fab.setVisibility(View.INVISIBLE);
        }
    }


}
