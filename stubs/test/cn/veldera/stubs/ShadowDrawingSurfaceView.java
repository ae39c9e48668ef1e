// Stands in for a SurfaceView's surface on the host, where Robolectric gives none: a canvas of the surface's size to lock, and the last frame posted.
package cn.veldera.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class ShadowDrawingSurfaceView extends ShadowSurfaceView {
    private final DrawingHolder holder = new DrawingHolder();

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }

    @Override
    public DrawingHolder getFakeSurfaceHolder() {
        return holder;
    }

    /** The surface has the fixed size set on it, else the size last reported to the callbacks. */
    public static class DrawingHolder extends FakeSurfaceHolder {
        private int width;
        private int height;
        private Frame posted;

        @Override
        public void setFixedSize(int w, int h) {
            width = w;
            height = h;
        }

        @Override
        public void emitSurfaceChanged(int format, int w, int h) {
            width = w;
            height = h;
            super.emitSurfaceChanged(format, w, h);
        }

        @Override
        public Canvas lockCanvas() {
            return width > 0 && height > 0 ? new Frame(width, height) : null;
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            posted = (Frame) canvas;
        }

        public Frame posted() {
            return posted;
        }
    }

    /** A canvas on a bitmap of the surface's size; it keeps the last bitmap drawn with a matrix. */
    public static class Frame extends Canvas {
        public Bitmap image;
        public Matrix matrix;

        Frame(int w, int h) {
            super(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888));
        }

        @Override
        public void drawBitmap(Bitmap bitmap, Matrix m, Paint paint) {
            image = bitmap;
            matrix = new Matrix(m);
            super.drawBitmap(bitmap, m, paint);
        }
    }
}
