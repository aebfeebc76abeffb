package com.selriBex.android.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selriBex.android.weather.UpdateWindSpeedService;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: plays the home screen's part for the widgets under Robolectric. It places both
 * widgets, creates the service that their onUpdate asked for, lets the first poll and two more run,
 * prints what each widget shows after each, writes them as PNGs under target/ and removes them.
 * Surefire runs it only when asked:
 *
 *     mvn test -Dtest=WidgetHost -DweatherFeedUrl=http://127.0.0.1:8080/weatherData?app=android
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetHost {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        int[] ids = {
            shadowOf(manager).createWidget(WindMeterWidget1.class, R.layout.widget1),
            shadowOf(manager).createWidget(WindMeterWidget2.class, R.layout.widget2),
        };
        ServiceController<UpdateWindSpeedService> service = Robolectric
                .buildService(UpdateWindSpeedService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);

        for (long wait : new long[] {100, 45000, 45000}) {
            advance(wait);
            System.out.println("after " + wait + " ms:");
            for (int id : ids) {
                System.out.println("  widget " + id + ": " + shows(shadowOf(manager).getViewFor(id)));
            }
        }

        for (int id : ids) {
            View widget = shadowOf(manager).getViewFor(id);
            widget.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            widget.layout(0, 0, widget.getMeasuredWidth(), widget.getMeasuredHeight());
            Bitmap picture = Bitmap.createBitmap(widget.getWidth(), widget.getHeight(), Bitmap.Config.ARGB_8888);
            widget.draw(new Canvas(picture));
            String file = "target/widget" + id + ".png";
            try (OutputStream out = new FileOutputStream(file)) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("wrote " + file);

            remove(manager, id);
        }
        if (shadowOf(app).getNextStoppedService() != null) {
            service.destroy();
            System.out.println("widgets removed, service stopped and destroyed");
        }
    }

    /**
     * Lets the clock run, waits for the service's own thread, then delivers its broadcasts.
     */
    static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Removes a widget as the home screen does. Robolectric's manager deletes no id, so the id is
     * bound away from its provider first.
     */
    static void remove(AppWidgetManager manager, int id) {
        Context context = RuntimeEnvironment.getApplication();
        AppWidgetProvider provider = shadowOf(manager).getAppWidgetProviderFor(id);
        shadowOf(manager).bindAppWidgetId(id, new ComponentName("removed", "removed"));
        provider.onDeleted(context, new int[] {id});
        if (manager.getAppWidgetIds(new ComponentName(context, provider.getClass())).length == 0) {
            provider.onDisabled(context);
        }
    }

    /**
     * What a widget shows: its texts in order, then which logo.
     */
    static String shows(View widget) {
        StringBuilder shown = new StringBuilder();
        for (int id : new int[] {R.id.speed1, R.id.speedUnit1, R.id.speed2, R.id.speedUnit2, R.id.temperature, R.id.humidity}) {
            TextView text = widget.findViewById(id);
            if (text != null) {
                shown.append(text.getText()).append(' ');
            }
        }
        ImageView logo = widget.findViewById(widget.findViewById(R.id.windcamLogo1) != null ? R.id.windcamLogo1 : R.id.windcamLogo2);
        boolean connected = logo.getDrawable().getConstantState()
                == widget.getContext().getDrawable(R.drawable.windcam_logo).getConstantState();
        return shown + (connected ? "connected" : "disconnected");
    }
}
