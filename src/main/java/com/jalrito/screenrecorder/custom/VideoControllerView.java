/*
 * Builds a horizontal control bar in code and keeps it in step with a MediaPlayerControl. show()
 * makes it visible, starts a loop that calls refresh() every half second, and schedules hide()
 * after three seconds. Every user action calls show() again, which restarts that timer. Seek bar
 * progress is counted from minPosition, so the bar spans only the min to max window of the
 * player's timeline. setAnchorView must run before show(); until then show() does nothing.
 */
package com.jalrito.screenrecorder.custom;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jalrito.screenrecorder.R;
import com.jalrito.screenrecorder.storage.MediaUtils;

/**
 * Player controls laid over the anchor view: play/pause, a seek bar spanning the positions from
 * setMinPosition to setMaxPosition, the current and end times, and full screen. It hides itself a
 * few seconds after it is shown.
 */
public class VideoControllerView extends FrameLayout {
    /**
     * Milliseconds without interaction before the bar hides; each show() call restarts the count.
     */
    private static final int HIDE_TIMEOUT = 3000;
    /**
     * Milliseconds between refreshes while the bar is showing.
     */
    private static final int PROGRESS_INTERVAL = 500;

    public interface MediaPlayerControl {
        void start();

        void pause();

        int getDuration();

        int getCurrentPosition();

        void seekTo(int position);

        boolean isPlaying();

        int getBufferPercentage();

        boolean canPause();

        boolean canSeekForward();

        boolean canSeekBackward();

        boolean isFullScreen();

        void toggleFullScreen();
    }

    public interface ShowHideListener {
        void onShow();

        void onHide();
    }

    private MediaPlayerControl player;
    private ShowHideListener showHideListener;
    private ViewGroup anchor;
    private final Button playButton, fullScreenButton;
    private final SeekBar seekBar;
    private final TextView currentTime, endTime;
    private int minPosition, maxPosition;
    private boolean showing;

    /**
     * Kept as one instance so removeCallbacks can cancel a pending hide by identity.
     */
    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    private final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // The runnable reposts itself only while showing. Once hide() clears the flag the loop
            // stops, and hide() also removes any post still queued.
            refresh();
            if (showing) {
                postDelayed(this, PROGRESS_INTERVAL);
            }
        }
    };

    public VideoControllerView(Context context) {
        super(context);
        LinearLayout bar = new LinearLayout(context);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        // Black at alpha 0xAA of 0xFF, so the video stays partly visible behind the bar.
        bar.setBackgroundColor(Color.argb(0xAA, 0, 0, 0));
        playButton = new Button(context);
        playButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // setMediaPlayer must have been called before the bar can be clicked, since the
                // player is used here directly.
                if (player.isPlaying()) {
                    player.pause();
                } else {
                    player.start();
                }
                // This restarts the hide timer; the button label follows on the next refresh().
                show();
            }
        });
        currentTime = new TextView(context);
        currentTime.setTextColor(Color.WHITE);
        seekBar = new SeekBar(context);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // refresh() calls setProgress, which also fires this callback with fromUser false.
                // That is why only drags seek, so the progress loop never seeks the player.
                if (fromUser && player != null) {
                    // Progress is relative to the window: with minPosition 5000 and progress 2000
                    // the player seeks to 7000.
                    player.seekTo(minPosition + progress);
                    currentTime.setText(MediaUtils.formatDuration(minPosition + progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                // The pending hide is cancelled while a finger is on the bar, so it stays visible
                // through a drag. onStopTrackingTouch then schedules it again through show().
                removeCallbacks(hideRunnable);
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                show();
            }
        });
        endTime = new TextView(context);
        endTime.setTextColor(Color.WHITE);
        fullScreenButton = new Button(context);
        fullScreenButton.setText(R.string.controller_full_screen);
        fullScreenButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                player.toggleFullScreen();
                show();
            }
        });
        bar.addView(playButton);
        bar.addView(currentTime);
        // A zero width with weight 1 gives the seek bar all the space left by the buttons and
        // times.
        bar.addView(seekBar, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        bar.addView(endTime);
        bar.addView(fullScreenButton);
        addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // The view starts hidden, matching showing being false.
        setVisibility(GONE);
    }

    public void setMediaPlayer(MediaPlayerControl player) {
        this.player = player;
    }

    public void setMinPosition(int minPosition) {
        this.minPosition = minPosition;
    }

    public void setMaxPosition(int maxPosition) {
        this.maxPosition = maxPosition;
    }

    public void setOnListenerShowHide(ShowHideListener listener) {
        showHideListener = listener;
    }

    /**
     * Fits the surface into the container at the video's aspect ratio and lays the controls over
     * the bottom of the container.
     */
    public void setAnchorView(ViewGroup container, SurfaceView surface, int videoWidth, int videoHeight) {
        // The container has a size only after layout; until then the surface keeps its current
        // params. For example, a 1080x1920 container and a 1280x720 video give scale =
        // min(0.84375, 2.667) = 0.84375, so the surface is 1080x607, centred.
        if (container.getWidth() > 0 && container.getHeight() > 0) {
            float scale = Math.min((float) container.getWidth() / videoWidth, (float) container.getHeight() / videoHeight);
            FrameLayout.LayoutParams surfaceParams = new FrameLayout.LayoutParams(
                    (int) (videoWidth * scale), (int) (videoHeight * scale), Gravity.CENTER);
            surface.setLayoutParams(surfaceParams);
        }
        // A view can have only one parent, so it is detached from the old container before it
        // joins the new one.
        if (anchor != null) {
            anchor.removeView(this);
        }
        anchor = container;
        anchor.addView(this, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    public void show() {
        // Without an anchor the bar is in no view hierarchy, so there is nothing to show.
        if (anchor == null) {
            return;
        }
        // The listener and progress loop start only when the bar goes from hidden to shown, so
        // repeated calls never stack loops.
        if (!showing) {
            showing = true;
            setVisibility(VISIBLE);
            if (showHideListener != null) {
                showHideListener.onShow();
            }
            post(progressRunnable);
        }
        // Removing before reposting keeps a single pending hide, counted from the latest call.
        removeCallbacks(hideRunnable);
        postDelayed(hideRunnable, HIDE_TIMEOUT);
    }

    public void hide() {
        // A second call does nothing, so the listener hears each hide once.
        if (showing) {
            showing = false;
            setVisibility(GONE);
            removeCallbacks(hideRunnable);
            removeCallbacks(progressRunnable);
            if (showHideListener != null) {
                showHideListener.onHide();
            }
        }
    }

    public void toggleVisibility() {
        if (showing) {
            hide();
        } else {
            show();
        }
    }

    /** Brings the play/pause label, the seek bar and both times up to the player's state. */
    public void refresh() {
        // Nothing happens until a player is set.
        if (player == null) {
            return;
        }
        playButton.setText(player.isPlaying() ? R.string.controller_pause : R.string.controller_play);
        // The position is clamped into the window. With min 5000, max 20000 and the player at
        // 25000, the position is 20000 and the bar shows 15000 of 15000.
        int position = Math.max(minPosition, Math.min(maxPosition, player.getCurrentPosition()));
        seekBar.setMax(maxPosition - minPosition);
        seekBar.setProgress(position - minPosition);
        currentTime.setText(MediaUtils.formatDuration(position));
        // The end label shows maxPosition, not the player's duration.
        endTime.setText(MediaUtils.formatDuration(maxPosition));
    }
}
