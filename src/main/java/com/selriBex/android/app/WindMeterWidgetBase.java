/*
 * Base widget provider that keeps a background polling service running while any widget exists,
 * and redraws widgets whenever that service broadcasts new weather. onEnabled and onUpdate start
 * the service while a static flag says it is not yet started. onDisabled and onDeleted stop it
 * only when neither widget class has instances left. onReceive stores the broadcast's parcelled
 * CurrentWeather in a static field shared by every subclass, asks the subclass's updateWeather for
 * one RemoteViews and pushes it to each widget of that class. drawWindArrow and adjustOpacity are
 * drawing helpers for subclasses building those views.
 */
package com.selriBex.android.app;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;

import com.selriBex.android.weather.CurrentWeather;
import com.selriBex.android.weather.UpdateWindSpeedService;

abstract public class WindMeterWidgetBase extends AppWidgetProvider {
    /**
     * Static, so all subclasses and instances share it; it records only that this process asked
     * for the service, and only stopUpdateService clears it.
     */
    private static boolean serviceStarted = false;

    /**
     * The geometry is in bitmap pixels: with scale 20 the half-width is 240, arrowRadius is
     * ceil(240·√5) = 537, the square bitmap is 1074 px wide and arrowTopOffset is 1074 − 960 =
     * 114.
     */
    final int scale = 20;
    final int arrowHalfWidth = 12*scale;
    final float arrowRadius = (float)Math.ceil(Math.sqrt(arrowHalfWidth*arrowHalfWidth*5));
    final int bitmapBorderSize = (int)(2*arrowRadius);
    // vertical offset that puts the arrow tip at the bottom of the bitmap
    final float arrowTopOffset = 2*arrowRadius-4*arrowHalfWidth;

    /**
     * Starts empty, so before the first broadcast its scalar getters return null and its
     * spark-line lists are empty.
     */
    private static CurrentWeather currentWeather = new CurrentWeather();

    protected String getTAG(){
        return "WindMeterWidget";
    }

    private void startService(Context context) {
        if (!serviceStarted) {
            serviceStarted = true;
            Log.d(getTAG(), "Starting service");
            context.startService(new Intent(context, UpdateWindSpeedService.class));
        }
    }

    private void stopUpdateService(Context context) {
        // The service feeds both widget classes, so it stops only once no widget of either remains.
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        if (serviceStarted
                && manager.getAppWidgetIds(new ComponentName(context, WindMeterWidget1.class)).length == 0
                && manager.getAppWidgetIds(new ComponentName(context, WindMeterWidget2.class)).length == 0) {
            context.stopService(new Intent(context, UpdateWindSpeedService.class));
            serviceStarted = false;
        }
    }

    protected final CurrentWeather getCurrentWeather(){
        return currentWeather;
    }

    private String getWidgetUserId() {
        return "todo";
    }

    protected final Uri getWebsiteUri(){
        return Uri.parse("https://weatherfeed.example");
    }

    @Override
    public void onEnabled(Context context) {
        Log.d(getTAG(), "onEnabled");
        super.onEnabled(context);
        startService(context);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds){
        Log.d(getTAG(), "onUpdate()");
        startService(context);
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        // One RemoteViews is built and the same object is applied to every id passed in, so all
        // those widgets show identical content.
        RemoteViews views = updateWeather(context);

        for (int widgetId : appWidgetIds) {
            Log.d(getTAG(), "Widget id = " + widgetId);
            appWidgetManager.updateAppWidget(widgetId, views);
        }
        Log.d(getTAG(), "update Exit");
    }

    @Override
    public void onReceive(Context context, Intent intent){
        Log.d(getTAG(), "onReceive()");
        super.onReceive(context, intent);

        if (UpdateWindSpeedService.BROADCAST_ACTION.equals(intent.getAction())) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // A missing or wrongly typed extra yields null, which is replaced by an empty
                // CurrentWeather so getCurrentWeather never returns null.
                currentWeather = extras.getParcelable(UpdateWindSpeedService.CURRENT_WEATHER_KEY);
                if (currentWeather == null) {
                    currentWeather = new CurrentWeather();
                }

                RemoteViews views = updateWeather(context);

                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                // Widgets are looked up by the runtime class, so each subclass refreshes only its
                // own instances when it handles the broadcast.
                ComponentName thisAppWidget = new ComponentName(context.getPackageName(),
                                                                getClass().getName());
                int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);

                for (int widgetId : appWidgetIds)
                {
                    Log.d(getTAG(), "Widget id = " + widgetId);
                    appWidgetManager.updateAppWidget(widgetId, views);
                }
            }
        }
        Log.d(getTAG(), "onReceive Exit");
    }

    protected Bitmap adjustOpacity(Bitmap bitmap, int opacity){
        Bitmap mutableBitmap;
        // An immutable bitmap is first copied as ARGB_8888; a mutable one is changed in place and
        // returned as the same object.
        if( ! bitmap.isMutable() ) {
            mutableBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        }
        else {
            mutableBitmap = bitmap;
        }

        Canvas canvas = new Canvas(mutableBitmap);
        // Only the low 8 bits of opacity are used, shifted into the alpha channel of black. DST_IN
        // keeps each pixel's colour and multiplies its alpha by opacity/255, so 128 roughly halves
        // every pixel's alpha and 300 acts as 44.
        int colour = (opacity & 0xFF) << 24;
        canvas.drawColor(colour, PorterDuff.Mode.DST_IN);
        return mutableBitmap;
    }

    @Override
    public void onDisabled(Context context) {
        Log.d(getTAG(), "onDisabled()");
        super.onDisabled(context);
        stopUpdateService(context);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        Log.d(getTAG(), "onDeleted()");
        super.onDeleted(context, appWidgetIds);
        stopUpdateService(context);
    }

    abstract protected RemoteViews updateWeather(Context context);

    protected void drawWindArrow(RemoteViews views, int arrowImageViewId, Integer angleInDegree) {
        Bitmap bitmap = Bitmap.createBitmap(bitmapBorderSize, bitmapBorderSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();

        // A and C are the tail corners, B the notch between them and D the tip, which unrotated
        // points straight down. Every vertex lies within arrowRadius of the centre (A and C about
        // 486 px, B 183, D exactly 537), so rotation keeps the shape inside the bitmap.
        float[] A = {arrowRadius - arrowHalfWidth, arrowTopOffset};
        float[] B = {arrowRadius, arrowHalfWidth + arrowTopOffset};
        float[] C = {arrowRadius + arrowHalfWidth, arrowTopOffset};
        float[] D = {arrowRadius, 4*arrowHalfWidth + arrowTopOffset};

        Double angleInRadians;
        if (angleInDegree == null) {
            angleInRadians = null;
        }
        else {
            angleInRadians = ((double) angleInDegree) * 2 * Math.PI / 360;
        }
        Path path = new Path();
        path.moveTo(rotatedX(A, angleInRadians), rotatedY(A, angleInRadians));
        path.lineTo(rotatedX(B, angleInRadians), rotatedY(B, angleInRadians));
        path.lineTo(rotatedX(C, angleInRadians), rotatedY(C, angleInRadians));
        path.lineTo(rotatedX(D, angleInRadians), rotatedY(D, angleInRadians));
        path.close();

        Paint background = new Paint();
        background.setColor(Color.BLACK);
        background.setAlpha(0x22);
        background.setStyle(Paint.Style.FILL_AND_STROKE);
        background.setAntiAlias(true);
        canvas.drawCircle(arrowRadius, arrowRadius, 0.6f*arrowRadius, background);

        Paint circle = new Paint();
        circle.setColor(Color.WHITE);
        circle.setStyle(Paint.Style.STROKE);
        circle.setStrokeWidth(20f);
        circle.setAntiAlias(true);
        // With no angle the ring and then the arrow fill are drawn faint and the dark outline is
        // skipped, so a missing direction shows as a greyed arrow pointing down.
        if (angleInDegree == null) {
            circle.setAlpha(0x44);
        }
        canvas.drawCircle(arrowRadius, arrowRadius, 0.6f*arrowRadius, circle);

        Paint smoothenEdge = new Paint();
        smoothenEdge.setColor(0x00000000);
        smoothenEdge.setStyle(Paint.Style.STROKE);
        smoothenEdge.setStrokeWidth(20f);
        canvas.drawCircle(arrowRadius, arrowRadius, arrowRadius, smoothenEdge);

        paint.setColor(Color.WHITE);
        paint.setAntiAlias(true);
        if (angleInDegree == null) {
            paint.setAlpha(0x40);
        }
        canvas.drawPath(path, paint);
        if (angleInDegree != null) {
            Paint outline = new Paint();
            outline.setARGB(0xC0, 0x10, 0x10, 0x10);
            outline.setStyle(Paint.Style.STROKE);
            outline.setAntiAlias(true);
            canvas.drawPath(path, outline);
        }

        views.setImageViewBitmap(arrowImageViewId, bitmap);
    }

    /**
     * Rotates about the bitmap centre (arrowRadius, arrowRadius). Because y grows downward,
     * positive angles turn clockwise on screen: at 90° the tip D, offset (0, 537), maps to x = 0 −
     * 537 + 537 = 0, the left edge.
     */
    private float rotatedX(float[] point, Double angleInRadians) {
        if (angleInRadians == null) {
            return point[0];
        }
        float offsetX = point[0] - arrowRadius;
        float offsetY = point[1] - arrowRadius;
        return (float) (offsetX * Math.cos(angleInRadians) - offsetY * Math.sin(angleInRadians) + arrowRadius);
    }

    /**
     * Y counterpart of rotatedX with the same centre and sign convention; the two must change
     * together or the shape skews.
     */
    private float rotatedY(float[] point, Double angleInRadians) {
        if (angleInRadians == null) {
            return point[1];
        }
        float offsetX = point[0] - arrowRadius;
        float offsetY = point[1] - arrowRadius;
        return (float) (offsetX * Math.sin(angleInRadians) + offsetY * Math.cos(angleInRadians) + arrowRadius);
    }
}
