/*
 * Robolectric tests of the queue dialog that XDTrafficControl.check opens when the server answers
 * pending: the texts it shows, its polling, closing it, and pausing the game. Each test starts
 * with the dialog showing a 95 s wait. TestQueueServer counts requests in queries and the game's
 * callbacks in events. The main looper's clock is moved by hand, so polls go out without real
 * waiting.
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
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrafficControlDialogTest {
    private static final String SUCCESS = "{\"code\":200,\"result\":\"success\",\"origin\":1000}";

    private ActivityController<Activity> game;
    private Dialog dialog;

    @Before
    public void openQueue() throws Exception {
        // The first answer has delay 95 and origin 1000, so the dialog opens showing 01:35, and
        // later polls send origin_time=1000.
        TestQueueServer.reset(200, "{\"code\":200,\"result\":\"pending\",\"delay\":95,\"origin\":1000}");
        game = Robolectric.buildActivity(Activity.class).setup();
        XDTrafficControl.check(game.get(), "game");
        // The request's answer reaches the main thread by a post, so the dialog appears only once
        // await has run the looper.
        await(() -> ShadowDialog.getLatestDialog() != null);
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
    }

    private String waitShown() {
        return texts(dialog).get(1).getText().toString();
    }

    @Test
    public void pendingShowsTheWaitAndPollsUntilSuccess() throws Exception {
        assertEquals("当前服务器人数已满，正在排队进入。", texts(dialog).get(0).getText().toString());
        assertEquals("预计等待时间：01:35", waitShown());

        answer(200, "{\"code\":200,\"result\":\"pending\",\"delay\":30,\"origin\":1000}");
        // Moving the looper clock 14 s releases the next poll. Its answer of delay 30 then shows
        // as 00:30.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(14));
        await(() -> waitShown().equals("预计等待时间：00:30"));
        // The poll, the second request, sends back the origin from the first answer.
        assertEquals("appid=game&origin_time=1000", queries.get(1));

        answer(200, SUCCESS);
        pollUntilFinished();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void closeIconCancelsAndStopsPolling() throws Exception {
        // The close icon is the first ImageView under the content view. A non-null drawable shows
        // that its image resource was found.
        ImageView close = TestQueueServer.views(dialog.findViewById(android.R.id.content), ImageView.class).get(0);
        assertNotNull(close.getDrawable());
        close.performClick();

        assertEquals(List.of("canceled"), events);
        assertFalse(dialog.isShowing());
        // After a cancel, 30 s of looper time and a settle give any leftover poll the chance to
        // arrive, yet only the opening request was counted.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(30));
        settle();
        assertEquals(1, queries.size());
    }

    @Test
    public void pausedGamePollsNothingAndResumeAsksAgain() throws Exception {
        // While the game is paused, 30 s of looper time passes with no poll sent.
        game.pause();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(30));
        settle();
        assertEquals(1, queries.size());

        answer(200, SUCCESS);
        game.resume();
        shadowOf(getMainLooper()).idle();
        // Right after resume the wait reads 00:00. The single request that follows within 14 s of
        // looper time is answered success, making two requests in all.
        assertEquals("预计等待时间：00:00", waitShown());
        pollUntilFinished();
        assertEquals(2, queries.size());
    }
}
