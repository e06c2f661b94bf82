/*
 * Runs the player screen: it starts and pauses playback by sending action intents to PlayerService
 * and shows the state that comes back through MyObservable. onCreate registers as an observer,
 * sets the play or pause icon and the fab animation from PlayerState.isPlaying, and shows the
 * stored thumbnail. When PlayerService.player_url is still empty, it fetches the stream and icon
 * addresses with Volley behind a modal dialog. update handles play, pause, loading, error and
 * close-error actions by switching the icon, a buffering overlay and an error panel. The static
 * fields of PlayerService and PlayerState are the state it shares with the service.
 */
package com.mivavex.radio;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.squareup.picasso.Picasso;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayActivity extends AppCompatActivity implements Observer {
    /**
     * Lets the anonymous listeners below pass the activity itself as their Context.
     */
    private Activity activity = this;
    private ImageView playPauseIcon, headImageView;
    /**
     * Static, so the queue built on the first fetch is reused by every later instance of this
     * screen.
     */
    private static RequestQueue requestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play);
        getSupportActionBar().hide();
        // Pairs with deleteObserver in onDestroy; while registered, every changeMe action reaches
        // update below.
        MyObservable.getInstance().addObserver(this);

        // back pressed
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        headImageView = findViewById(R.id.headImage);
        playPauseIcon = findViewById(R.id.playPauseButton);
        playPauseIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The service is driven by intent actions. A true isPlaying sends NOTIFY_PAUSE and
                // a false one sends NOTIFY_START. The icon and the fab animation change at once
                // rather than waiting for the service to notify.
                Intent intent = new Intent(activity, PlayerService.class);

                if (PlayerState.isPlaying) {
                    //pause
                    intent.setAction(PlayerState.NOTIFY_PAUSE);
                    startService(intent);

                    playPauseIcon.setImageResource(R.drawable.ic_play);
                    // The fab is looked up on each use, and its drawable is cast to
                    // AnimationDrawable, so the layout must give it an animated image.
                    ImageView showingPlaying = findViewById(R.id.fab);
                    ((AnimationDrawable) showingPlaying.getDrawable()).stop();
                } else {
                    //play
                    intent.setAction(PlayerState.NOTIFY_START);
                    startService(intent);

                    playPauseIcon.setImageResource(R.drawable.ic_pause);
                    ImageView showingPlaying = findViewById(R.id.fab);
                    ((AnimationDrawable) showingPlaying.getDrawable()).start();
                }
            }
        });

        // Sets the icon from the flag when the screen is created, so reopening the screen during
        // playback shows pause.
        if (!PlayerState.isPlaying) {
            // show play button
            playPauseIcon.setImageResource(R.drawable.ic_play);
            ImageView showingPlaying = findViewById(R.id.fab);
            ((AnimationDrawable) showingPlaying.getDrawable()).stop();
        } else {
            // show pause button
            playPauseIcon.setImageResource(R.drawable.ic_pause);
            ImageView showingPlaying = findViewById(R.id.fab);
            ((AnimationDrawable) showingPlaying.getDrawable()).start();
        }

        // thumbnailUrl is static and kept from an earlier fetch, so a reopened screen shows the
        // image without making a request.
        if (!PlayerService.thumbnailUrl.isEmpty()) {
            Picasso.with(activity).load(PlayerService.thumbnailUrl).into(this.headImageView);
        }

        // set url if blank
        if (PlayerService.player_url.equals("")) {
            // The fetch runs only while the static stream URL is empty; once a response sets it,
            // later openings skip this block. The user cannot dismiss the dialog, so it stays up
            // until one of the two listeners dismisses it.
            final ProgressDialog progress = new ProgressDialog(activity);
            progress.setCancelable(false);
            progress.setCanceledOnTouchOutside(false);
            progress.setMessage("Loading");
            progress.show();

            StringRequest stringRequest = new StringRequest(Request.Method.GET,
                    "http://lab.studio.example/clients/radio-app/live.php",
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            progress.dismiss();
                            try {
                                // optString returns an empty string for a missing key, so an
                                // absent stream_url takes the empty branch. Only a body that is
                                // not valid JSON reaches the catch.
                                JSONObject jsonObject = new JSONObject(response);
                                // stream url
                                String player_url = jsonObject.optString("stream_url");
                                // An empty stream URL leaves player_url blank, so the next opening
                                // fetches again, and this screen closes through onBackPressed.
                                if (player_url.isEmpty()) {
                                    Toast.makeText(activity, "Something went wrong.", Toast.LENGTH_LONG).show();
                                    onBackPressed();
                                } else {
                                    PlayerService.player_url = player_url;
                                }

                                // The thumbnail is stored even when stream_url was empty, and an
                                // empty display_icon overwrites any earlier one.
                                PlayerService.thumbnailUrl = jsonObject.optString("display_icon");
                                if (!PlayerService.thumbnailUrl.isEmpty()) {
                                    Picasso.with(activity).load(PlayerService.thumbnailUrl).into(headImageView);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Toast.makeText(activity, "Something went wrong.", Toast.LENGTH_LONG).show();
                                onBackPressed();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // On a network or HTTP failure, the dialog closes and the screen is
                            // left, with player_url still empty, so the next opening retries.
                            progress.dismiss();
                            Toast.makeText(activity, "Something went wrong.", Toast.LENGTH_LONG).show();
                            onBackPressed();
                        }
                    });

            // One request queue serves every fetch, so no fetch leaves worker threads behind.
            if (requestQueue == null) {
                requestQueue = Volley.newRequestQueue(this);
            }
            requestQueue.add(stringRequest);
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
        String action = (String) arg;

        // The icon follows PlayerState.isPlaying rather than the action, as in the menu screen.
        if (action.equals(PlayerState.NOTIFY_PLAY) || action.equals(PlayerState.NOTIFY_PAUSE)) {
            if (PlayerState.isPlaying) {
                // change to pause button
                playPauseIcon.setImageResource(R.drawable.ic_pause);
                ImageView showingPlaying = findViewById(R.id.fab);
                ((AnimationDrawable) showingPlaying.getDrawable()).start();
                findViewById(R.id.fab).setVisibility(View.VISIBLE);
            } else {
                // change to play button
                playPauseIcon.setImageResource(R.drawable.ic_play);
                ImageView showingPlaying = findViewById(R.id.fab);
                ((AnimationDrawable) showingPlaying.getDrawable()).stop();
                findViewById(R.id.fab).setVisibility(View.VISIBLE);
            }
        } else if (action.equals(PlayerState.NOTIFY_LOADING)) {
            // Loading shows the buffering overlay with its own animation and sets the fab to GONE,
            // which, unlike INVISIBLE, gives up its layout space.
            findViewById(R.id.bufferingLayout).setVisibility(View.VISIBLE);
            ImageView showingPlaying = findViewById(R.id.buffAnim);
            ((AnimationDrawable) showingPlaying.getDrawable()).start();
            findViewById(R.id.fab).setVisibility(View.GONE);
        } else if (action.equals(PlayerState.NOTIFY_STOP_LOADING)) {
            // Stop-loading hides the overlay and brings the fab back.
            findViewById(R.id.bufferingLayout).setVisibility(View.GONE);
            findViewById(R.id.fab).setVisibility(View.VISIBLE);
        } else if (action.equals(PlayerState.NOTIFY_INTERNET_ERROR)) {
            // The error panel's listener is attached again each time. A tap posts
            // NOTIFY_CLOSE_ERROR through the shared observable, so every observer gets it, and the
            // last branch here hides the panel.
            findViewById(R.id.error).setVisibility(View.VISIBLE);
            findViewById(R.id.fab).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.errorText)).setText("No internet connectivity.");

            findViewById(R.id.error).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MyObservable.getInstance().changeMe(PlayerState.NOTIFY_CLOSE_ERROR);
                }
            });
        } else if (action.equals(PlayerState.NOTIFY_STREAM_ERROR)) {
            findViewById(R.id.error).setVisibility(View.VISIBLE);
            findViewById(R.id.fab).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.errorText)).setText("Can not play. Please retry.");

            // A stream error also sends NOTIFY_PAUSE to the service and resets the icon to play,
            // the same pair that the pause tap uses.
            Intent intent = new Intent(activity, PlayerService.class);
            intent.setAction(PlayerState.NOTIFY_PAUSE);
            startService(intent);

            playPauseIcon.setImageResource(R.drawable.ic_play);

            findViewById(R.id.error).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MyObservable.getInstance().changeMe(PlayerState.NOTIFY_CLOSE_ERROR);
                }
            });
        } else if (action.equals(PlayerState.NOTIFY_CLOSE_ERROR)) {
            // Only the panel is hidden; the fab stays GONE until a play, pause or stop-loading
            // action shows it again.
            findViewById(R.id.error).setVisibility(View.GONE);
        }
    }
}
