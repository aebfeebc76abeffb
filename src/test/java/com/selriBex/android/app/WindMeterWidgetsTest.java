/*
 * Checks what both placed widgets draw when a broadcast carrying a CurrentWeather arrives, with no
 * service or network involved. broadcast() parses the JSON into a snapshot, sends it with the
 * service's action and idles the main looper so the providers have redrawn before each assertion.
 * Texts and logo are read through WidgetHost.shows, and images by reading pixels from the bitmaps
 * the providers set; native graphics mode makes those pixels real. The last test checks that every
 * generated R field names its own resource.
 */
package com.selriBex.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.selriBex.android.weather.CurrentWeather;
import com.selriBex.android.weather.UpdateWindSpeedService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Both widgets placed through the AppWidgetManager and fed by the service's broadcast.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WindMeterWidgetsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppWidgetManager manager = AppWidgetManager.getInstance(app);
    /**
     * JUnit builds a new instance for each test, so every test places its own fresh pair of
     * widgets.
     */
    private final View widget1 = shadowOf(manager).getViewFor(shadowOf(manager).createWidget(WindMeterWidget1.class, R.layout.widget1));
    private final View widget2 = shadowOf(manager).getViewFor(shadowOf(manager).createWidget(WindMeterWidget2.class, R.layout.widget2));

    private void broadcast(String json) {
        CurrentWeather weather = new CurrentWeather();
        weather.update(json);
        send(new Intent(UpdateWindSpeedService.BROADCAST_ACTION).putExtra(UpdateWindSpeedService.CURRENT_WEATHER_KEY, weather));
    }

    private void send(Intent intent) {
        app.sendBroadcast(intent);
        // sendBroadcast only queues delivery on the main looper; without idling, the widgets would
        // still show the previous state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Assumes the ImageView holds a BitmapDrawable; any other drawable fails the cast and the
     * test.
     */
    private static Bitmap image(View widget, int id) {
        return ((BitmapDrawable) ((ImageView) widget.findViewById(id)).getDrawable()).getBitmap();
    }

    @Test
    public void validSnapshotShowsSpeedUnitTemperatureAndHumidity() {
        // Values are quoted strings here, unlike the unquoted numbers the feed test serves, and
        // both forms end up as the same texts.
        broadcast("{\"valid\":true,\"speed\":\"12.5\",\"angle\":0,\"temperature\":\"21\",\"humidity\":\"60\"}");
        assertEquals("12.5 knots connected", WidgetHost.shows(widget1));
        assertEquals("12.5 knots 21° 60% connected", WidgetHost.shows(widget2));

        // A speed of "1" gives the singular "knot"; with no temperature or humidity, widget2 shows
        // "?°" and "?".
        broadcast("{\"valid\":true,\"speed\":\"1\",\"angle\":0}");
        assertEquals("1 knot connected", WidgetHost.shows(widget1));
        assertEquals("1 knot ?° ? connected", WidgetHost.shows(widget2));

        // "1.1" is not exactly one, so the plural returns.
        broadcast("{\"valid\":true,\"speed\":\"1.1\",\"angle\":0}");
        assertEquals("1.1 knots connected", WidgetHost.shows(widget1));
    }

    @Test
    public void arrowPointsDownAtZeroAndTurnsClockwise() {
        broadcast("{\"valid\":true,\"speed\":\"8\",\"angle\":0}");
        Bitmap down = image(widget1, R.id.windArrow1);
        assertEquals(Color.WHITE, down.getPixel(537, 1050));
        assertEquals(0, Color.alpha(down.getPixel(24, 537)));

        broadcast("{\"valid\":true,\"speed\":\"8\",\"angle\":90}");
        Bitmap left = image(widget2, R.id.windArrow2);
        assertEquals(Color.WHITE, left.getPixel(24, 537));
        assertEquals(0, Color.alpha(left.getPixel(537, 1050)));
    }

    @Test
    public void sparkGraphsEndOnTheCurrentValues() {
        broadcast("{\"valid\":true,\"speed\":\"24\",\"angle\":0,\"windSparkLineData\":[6,12],"
                + "\"temperatureSparkLineData\":[10,20],\"humiditySparkLineData\":[100,0]}");
        // The current 24 knots is appended and sets the scale: the last point sits at the top.
        assertEquals(Color.rgb(255, 72, 0), image(widget2, R.id.windGraph).getPixel(124, 5));
        // Temperature (red) and humidity (green) share one bitmap: temperature's last value, 20,
        // reaches the top at the right edge, and humidity's first value, 100, reaches the top at
        // the left edge.
        Bitmap temperatureAndHumidity = image(widget2, R.id.temperatureGraph);
        assertEquals(Color.RED, temperatureAndHumidity.getPixel(124, 5));
        assertEquals(Color.GREEN, temperatureAndHumidity.getPixel(2, 5));

        broadcast("{\"valid\":true,\"speed\":\"24\",\"angle\":0,\"temperatureSparkLineData\":[15,15]}");
        // Equal readings are still drawn, on the lowest line.
        assertEquals(Color.RED, image(widget2, R.id.temperatureGraph).getPixel(124, 50));
    }

    @Test
    public void invalidOrMissingSnapshotShowsDisconnectedLogo() {
        broadcast("{\"valid\":true,\"speed\":\"12\",\"angle\":0}");
        broadcast("{\"valid\":false,\"speed\":\"12\",\"angle\":0}");
        assertTrue(WidgetHost.shows(widget1).endsWith(" disconnected"));
        assertTrue(WidgetHost.shows(widget2).endsWith(" disconnected"));

        broadcast("{\"valid\":true,\"speed\":\"12\",\"angle\":0}");
        send(new Intent(UpdateWindSpeedService.BROADCAST_ACTION).putExtra("other", 1));
        assertTrue(WidgetHost.shows(widget1).endsWith(" disconnected"));
    }

    @Test
    public void tapOpensWebsiteEvenWhileDisconnected() {
        broadcast("{\"valid\":false}");
        for (View tapped : new View[] {widget1.findViewById(R.id.widgetLayout1), widget2.findViewById(R.id.widgetLayout2)}) {
            tapped.performClick();
            Intent opened = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals(Uri.parse("https://weatherfeed.example"), opened.getData());
        }
    }

    @Test
    public void everyFieldOfRNamesItsOwnResource() throws Exception {
        for (Class<?> type : R.class.getClasses()) {
            for (java.lang.reflect.Field field : type.getFields()) {
                int id = field.getInt(null);
                assertEquals(type.getSimpleName() + "/" + field.getName(),
                        app.getResources().getResourceTypeName(id) + "/" + app.getResources().getResourceEntryName(id));
            }
        }
    }
}
