/*
 * Checks how DpsActionRequest parses requests: the action taken from a dps URL, the query
 * parameters decoded into a map, and a JSON body read into a map. It also checks that requests
 * emitted on the shared RxEventBus reach a subscriber until clean() drops every observer.
 */
package cn.veldera.player.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.veldera.testkit.MainLoop;
import cn.veldera.testkit.TestState;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DpsActionRequestTest {

    @Test
    public void actionAndQueryParameters() {
        // The query mixes a percent-encoded UTF-8 url, an empty vol= and a bare mute key, and the
        // last two both come back as empty strings.
        DpsActionRequest request = new DpsActionRequest("dps://play?url=http%3A%2F%2Fa.example%2F%E8%A7%86%E9%A2%91.mp4&vol=&mute",
                "{}");
        assertEquals("play", request.getAction());
        // A plain word with no scheme is taken as the action unchanged.
        assertEquals("seek", new DpsActionRequest("seek", "").getAction());
        // The whole URL is passed in, yet only the three query keys come back, so the part before
        // '?' adds no entry.
        Map<String, String> params = DpsActionRequest.parseParameter(request.getDpsUrl());
        assertEquals("http://a.example/视频.mp4", params.get("url"));
        assertEquals("", params.get("vol"));
        assertEquals("", params.get("mute"));
        assertEquals(3, params.size());
        // The empty segment from && adds no key, + becomes a space, and the malformed escape %zz
        // is kept as written instead of failing.
        Map<String, String> plain = DpsActionRequest.parseParameter("a=1&&b=x+y&c=%zz");
        assertEquals("1", plain.get("a"));
        assertEquals("x y", plain.get("b"));
        assertEquals("%zz", plain.get("c"));
        assertEquals(3, plain.size());
        // Null input gives an empty map rather than an exception.
        assertTrue(DpsActionRequest.parseParameter(null).isEmpty());
    }

    @Test
    public void busDeliversRequestsUntilCleaned() throws Exception {
        TestState.reset();
        // A copy-on-write list lets the bus callback add entries while the test thread polls it.
        List<String> actions = new CopyOnWriteArrayList<>();
        RxEventBus.of().on("player", request -> actions.add(request.getAction()));
        // The test emits only after the subscription is visible, so the emit does not race the
        // registration.
        assertTrue(MainLoop.until(() -> RxEventBus.of().hasObservers(), 5000));
        RxEventBus.of().emit(new DpsActionRequest("dps://play", ""));
        assertTrue(MainLoop.until(() -> actions.equals(Arrays.asList("play")), 5000));
        RxEventBus.of().clean();
        assertFalse(RxEventBus.of().hasObservers());
        assertEquals(0, RxEventBus.of().Size());
    }

    @Test
    public void bodyIsParsedAsJsonOrEmptyWhenBroken() {
        Map<String, Object> body = DpsActionRequest.parseBody("{\"pos\":12,\"tracks\":[1,2],\"title\":\"新闻\"}");
        // Numbers come back as Integer and arrays as List, so 12 compares equal to an int.
        assertEquals(12, body.get("pos"));
        assertEquals(Arrays.asList(1, 2), body.get("tracks"));
        assertEquals("新闻", body.get("title"));
        // Truncated JSON yields an empty map instead of an exception.
        assertTrue(DpsActionRequest.parseBody("{pos:").isEmpty());
    }
}
