/*
 * Playback controls for the renderer, all driving the RenderPlayer given through setRenderPlayer,
 * with progress flowing back in through updateProgress. Every user action re-arms one hide timer
 * on the main looper, so the pane turns invisible a fixed time after the last touch or key.
 * Pausing and dragging the bar cancel that timer instead. Seeks always leave as whole seconds
 * times 1000, while positions arrive in milliseconds. initAudioTrack needs the player to be set
 * first; called before that, it leaves the track row empty.
 */
package cn.veldera.drender.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.List;

import cn.veldera.drender.R;
import cn.veldera.player.base.DpsInfoStore;

import com.garnelor.dlna.videorender.GarneLorPlayer;
import com.garnelor.dlna.videorender.MyMirrorPlayer;
import com.garnelor.dlna.videorender.RenderPlayer;

/**
 * The playback control pane of the renderer: progress with times, play/pause, 3 s steps, speed
 * buttons and the audio track choice. It hides itself SHOW_DEFAULT_TIMEOUT ms after it is shown.
 */
public class DpsPlayPane extends LinearLayout {
    /**
     * Step size used by both step directions, in milliseconds.
     */
    private static final int STEP_MS = 3000;

    /**
     * Null until setRenderPlayer is called; the play, pause, step, seek and speed handlers check
     * it first, so before that they only change the pane's own state.
     */
    private RenderPlayer renderPlayer;
    private final View playButton;
    private final View pauseButton;
    private final SeekBar seekBar;
    private final TextView startTime;
    private final TextView endTime;
    private final ViewGroup speedButtons;
    private final ViewGroup audioTracks;
    /**
     * True between onStartTrackingTouch and onStopTrackingTouch; while set, updateProgress leaves
     * the thumb alone and onProgressChanged does not seek on every step of the drag.
     */
    private boolean tracking = false;

    private final Handler hideHandler = new Handler(Looper.getMainLooper());
    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            // INVISIBLE rather than GONE, so the pane still keeps its place in the parent's
            // layout.
            setVisibility(View.INVISIBLE);
        }
    };

    public DpsPlayPane(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // Passing this as the root attaches the layout's children to the pane, which is why the
        // findViewById calls below find them.
        inflate(context, R.layout.dps_play_pane, this);
        playButton = findViewById(R.id.play_control_play);
        pauseButton = findViewById(R.id.play_control_pause);
        seekBar = findViewById(R.id.seek);
        startTime = findViewById(R.id.start_time);
        endTime = findViewById(R.id.end_time);
        speedButtons = findViewById(R.id.speed_buttons_layout);
        audioTracks = findViewById(R.id.audio_track_layout);

        playButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (renderPlayer != null) {
                    renderPlayer.start();
                }
                // After start the pause button is the one shown, and it takes the focus for the
                // next key press.
                enterPauseState();
                afterPaneVisible();
            }
        });
        pauseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (renderPlayer != null) {
                    renderPlayer.pause();
                }
                enterPlayState();
                // 暂停时面板保持显示
                cancelHideCtrlTimer();
            }
        });
        findViewById(R.id.play_control_left).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                stepBack3Second();
                afterPaneVisible();
            }
        });
        findViewById(R.id.play_control_right).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                stepForward3Second();
                afterPaneVisible();
            }
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // 遥控器左右键直接改变进度，不经过拖动
                if (fromUser && !tracking) {
                    seekToSecond(progress);
                    afterPaneVisible();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                tracking = true;
                cancelHideCtrlTimer();
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                tracking = false;
                seekToSecond(bar.getProgress());
                afterPaneVisible();
            }
        });
        for (int i = 0; i < speedButtons.getChildCount(); i++) {
            final View button = speedButtons.getChildAt(i);
            // Each child of the speed row must carry a String tag that parses as a float, such as
            // "1.5"; any other tag makes the constructor throw. The button whose value exactly
            // equals the stored speed starts out selected.
            final float speed = Float.parseFloat((String) button.getTag());
            button.setSelected(speed == DpsInfoStore.ijkPlayerSpeed);
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stored globally as well as applied, so a pane built later preselects the
                    // same speed.
                    DpsInfoStore.ijkPlayerSpeed = speed;
                    if (renderPlayer != null) {
                        renderPlayer.setSpeed(speed);
                    }
                    selectOnly(speedButtons, v);
                    afterPaneVisible();
                }
            });
        }
    }

    public void setRenderPlayer(RenderPlayer renderPlayer) {
        this.renderPlayer = renderPlayer;
    }

    /** Positions in milliseconds; the bar works in whole seconds. */
    public void updateProgress(int current, int total) {
        // Integer division truncates: 61999 ms shows as 61 s.
        startTime.setText(MyMirrorPlayer.getTimeString(current / 1000));
        endTime.setText(MyMirrorPlayer.getTimeString(total / 1000));
        if (!tracking) {
            // The max is set before the progress, because SeekBar clamps progress to its current
            // max; with an old max of 60, a progress of 3600 would otherwise stick at 60.
            seekBar.setMax(total / 1000);
            seekBar.setProgress(current / 1000);
        }
    }

    public void initAudioTrack() {
        // Clearing first keeps repeated calls from stacking duplicate buttons.
        audioTracks.removeAllViews();
        if (renderPlayer == null) {
            return;
        }
        List<String> tracks = renderPlayer.getAudioTracks();
        int selected = renderPlayer.getSelectedAudioTrack();
        // 音轨按钮沿用速度按钮的样式
        Button model = findViewById(R.id.speed_1_x);
        for (int i = 0; i < tracks.size(); i++) {
            final int index = i;
            Button button = new Button(getContext());
            // A fresh drawable from the constant state, then mutate(), gives each track button its
            // own drawable instead of one shared with the speed button.
            button.setBackground(model.getBackground().getConstantState().newDrawable().mutate());
            button.setTextColor(model.getTextColors());
            button.setMinWidth(model.getMinWidth());
            // The copy constructor needs the model's params to be LinearLayout.LayoutParams, which
            // LayoutParams names here.
            button.setLayoutParams(new LayoutParams((LayoutParams) model.getLayoutParams()));
            button.setText(tracks.get(i));
            // If the reported index matches no track, no button starts selected.
            button.setSelected(i == selected);
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    renderPlayer.selectAudioTrack(index);
                    selectOnly(audioTracks, v);
                    afterPaneVisible();
                }
            });
            audioTracks.addView(button);
        }
    }

    public void cancelHideCtrlTimer() {
        hideHandler.removeCallbacks(hideRunnable);
    }

    public void afterPaneVisible() {
        // Cancelling before posting keeps at most one hide pending, so each call pushes the
        // deadline back rather than adding a second one.
        cancelHideCtrlTimer();
        hideHandler.postDelayed(hideRunnable, GarneLorPlayer.SHOW_DEFAULT_TIMEOUT);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Drops a pending hide so it cannot run after the pane has left the window.
        cancelHideCtrlTimer();
        super.onDetachedFromWindow();
    }

    public void setFocus2Speed() {
        findViewById(R.id.speed_1_x).requestFocus();
    }

    /** Not playing: the play button shows and takes the focus. */
    public void enterPlayState() {
        pauseButton.setVisibility(View.GONE);
        playButton.setVisibility(View.VISIBLE);
        // Moving the focus to the button that is now shown lets the next remote OK press toggle
        // back.
        playButton.requestFocus();
    }

    /** Playing: the pause button shows and takes the focus. */
    public void enterPauseState() {
        playButton.setVisibility(View.GONE);
        pauseButton.setVisibility(View.VISIBLE);
        pauseButton.requestFocus();
    }

    public void stepBack3Second() {
        step(-STEP_MS);
    }

    public void stepForward3Second() {
        step(STEP_MS);
    }

    private void step(int deltaMs) {
        // Without a player, or with no positive duration, a step does nothing.
        if (renderPlayer == null || renderPlayer.getDuration() <= 0) {
            return;
        }
        int duration = renderPlayer.getDuration();
        // The target is clamped to 0..duration: at 2000 ms a back step gives -1000, which becomes
        // 0; at 59000 ms of 60000 a forward step gives 62000, which becomes 60000.
        int position = Math.max(0, Math.min(duration, renderPlayer.getCurrentPosition() + deltaMs));
        renderPlayer.seekTo(position);
        // Updates the bar and the times at once rather than waiting for the next progress report.
        updateProgress(position, duration);
    }

    private void seekToSecond(int second) {
        // 直播流没有时长，不能拖动
        if (renderPlayer != null && renderPlayer.getDuration() > 0) {
            // The bar's seconds become milliseconds: 75 gives 75000.
            renderPlayer.seekTo(second * 1000);
        }
    }

    private static void selectOnly(ViewGroup group, View chosen) {
        for (int i = 0; i < group.getChildCount(); i++) {
            // Leaves exactly the chosen child selected and clears every other child of the group.
            group.getChildAt(i).setSelected(group.getChildAt(i) == chosen);
        }
    }
}
