/*
 * Pushes a 64x48 image to GarneLorPlayer and reads each frame that the shadowed drawing surface
 * posts, checking the image's bounds and where its top-left corner lands after each key,
 * controller event, surface change and repeat push. The landscape qualifier gives a 960x540
 * surface. An upright 64x48 image scales by min(960/64, 540/48) = 11.25 to 720x540 and is centred
 * at 120..840. Turned a quarter, it is 48x64 scaled by 8.4375 to 405x540, which is centred at
 * 277.5..682.5.
 */
package com.garnelor.dlna.videorender;

import static cn.veldera.stubs.ShadowDMRService.await;
import static cn.veldera.testkit.RendererKit.idle;
import static cn.veldera.testkit.RendererKit.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.view.KeyEvent;

import cn.veldera.drender.R;
import cn.veldera.stubs.CastServerStub;
import cn.veldera.stubs.ShadowDMRService;
import cn.veldera.stubs.ShadowDrawingSurfaceView;
import cn.veldera.testkit.RendererKit;
import cn.veldera.testkit.TestState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

/** A pushed image on GarneLorPlayer: fetched, cached, fitted and turned by keys. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDrawingSurfaceView.class, qualifiers = "w960dp-h540dp-land")
public class RemoteImageViewTest {
    private static final String IMAGE = "http://files.example/img/wall1.png";

    private final Application app = RuntimeEnvironment.getApplication();
    private GarneLorPlayer screen;
    private ShadowDrawingSurfaceView.DrawingHolder surface;

    @Before
    public void setUp() {
        TestState.reset();
        // Starts the cast server stub and clears it, even though this test checks nothing on it.
        CastServerStub.start().reset();
    }

    @Test
    public void pushedImageIsFetchedCachedFittedAndTurned() throws Exception {
        RendererKit.startDmrService(app);
        await(ShadowDMRService.setUri(IMAGE, ""));
        screen = Robolectric.buildActivity(GarneLorPlayer.class, shadowOf(app).getNextStartedActivity()).setup().get();
        surface = ((ShadowDrawingSurfaceView) Shadow.extract(screen.findViewById(R.id.imageSurfaceView))).getFakeSurfaceHolder();
        // The image is fetched and posted asynchronously, so the test waits until a frame carries
        // an image.
        waitFor(() -> surface.posted() != null && surface.posted().image != null);
        ShadowDrawingSurfaceView.Frame first = surface.posted();
        assertEquals(64, first.image.getWidth());
        assertEquals(48, first.image.getHeight());
        // The posted bitmap must be the very object that CacheManager keeps under the URI.
        assertSame(CacheManager.sImage.get(IMAGE), first.image);
        // 64x48 fitted into the 960x540 surface; where its top-left corner went tells the turn
        assertDrawn(120, 0, 840, 540, 120, 0);

        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        // After Right the corner is at the top-right (682.5, 0), so the image is turned clockwise.
        assertDrawn(277.5f, 0, 682.5f, 540, 682.5f, 0);
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        // After two Lefts the corner is at the bottom-left (277.5, 540), so the image is turned a
        // quarter the other way.
        assertDrawn(277.5f, 0, 682.5f, 540, 277.5f, 540);
        key(KeyEvent.KEYCODE_DPAD_UP);
        // After Up the corner is at the bottom-right (840, 540), so the image is upside down with
        // the wide bounds.
        assertDrawn(120, 0, 840, 540, 840, 540);
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertDrawn(120, 0, 840, 540, 120, 0);
        // the controller's Right key turns it too
        await(ShadowDMRService.action("VirtualEvent_XWBrowser_setKeyEvent", "keyCode=" + KeyEvent.KEYCODE_DPAD_RIGHT));
        idle();
        assertDrawn(277.5f, 0, 682.5f, 540, 682.5f, 0);

        // a new surface size is drawn again
        surface.emitSurfaceChanged(PixelFormat.RGBA_8888, 480, 270);
        assertNotSame(first, surface.posted());
        // On 480x270 the quarter-turned image scales by min(480/48, 270/64) = 4.21875 to 202.5
        // wide, centred at 138.75..341.25, and it keeps its turn.
        assertDrawn(138.75f, 0, 341.25f, 270, 341.25f, 0);

        // pushed again, the image comes from the cache, upright on a surface of the layout's size
        await(ShadowDMRService.setUri(IMAGE, ""));
        idle();
        // The same bitmap object comes back, so the second push is served from the cache.
        assertSame(first.image, surface.posted().image);
        assertDrawn(120, 0, 840, 540, 120, 0);
    }

    private void key(int keyCode) {
        // Sends both down and up, since one key press is the full pair.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    /** The image's bounds on the surface and where its own top-left corner was drawn. */
    private void assertDrawn(float left, float top, float right, float bottom, float cornerX, float cornerY) {
        ShadowDrawingSurfaceView.Frame frame = surface.posted();
        // Maps the image's own rectangle and its origin through the posted matrix, then compares
        // all six values within 0.01.
        RectF bounds = new RectF(0, 0, frame.image.getWidth(), frame.image.getHeight());
        frame.matrix.mapRect(bounds);
        float[] corner = {0, 0};
        frame.matrix.mapPoints(corner);
        assertArrayEquals(new float[] {left, top, right, bottom, cornerX, cornerY},
                new float[] {bounds.left, bounds.top, bounds.right, bounds.bottom, corner[0], corner[1]}, 0.01f);
    }
}
