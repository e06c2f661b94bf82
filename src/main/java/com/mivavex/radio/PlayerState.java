/*
 * Holds process-wide playback state as statics: the single player instance and the isPlaying flag
 * that PlayerService keeps up to date. It also holds the action strings that serve both as service
 * intent actions and as messages passed to MyObservable.
 */
package com.mivavex.radio;

import android.app.Application;

import com.google.android.exoplayer2.SimpleExoPlayer;

public class PlayerState extends Application {
    /**
     * Null whenever no stream is prepared; PlayerService assigns it in start() and clears it in
     * stop().
     */
    public static SimpleExoPlayer simpleExoPlayer;
    public static boolean isPlaying = false;

    public static final String NOTIFY_ANIM_START = "com.sewabharati.radio.anim.start";
    /**
     * NOTIFY_START, NOTIFY_PLAY and NOTIFY_PAUSE are the intent actions PlayerService handles; the
     * constants are also sent to MyObservable as state messages.
     */
    public static final String NOTIFY_PLAY = "com.sewabharati.radio.play";
    public static final String NOTIFY_LOADING = "com.sewabharati.radio.loading";
    public static final String NOTIFY_STOP_LOADING = "com.sewabharati.radio.stop.loading";
    public static final String NOTIFY_PAUSE = "com.sewabharati.radio.pause";
    public static final String NOTIFY_START = "com.sewabharati.radio.start";
    public static final String NOTIFY_INTERNET_ERROR = "com.sewabharati.radio.internet.error";
    public static final String NOTIFY_DELETE = "com.sewabharati.radio.delete";
    public static final String NOTIFY_STREAM_ERROR = "com.sewabharati.radio.stream.error";
    public static final String NOTIFY_CLOSE_ERROR = "com.sewabharati.radio.close.error";
}
