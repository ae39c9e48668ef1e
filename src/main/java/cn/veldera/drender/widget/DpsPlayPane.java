package cn.veldera.drender.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.garnelor.dlna.videorender.RenderPlayer;

/** SKELETON: completed by the playback controls issue. */
public class DpsPlayPane extends LinearLayout {
    public DpsPlayPane(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRenderPlayer(RenderPlayer renderPlayer) {
    }

    public void updateProgress(int current, int total) {
    }

    public void initAudioTrack() {
    }

    public void cancelHideCtrlTimer() {
    }

    public void afterPaneVisible() {
    }

    public void setFocus2Speed() {
    }

    public void enterPlayState() {
    }

    public void enterPauseState() {
    }

    public void stepBack3Second() {
    }

    public void stepForward3Second() {
    }
}
