/*
 * Robolectric tests of XDTrafficControl.check and XDTrafficControlHelper.checkResult against the
 * local test server. They cover entering at once on success, the message for each kind of failure,
 * a quick retry that opens the queue dialog, retrying from inside the failure callback, an
 * exception from the game's callback, the origin sent back, and wrong arguments. setUp resets the
 * server to a success answer, so queries and events hold only this test's requests and results.
 * settle gives any unwanted request time to arrive before counts are checked.
 */
package com.xd.sdk.trafficcontrol;

import static android.os.Looper.getMainLooper;
import static com.xd.sdk.trafficcontrol.TestQueueServer.answer;
import static com.xd.sdk.trafficcontrol.TestQueueServer.await;
import static com.xd.sdk.trafficcontrol.TestQueueServer.events;
import static com.xd.sdk.trafficcontrol.TestQueueServer.pollUntilFinished;
import static com.xd.sdk.trafficcontrol.TestQueueServer.queries;
import static com.xd.sdk.trafficcontrol.TestQueueServer.settle;
import static com.xd.sdk.trafficcontrol.TestQueueServer.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class XDTrafficControlTest {
    private static final String SUCCESS = "{\"code\":200,\"result\":\"success\",\"origin\":1234}";
    /**
     * Both answers carry origin 1234, which a later check sends back as origin_time.
     */
    private static final String PENDING = "{\"code\":200,\"result\":\"pending\",\"delay\":95,\"origin\":1234}";

    private Activity activity;

    @Before
    public void setUp() {
        TestQueueServer.reset(200, SUCCESS);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void successEntersAtOnceWithoutDialog() throws Exception {
        XDTrafficControl.check(activity, "game");
        await(() -> !events.isEmpty());
        settle();

        assertEquals(List.of("finished"), events);
        // With no origin held, the first check sends origin_time=-1.
        assertEquals(List.of("appid=game&origin_time=-1"), queries);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void eachFailureReachesTheGameAloneAndAQuickRetryQueues() throws Exception {
        String busy = "{\"code\":500,\"message\":\"busy\"}";
        String full = "{\"code\":200,\"result\":\"full\",\"origin\":1234}";
        // Each row gives the HTTP status, the body and the one event expected. A 503 gives the
        // status line. A code other than 200, or a result other than success, passes the raw body
        // on. A success without origin gives the JSON parser's message.
        String[][] cases = {
                {"503", "{}", "failed: HTTP 503 Service Unavailable"},
                {"200", busy, "failed: " + busy},
                {"200", full, "failed: " + full},
                {"200", "{\"code\":200,\"result\":\"success\"}", "failed: No value for origin"},
        };
        for (String[] failure : cases) {
            // Resetting per case clears queries, so the count of 1 checked later is the failed
            // request alone.
            TestQueueServer.reset(Integer.parseInt(failure[0]), failure[1]);
            XDTrafficControl.check(activity, "game");
            await(() -> !events.isEmpty());
            settle();
            assertEquals(List.of(failure[2]), events);

            // Within 5 s of the failure: the dialog opens at once with a zero wait, asking nothing
            // until it polls.
            events.clear();
            answer(200, SUCCESS);
            XDTrafficControl.check(activity, "game");
            shadowOf(getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertEquals("预计等待时间：00:00", texts(dialog).get(1).getText().toString());
            settle();
            assertEquals(1, queries.size());

            // Within 14 s of looper time the dialog polls, gets success and closes, and only
            // finished is recorded.
            pollUntilFinished();
            assertFalse(dialog.isShowing());
        }
    }

    @Test
    public void aRetryFromInsideTheFailureCallbackQueuesAtOnce() throws Exception {
        // The 503 answer makes every request fail until the test answers success.
        TestQueueServer.reset(503, "{}");
        XDTrafficControl.setCallback(new XDTrafficControl.Callback() {
            @Override
            public void onQueueingFinished() {
                TestQueueServer.RECORDER.onQueueingFinished();
            }

            @Override
            public void onQueueingFailed(String message) {
                TestQueueServer.RECORDER.onQueueingFailed(message);
                // The retry begins while the failure is still being delivered to the game.
                XDTrafficControl.check(activity, "game");
            }

            @Override
            public void onQueueingCanceled() {
            }
        });

        // The first check fails directly, the dialog opened by its retry fails on its poll, and
        // that retry's dialog lets the game in.
        XDTrafficControl.check(activity, "game");
        await(() -> ShadowDialog.getLatestDialog() != null);
        Dialog first = ShadowDialog.getLatestDialog();
        // Advancing 14 s sends the first dialog's poll. It fails against the 503, and through this
        // callback that failure opens the second dialog.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(14));
        await(() -> events.size() == 2);
        Dialog second = ShadowDialog.getLatestDialog();
        assertFalse(first.isShowing());
        assertTrue(second.isShowing());
        // The two requests are the first check and the first dialog's poll; the second dialog has
        // asked nothing yet.
        assertEquals(2, queries.size());

        events.clear();
        answer(200, SUCCESS);
        pollUntilFinished();
        assertFalse(second.isShowing());
    }

    @Test
    public void anExceptionFromTheCallbackIsNoSecondResult() throws Exception {
        final Results results = new Results() {
            @Override
            public void onSucceed() {
                super.onSucceed();
                throw new IllegalStateException("game bug");
            }
        };
        XDTrafficControlHelper.checkResult(activity, "game", results);

        // The exception from onSucceed escapes while await runs the main looper, so it is caught
        // here rather than ending the test.
        assertThrows(IllegalStateException.class, () -> await(() -> !results.isEmpty()));
        settle();
        // Even after settling, the thrown exception is followed by no onFailed, leaving only the
        // one result.
        assertEquals(List.of("succeed"), results);
    }

    @Test
    public void originIsSentBackUntilSuccess() throws Exception {
        final Results results = new Results();

        answer(200, PENDING);
        XDTrafficControlHelper.checkResult(activity, "game", results);
        // The pending answer's origin 1234 is held and goes out as origin_time on the next check.
        await(() -> results.size() == 1);
        answer(200, SUCCESS);
        XDTrafficControlHelper.checkResult(activity, "game", results);
        await(() -> results.size() == 2);
        XDTrafficControlHelper.checkResult(activity, "game", results);
        await(() -> results.size() == 3);

        // Once success arrives the held origin is dropped, so the third check sends -1 again.
        assertEquals(List.of("pending 95", "succeed", "succeed"), results);
        assertEquals(List.of("appid=game&origin_time=-1", "appid=game&origin_time=1234",
                "appid=game&origin_time=-1"), queries);
    }

    @Test
    public void callerMistakesThrowAndSendNothing() throws Exception {
        // A null activity, an empty appid and a null callback each throw before anything is sent.
        assertThrows(NullPointerException.class, () -> XDTrafficControl.check(null, "game"));
        assertThrows(NullPointerException.class, () -> XDTrafficControl.check(activity, ""));
        XDTrafficControl.setCallback(null);
        assertThrows(NullPointerException.class, () -> XDTrafficControl.check(activity, "game"));
        XDTrafficControl.setCallback(TestQueueServer.RECORDER);

        answer(200, PENDING);
        XDTrafficControl.check(activity, "game");
        await(() -> ShadowDialog.getLatestDialog() != null);
        // A check made while the queue dialog is showing sends no new request, so only the
        // dialog's opening request is counted.
        XDTrafficControl.check(activity, "game");
        settle();
        assertEquals(1, queries.size());

        answer(200, SUCCESS);
        pollUntilFinished();
    }

    /** Records each result that XDTrafficControlHelper.checkResult passes on. */
    private static class Results extends ArrayList<String> implements XDTrafficControlHelper.Callback {
        @Override
        public void onSucceed() {
            add("succeed");
        }

        @Override
        public void onPending(long delay) {
            add("pending " + delay);
        }

        @Override
        public void onFailed(String message) {
            add("failed: " + message);
        }
    }
}
