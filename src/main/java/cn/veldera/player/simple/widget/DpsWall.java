/*
 * Plays a list of image URLs as a slideshow by cross-fading between two full-size DpsImage views
 * stacked in a FrameLayout. A main-thread Handler runs switchRunnable each interval. Each run
 * loads the next URL into the hidden view and fades it in while the visible one fades out over
 * fadeDuration, then swaps the two roles and schedules itself again. setImageUrls and setInterval
 * restart the timer, and detaching from the window removes the pending run.
 */
package cn.veldera.player.simple.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public class DpsWall extends FrameLayout {
    private DpsImage imageView1;
    private DpsImage imageView2;
    private int currentIndex = 0;
    private List<String> urls = new ArrayList<>();
    /**
     * True while imageView1 is the visible view; it decides which view fades out and which one
     * loads the next image.
     */
    private boolean showingFirst = true;
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Delay between switches in milliseconds, counted from the start of one fade to the start of
     * the next.
     */
    private long interval = 8000L;
    private final long fadeDuration = 3000L;

    public DpsWall(Context context) {
        super(context);
        init(context);
    }

    public DpsWall(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DpsWall(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        imageView1 = new DpsImage(context);
        imageView2 = new DpsImage(context);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        );
        imageView1.setLayoutParams(params);
        imageView2.setLayoutParams(params);
        imageView1.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView2.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(imageView1);
        addView(imageView2);
        imageView1.setVisibility(VISIBLE);
        // imageView2 is added last and so is drawn on top; keeping it invisible lets imageView1
        // show first.
        imageView2.setVisibility(INVISIBLE);
    }

    public void setInterval(long intervalMillis) {
        this.interval = intervalMillis;
        // Removing the callback first leaves only one pending switch, so the new interval replaces
        // the old timer instead of running alongside it. With fewer than two URLs, no switch is
        // scheduled.
        handler.removeCallbacks(switchRunnable);
        if (urls.size() > 1) {
            handler.postDelayed(switchRunnable, interval);
        }
    }

    public void setImageUrls(List<String> urls) {
        this.urls.clear();
        if (urls != null) {
            this.urls.addAll(urls);
        }
        currentIndex = 0;
        showingFirst = true;
        // An empty list leaves the old image and any pending switch in place. That switch then
        // returns without scheduling again, because size < 2.
        if (this.urls.size() > 0) {
            // Always restarts from the first URL in imageView1. A running cross-fade is cancelled
            // with its end action, which would otherwise hide imageView1 again.
            imageView1.animate().cancel();
            imageView1.setImageUrl(this.urls.get(0));
            imageView1.setAlpha(1f);
            imageView1.setVisibility(VISIBLE);
            imageView2.setVisibility(INVISIBLE);
            handler.removeCallbacks(switchRunnable);
            if (this.urls.size() > 1) {
                handler.postDelayed(switchRunnable, interval);
            }
        }
    }

    private final Runnable switchRunnable = new Runnable() {
        @Override
        public void run() {
            int size = urls.size();
            if (size < 2) return;
            // Wraps around: with 3 URLs and currentIndex 2, the next index is 0.
            int nextIndex = (currentIndex + 1) % size;
            DpsImage current = showingFirst ? imageView1 : imageView2;
            DpsImage next = showingFirst ? imageView2 : imageView1;
            next.setImageUrl(urls.get(nextIndex));
            next.setAlpha(0f);
            next.setVisibility(VISIBLE);
            next.animate().alpha(1f).setDuration(fadeDuration).start();
            // The end action restores alpha to 1 after hiding the view, so it is ready to be faded
            // in from 0 on its next turn.
            current.animate().alpha(0f).setDuration(fadeDuration).withEndAction(() -> {
                current.setVisibility(INVISIBLE);
                current.setAlpha(1f);
            }).start();
            currentIndex = nextIndex;
            showingFirst = !showingFirst;
            handler.postDelayed(this, interval);
        }
    };

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the cycle so the handler no longer posts to a detached view. Nothing restarts it
        // on reattach until setImageUrls or setInterval is called.
        handler.removeCallbacks(switchRunnable);
    }
}
