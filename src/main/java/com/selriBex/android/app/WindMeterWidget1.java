/*
 * Builds the small widget from the shared current weather reading, inherited with drawWindArrow
 * and getWebsiteUri from WindMeterWidgetBase: a connected or disconnected logo, the average wind
 * speed in knots with a singular or plural unit, a wind arrow, and a tap that opens the website.
 */
package com.selriBex.android.app;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;

import com.selriBex.android.weather.CurrentWeather;

public class WindMeterWidget1 extends WindMeterWidgetBase {
	@Override
	protected RemoteViews updateWeather(Context context) {
		RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.widget1);
		CurrentWeather currentWeather = getCurrentWeather();
		// A missing or invalid reading only swaps in the disconnected logo, so the speed, unit and
		// arrow keep whatever the widget1 layout defines.
		if ((null == currentWeather) || (false == currentWeather.isValid())) {
			Log.e(getTAG(), "updateWeather : currentWeather == null");
			updateViews.setImageViewResource(
					R.id.windcamLogo1,
					R.drawable.windcam_logo_disconnected
					);
		}
		else {
			updateViews.setImageViewResource(
					R.id.windcamLogo1,
					R.drawable.windcam_logo
					);
			
			String speedCurrent = currentWeather.getWindAverageSpeedTextInKnots();
			Integer windAngle = currentWeather.getWindAngle();
			Log.d(getTAG(), "upateWeather : " + speedCurrent + " knots / " + windAngle + " deg.");
			updateViews.setTextViewText(R.id.speed1, null == speedCurrent?"?":speedCurrent);
			
			Double windSpeed = currentWeather.getWindAverageSpeedInKnots();
			// A speed of 1 or less, such as 0.8, reads "knot"; 1.5 or a null speed reads "knots".
			String knotsUnitText = (null != windSpeed && windSpeed <= 1)?"knot":"knots";
			updateViews.setTextViewText(
					R.id.speedUnit1,
					knotsUnitText
					);

			drawWindArrow(updateViews, R.id.windArrow1, windAngle);
		}
		// add click behavior
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, new Intent(Intent.ACTION_VIEW, getWebsiteUri()), 0);
			// The tap handler is attached after both branches, so the widget opens the website
			// even when disconnected.
			updateViews.setOnClickPendingIntent(R.id.widgetLayout1, pendingIntent);
			
		return updateViews;
	}
	
}
