package org.webrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/** SKELETON */
public class SurfaceViewRenderer extends SurfaceView {
    public SurfaceViewRenderer(Context context, AttributeSet attrs) { super(context, attrs); }
    public void init(EglBase.Context sharedContext, Object events) {}
}
