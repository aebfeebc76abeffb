/*
 * Drives the wind service end to end under Robolectric against a real HTTP feed on loopback,
 * started once per class, whose URL is handed over in the weatherFeedUrl system property. Each
 * test places widgets, builds the service from the start intent their providers queued, and moves
 * time with WidgetHost.advance. The static fields are shared between the test thread and the
 * server's handler thread: queries records what the service asked, answer picks the reply, and
 * feedGate holds replies back. The @Before step resets all three and removes widgets left by
 * earlier tests, so every test starts with no service intents pending.
 */
package com.selriBex.android.app;

import static com.selriBex.android.app.WidgetHost.advance;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;

import com.selriBex.android.weather.UpdateWindSpeedService;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The service polling a feed that the test serves on loopback, and feeding both placed widgets.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedPollingTest {
    /**
     * Numbers are unquoted here, and the expected texts "9.5 knots" and "16° 64%" in the tests
     * below come from this reading.
     */
    private static final String READING = "{\"valid\":true,\"speed\":9.5,\"angle\":225,\"temperature\":16,\"humidity\":64}";
    /**
     * A copy-on-write list, because the handler thread appends while the test thread reads sizes
     * and entries.
     */
    private static final List<String> queries = new CopyOnWriteArrayList<>();
    /** The feed's next answer; null answers 500. */
    private static volatile String answer;
    /** The feed answers once this is open. */
    private static volatile CountDownLatch feedGate;

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppWidgetManager manager = AppWidgetManager.getInstance(app);

    @BeforeClass
    public static void serveFeed() throws IOException {
        // Port 0 lets the system pick a free port, and backlog 0 takes the system default, so
        // parallel runs don't clash on a fixed port.
        HttpServer feed = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The query is recorded before the gate is awaited, so a request that is still held back
        // already counts in queries.
        feed.createContext("/weatherData", exchange -> {
            queries.add(exchange.getRequestURI().getQuery());
            try {
                // A latch of count 0 lets await return at once; the slow-feed test swaps in a
                // latch of count 1 to hold the reply.
                feedGate.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            // With a null answer the body is empty and the status 500; HttpServer treats a length
            // of 0 as chunked, and closing the stream ends the chunked body with no bytes.
            byte[] body = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(answer == null ? 500 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        feed.start();
        // The port is only known after binding, so the property is set after start; the query
        // app=android is the prefix the first test expects on every poll.
        System.setProperty("weatherFeedUrl", "http://127.0.0.1:" + feed.getAddress().getPort() + "/weatherData?app=android");
    }

    @Before
    public void removeWidgetsOfEarlierTests() {
        // The started flag is per process, and earlier tests in this JVM placed widgets.
        new WindMeterWidget1().onDisabled(app);
        // Drains the stop intent that onDisabled may have queued, so the stop assertions below see
        // only their own test's intents.
        shadowOf(app).getNextStoppedService();
        queries.clear();
        answer = READING;
        feedGate = new CountDownLatch(0);
    }

    /**
     * createWidget binds a new id to the provider, which queues the service start that
     * startRequestedService picks up; the returned view is what the host shows for that id.
     */
    private View place(Class<? extends WindMeterWidgetBase> provider, int layout) {
        return shadowOf(manager).getViewFor(shadowOf(manager).createWidget(provider, layout));
    }

    /**
     * Needs a widget placed first, or getNextStartedService gives null; startCommand is run with
     * flags 0 and start id 1.
     */
    private ServiceController<UpdateWindSpeedService> startRequestedService() {
        return Robolectric.buildService(UpdateWindSpeedService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    }

    /**
     * Counts every intent with the service's action sent so far, whether or not a widget took it.
     */
    private long broadcasts() {
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(intent -> UpdateWindSpeedService.BROADCAST_ACTION.equals(intent.getAction())).count();
    }

    /**
     * Timeline: nothing at 99 ms, the first poll at 100 ms, the next 45000 ms later with an
     * identical query, so the clientId (36 hex digits and dashes) stays the same across polls.
     */
    @Test
    public void startedServicePollsAfter100msAndEvery45sAndFeedsBothWidgets() {
        View widget1 = place(WindMeterWidget1.class, R.layout.widget1);
        View widget2 = place(WindMeterWidget2.class, R.layout.widget2);
        startRequestedService();
        advance(99);
        assertTrue(queries.isEmpty());
        advance(1);
        assertEquals(1, queries.size());
        assertTrue(queries.get(0), queries.get(0).matches("app=android&clientId=[0-9a-f-]{36}"));
        assertEquals("9.5 knots connected", WidgetHost.shows(widget1));
        assertEquals("9.5 knots 16° 64% connected", WidgetHost.shows(widget2));

        advance(45000);
        assertEquals(2, queries.size());
        assertEquals(queries.get(0), queries.get(1));
    }

    @Test
    public void slowFeedKeepsTheMainThreadFree() {
        View widget1 = place(WindMeterWidget1.class, R.layout.widget1);
        startRequestedService();
        feedGate = new CountDownLatch(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        feedGate.countDown();
        advance(0);
        assertEquals("9.5 knots connected", WidgetHost.shows(widget1));
    }

    @Test
    public void unusableAnswerOrNoNetworkKeepsLastSnapshotAndStillBroadcasts() {
        View widget2 = place(WindMeterWidget2.class, R.layout.widget2);
        startRequestedService();
        advance(100);
        answer = "<html>busy</html>";
        advance(45000);
        answer = null;
        advance(45000);
        assertEquals(3, queries.size());

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        advance(45000);
        assertEquals(3, queries.size());
        assertEquals(4, broadcasts());
        assertEquals("9.5 knots 16° 64% connected", WidgetHost.shows(widget2));
    }

    @Test
    public void destroyedServicePollsNoMore() {
        place(WindMeterWidget1.class, R.layout.widget1);
        ServiceController<UpdateWindSpeedService> service = startRequestedService();
        advance(100);
        service.destroy();
        advance(90000);
        assertEquals(1, queries.size());
    }

    @Test
    public void placingStartsTheServiceOnceAndRemovingStopsIt() {
        WindMeterWidget1 widget1 = new WindMeterWidget1();
        widget1.onEnabled(app);
        widget1.onUpdate(app, manager, new int[0]);
        new WindMeterWidget2().onUpdate(app, manager, new int[0]);
        assertEquals(UpdateWindSpeedService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedService());

        widget1.onDisabled(app);
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(UpdateWindSpeedService.class.getName(), stopped.getComponent().getClassName());
        widget1.onDeleted(app, new int[] {1});
        assertNull(shadowOf(app).getNextStoppedService());

        new WindMeterWidget2().onUpdate(app, manager, new int[0]);
        assertNotNull(shadowOf(app).getNextStartedService());
        widget1.onDeleted(app, new int[] {1});
        assertNotNull(shadowOf(app).getNextStoppedService());
    }

    @Test
    public void removingSomeWidgetsKeepsTheServiceForTheOthers() {
        // Removing both widget1 instances makes WidgetHost.remove call onDisabled for that
        // provider, yet no stop is expected while widget2 is still placed; removing widget2 then
        // stops the service.
        int[] ids = {
            shadowOf(manager).createWidget(WindMeterWidget1.class, R.layout.widget1),
            shadowOf(manager).createWidget(WindMeterWidget1.class, R.layout.widget1),
            shadowOf(manager).createWidget(WindMeterWidget2.class, R.layout.widget2),
        };
        assertNotNull(shadowOf(app).getNextStartedService());
        WidgetHost.remove(manager, ids[0]);
        WidgetHost.remove(manager, ids[1]);
        assertNull(shadowOf(app).getNextStoppedService());
        WidgetHost.remove(manager, ids[2]);
        assertNotNull(shadowOf(app).getNextStoppedService());
    }
}
