/*
 * Builds the large widget: the logo, speed, unit and arrow of the small widget plus temperature
 * and humidity text and two sparkline bitmaps drawn on a Canvas. updateWeather reads the shared
 * CurrentWeather, appends the current average speed to the wind history, then passes the lists to
 * drawWindSparkGraph and drawTemperatureAndHumiditySparkGraph. Each of those paints a new bitmap
 * and sets it on its ImageView. Both graphs spread samples evenly across x from 0 to 125 and map
 * values upward from y=50 over 45 px of height.
 */
package com.selriBex.android.app;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.Html;
import android.util.Log;
import android.widget.RemoteViews;

import com.selriBex.android.weather.CurrentWeather;

import java.util.List;

public class WindMeterWidget2 extends WindMeterWidgetBase {
	
	/**
	 * Dashed red is used for the wind guide lines and for the no-data placeholder line.
	 */
	private static final int DASH_SPARK_LINE_COLOR = Color.rgb(208, 0, 0);
	private static final int WIND_SPARKLINE_LINE_COLOR = Color.rgb(255, 72, 0);
	private static final int TEMPERATURE_SPARK_LINE_COLOR = Color.RED;
	private static final int HUMIDITY_SPARK_LINE_COLOR = Color.GREEN;
	
	
	private static final int POINT_RADIUS = 4;// px
	private static final int GRAPH_MARGIN = 5;// px

	/**
	 * A 130×55 px bitmap; plotted x ends at 125 and values reach from y=50 up to y=5, leaving a
	 * margin on the right and top.
	 */
	private static final int SPARKLINE_BITMAP_WIDTH = 50 * 2 + 30;
	private static final int SPARKLINE_BITMAP_HEIGHT = 50 + GRAPH_MARGIN;
	
	@Override
	protected RemoteViews updateWeather(Context context) {
		RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.widget2);
		
		CurrentWeather currentWeather = getCurrentWeather();
		if ((null == currentWeather) || (false == currentWeather.isValid())) {
			Log.e(getTAG(), "updateWeather : currentWeather == null");
			updateViews.setImageViewResource(
					R.id.windcamLogo2,
					R.drawable.windcam_logo_disconnected
					);
		}
		else {
		updateViews.setImageViewResource(
				R.id.windcamLogo2,
				R.drawable.windcam_logo
				);
		String speedCurrent = currentWeather.getWindAverageSpeedTextInKnots();
		Integer windAngle = currentWeather.getWindAngle();
			String windTemp = currentWeather.getTemperature();
			String windHumidity = currentWeather.getHumidity();
			List<Float> speeds = currentWeather.getWindSparkLineData();
			// The current average speed is appended to the history list so the wind line ends at
			// the value shown as text; nothing is added when either value is null.
			if (null != speeds && null != currentWeather.getWindAverageSpeedInKnots()) {
				speeds.add(currentWeather.getWindAverageSpeedInKnots().floatValue());
			}
			List<Float> temperatureData = currentWeather.getTemperatureSparkLineData();
			List<Float> humidityData = currentWeather.getHumiditySparkLineData();
		
		Log.d(getTAG(), "upateWeather : " + speedCurrent + " knots / " + windAngle + " deg / " + windTemp +" c / " + windHumidity + "% hum");
		updateViews.setTextViewText(R.id.speed2, null == speedCurrent?"?":speedCurrent);
			// Html.fromHtml turns "&deg;" into a degree sign, so "31" displays as "31°".
			updateViews.setTextViewText(R.id.temperature, null != windTemp?Html.fromHtml(windTemp + "&deg;"):Html.fromHtml("?&deg;"));
			// A humidity of "60" shows as "60%"; a null value shows "?".
			updateViews.setTextViewText(R.id.humidity, null != windHumidity?windHumidity + "%":"?");
		
		Double windSpeed = currentWeather.getWindAverageSpeedInKnots();
		String knotsUnitText = (null != windSpeed && windSpeed <= 1)?"knot":"knots";

		updateViews.setTextViewText(
				R.id.speedUnit2,
				knotsUnitText
				);

		drawWindArrow(updateViews, R.id.windArrow2, windAngle);
			drawWindSparkGraph(updateViews, R.id.windGraph, speeds);
			// The temperature graph is drawn only on this valid-reading path, after the wind
			// graph.
			drawTemperatureAndHumiditySparkGraph(updateViews, R.id.temperatureGraph, temperatureData, humidityData);
		}
		// add click behavior
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, new Intent(Intent.ACTION_VIEW, getWebsiteUri()), 0);
			updateViews.setOnClickPendingIntent(R.id.widgetLayout2, pendingIntent);
		
		return updateViews;
	}
	
	/**
	 * Draws the wind history as a filled line graph, or a dashed placeholder when there is no
	 * history, and sets the bitmap on the gView image.
	 */
	@SuppressWarnings("deprecation")
	private void drawWindSparkGraph(RemoteViews updateViews, int gView, List<Float> speeds) {
		Bitmap perfGraphBits = Bitmap.createBitmap(SPARKLINE_BITMAP_WIDTH, SPARKLINE_BITMAP_HEIGHT, Bitmap.Config.ARGB_8888);
		Canvas perfGraphCanvas = new Canvas(perfGraphBits);
		
		// With no history, a single dashed line at y=25 runs across the bitmap instead of a graph.
		if (null == speeds || speeds.isEmpty()) {
			Paint p = new Paint();
			p.setColor(DASH_SPARK_LINE_COLOR);
			p.setAntiAlias(true);
			p.setPathEffect(new DashPathEffect(new float[] {5, 5}, 10));
			p.setStrokeWidth(2);
			
			p.setShadowLayer(1, 0.0f, 0.0f, Color.WHITE);
			perfGraphCanvas.drawLine(0f, 25f, SPARKLINE_BITMAP_WIDTH - GRAPH_MARGIN, 25f, p);
			
			updateViews.setImageViewBitmap(gView, perfGraphBits);
		}
		else {
			int nbpoints = speeds.size();
			// The vertical scale is at least 12 knots and rises to the ceiling of the largest
			// speed; a peak of 23.4 gives a scale of 24.
			float maxSpeed = 12f;
			for(Float speed:speeds) {
				if (speed > maxSpeed) {
					maxSpeed = (int)Math.ceil(speed);
				}
			}
			
			Paint p = new Paint();
			p.setColor(DASH_SPARK_LINE_COLOR);
			p.setAntiAlias(true);
			p.setPathEffect(new DashPathEffect(new float[] {5, 5}, 10));
			p.setStrokeWidth(2);
			// Dashed guide lines mark every 10 knots up to the scale: with the default 12 there is
			// one at y=12.5, with 24 there are two at y=31.25 and y=12.5.
			for (int i = 10; i <= maxSpeed; i += 10) {
				float y = 50 - (i / maxSpeed) * 45;	// HEIGHT: 50; margin: 5
				float x = 0;
				perfGraphCanvas.drawLine(x, y, 125f, y, p);
			}
			
			// The fill polygon runs along the samples, then down to y=48 and back to the left
			// edge, and is painted as one-third opaque white beneath the line.
			if (nbpoints > 1) {
				Path path = new Path();
				path.moveTo(0, 45);
				
				for (int i = 0; i < nbpoints; ++i) {
					// With 5 samples x steps by 125/4, giving 0, 31.25, 62.5, 93.75 and 125.
					float x = i * (125) / (nbpoints - 1f);	// Chart from zero to x max
					float y = 50 - (speeds.get(i) / maxSpeed) * 45;	// HEIGHT: 50; margin: 5
					path.lineTo(x, y);
				}
				
				path.lineTo(125, 48);
				path.lineTo(0, 48);
				path.close();
				
				p = new Paint();
				p.setColor(Color.WHITE);
				p.setAlpha(255 / 3);
				p.setStyle(Paint.Style.FILL_AND_STROKE);
				p.setAntiAlias(true);
				perfGraphCanvas.drawPath(path, p);
			}
			
			// The orange line is drawn over the fill one segment at a time, and a circle marks the
			// newest sample at the end of the last segment.
			p = new Paint();
			p.setColor(WIND_SPARKLINE_LINE_COLOR);
			p.setAntiAlias(true);
			p.setStrokeWidth(3);
			if (nbpoints > 1) {
				for (int i = 0; i + 1 < nbpoints; ++i) {
					float line_x1 = i * (125) / (nbpoints - 1f);	// Chart from zero to x max
					float line_x2 = (i + 1) * (125) / (nbpoints - 1f);	// Chart from zero to x max
					float line_y1 = 50 - (speeds.get(i) / maxSpeed) * 45;	// HEIGHT: 50; margin: 5
					float line_y2 = 50 - (speeds.get(i + 1) / maxSpeed) * 45;
					
					perfGraphCanvas.drawLine(line_x1, line_y1, line_x2, line_y2, p);
					
					if (i + 2 == nbpoints) {
						perfGraphCanvas.drawCircle(line_x2, line_y2, POINT_RADIUS, p);
					}
				}
			}
			else if (nbpoints == 1) {
				float y = 46 - speeds.get(0) / maxSpeed * 45;
				perfGraphCanvas.drawCircle(0, y, POINT_RADIUS, p);
			}
			
			updateViews.setImageViewBitmap(gView, perfGraphBits);
		}
	}
	
	/**
	 * Draws humidity in green and then temperature in red over it on one bitmap, each as a line
	 * ending in a circle, and sets the bitmap on the gView image.
	 */
	@SuppressWarnings("deprecation")
	private void drawTemperatureAndHumiditySparkGraph(RemoteViews updateViews, int gView, List<Float> temperatureData, List<Float> humidityData) {
		Bitmap perfGraphBits = Bitmap.createBitmap(SPARKLINE_BITMAP_WIDTH, SPARKLINE_BITMAP_HEIGHT, Bitmap.Config.ARGB_8888);
		Canvas perfGraphCanvas = new Canvas(perfGraphBits);

		// draw humidity first
		int nbpoints = humidityData.size();
		Paint p = new Paint();
		p.setColor(HUMIDITY_SPARK_LINE_COLOR);
		p.setAntiAlias(true);
		p.setStrokeWidth(3);
		// Humidity uses a fixed 0 to 100 scale: 60% maps to y=50-27=23 and 100% to y=5.
		if (nbpoints > 1) {
			for (int i = 0; i + 1 < nbpoints; ++i) {
				float line_x1 = i * (125) / (nbpoints - 1f);	// Chart from zero to x max
				float line_x2 = (i + 1) * (125) / (nbpoints - 1f);	// Chart from zero to x max
				float line_y1 = 50 - (humidityData.get(i).floatValue() * 45) / 100f;	// HEIGHT: 50; margin: 5
				float line_y2 = 50 - (humidityData.get(i + 1).floatValue() * 45) / 100f;
				
				perfGraphCanvas.drawLine(line_x1, line_y1, line_x2, line_y2, p);
				
				if (i + 2 == nbpoints) {
					perfGraphCanvas.drawCircle(line_x2, line_y2, POINT_RADIUS, p);
				}
			}
		}
		else if (nbpoints == 1) {
			float y = 46 - humidityData.get(0) * 45 / 100f;
			perfGraphCanvas.drawCircle(0, y, POINT_RADIUS, p);
		}
		
		
		// and then draw temperature over..
		nbpoints = temperatureData.size();
		// A single pass finds the lowest and highest temperature; both stay null for an empty
		// list, which skips the temperature line.
		Float minTemp = null;
		Float maxTemp = null;
		for (Float temp:temperatureData) {
			if (null == maxTemp) {
				maxTemp = temp;
			}
			else {
				if (temp > maxTemp) {
					maxTemp = temp;
				}
			}

			if (null == minTemp) {
				minTemp = temp;
			}
			else {
				if (temp < minTemp) {
					minTemp = temp;
				}
			}
		}
		Float tempDelta = null;
		if ((null != maxTemp) && (null != minTemp)) {
			// Equal readings have no range: a unit range draws them on the lowest line.
			tempDelta = (maxTemp > minTemp) ? maxTemp - minTemp : 1f;
		}

		p = new Paint();
		p.setColor(TEMPERATURE_SPARK_LINE_COLOR);
		p.setAntiAlias(true);
		p.setStrokeWidth(3);
		// Temperature is scaled to its own range, so the minimum sits at y=50 and the maximum at
		// y=5; with a minimum of 10 and a maximum of 20, a reading of 15 maps to y=27.5.
		if ((null != maxTemp) && (null != minTemp) && (null != tempDelta)) {
			if (nbpoints > 1) {
				for (int i = 0; i + 1 < nbpoints; ++i) {
					float line_x1 = i * (125) / (nbpoints - 1f);	// Chart from zero to x max
					float line_x2 = (i + 1) * (125) / (nbpoints - 1f);	// Chart from zero to x max
					float line_y1 = 50 - ((temperatureData.get(i) - minTemp) / tempDelta) * 45;	// HEIGHT: 50; margin: 5
					float line_y2 = 50 - ((temperatureData.get(i + 1) - minTemp) / tempDelta) * 45;
					
					perfGraphCanvas.drawLine(line_x1, line_y1, line_x2, line_y2, p);
					
					if (i + 2 == nbpoints) {
						perfGraphCanvas.drawCircle(line_x2, line_y2, POINT_RADIUS, p);
					}
				}
			}
			else if (nbpoints == 1) {
				float y = 46 - (temperatureData.get(0) - minTemp) / tempDelta * 45;
				perfGraphCanvas.drawCircle(0, y, POINT_RADIUS, p);
			}
		}
		
		// The bitmap is set even when neither series had points to draw.
		updateViews.setImageViewBitmap(gView, perfGraphBits);
	}
	

}
