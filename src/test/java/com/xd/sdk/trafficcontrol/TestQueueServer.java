package com.xd.sdk.trafficcontrol;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The tests' own traffic-control server on 127.0.0.1, pointed to by xd.trafficcontrol.url before
 * the SDK reads it: it records each request's query and answers with the status and body set last.
 */
final class TestQueueServer {
    /**
     * Copy-on-write lists, because the server's thread adds to them while the test thread reads
     * them.
     */
    static final List<String> queries = new CopyOnWriteArrayList<>();
    static final List<String> events = new CopyOnWriteArrayList<>();
    static final XDTrafficControl.Callback RECORDER = new XDTrafficControl.Callback() {
        @Override
        public void onQueueingFinished() {
            events.add("finished");
        }

        @Override
        public void onQueueingFailed(String message) {
            events.add("failed: " + message);
        }

        @Override
        public void onQueueingCanceled() {
            events.add("canceled");
        }
    };

    /**
     * Volatile, because the test thread writes these and the server's thread reads them.
     */
    private static volatile int status;
    private static volatile String body;

    static {
        try {
            // Port 0 takes any free port, and the property below is given the port actually bound.
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/traffic_control/check", exchange -> {
                queries.add(exchange.getRequestURI().getQuery());
                // Body must be set before the first request, which reset does.
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(status, bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            });
            server.start();
            System.setProperty("xd.trafficcontrol.url", "http://127.0.0.1:" + server.getAddress().getPort());
        } catch (IOException e) {
            // Rethrown unchecked so that a failure to bind fails the class's initialisation.
            throw new IllegalStateException(e);
        }
    }

    /** Forgets what earlier tests saw and sets the answer; the game's callback records events. */
    static void reset(int status, String body) {
        queries.clear();
        events.clear();
        answer(status, body);
        XDTrafficControl.setCallback(RECORDER);
    }

    static void answer(int status, String body) {
        TestQueueServer.status = status;
        TestQueueServer.body = body;
    }

    /** Runs the main looper until the condition holds, failing after 5 s. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            // Runs the callbacks that finished requests have posted. The request itself runs on
            // another thread, so the loop sleeps and retries.
            shadowOf(getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out; requests " + queries + ", events " + events);
            }
            Thread.sleep(10);
        }
    }

    /** Lets the dialog's next poll, at most 14 s away, go out and waits for the game to be let in. */
    static void pollUntilFinished() throws InterruptedException {
        // Moves the looper's clock on so that a delayed poll becomes due, then waits for its
        // answer to come back.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(14));
        await(() -> !events.isEmpty());
        // Exactly one event, so finishing twice or failing as well also fails the test.
        assertEquals(List.of("finished"), events);
    }

    /** Gives a request that should not be sent the time to arrive. */
    static void settle() throws InterruptedException {
        // Real time for a request on another thread to reach the server; idle then delivers any
        // answer.
        Thread.sleep(300);
        shadowOf(getMainLooper()).idle();
    }

    /** The dialog's texts in order: the title, then the wait. */
    static List<TextView> texts(Dialog dialog) {
        return views(dialog.findViewById(android.R.id.content), TextView.class);
    }

    /**
     * Depth-first with the root first, so views come in layout order.
     */
    static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }
}
