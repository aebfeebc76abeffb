/*
 * Unit tests of CurrentWeather on its own: parsing through update, the rule that makes a snapshot
 * valid, the ten-minute age limit, the Parcel round trip and spark-line parsing. updated() builds
 * a snapshot from JSON. parcelled() writes by hand the parcel layout these tests rely on, the JSON
 * string followed by the fetch time in milliseconds, so a snapshot can be made to look old.
 */
package com.selriBex.android.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CurrentWeatherTest {
    /**
     * The wind spark line mixes a number, a string, a decimal and a null, so the parsing test can
     * check what is kept.
     */
    private static final String READING = "{\"valid\":true,\"speed\":\"7.5\",\"angle\":270,\"temperature\":\"18\","
            + "\"humidity\":\"55\",\"windSparkLineData\":[5,\"gust\",6.5,null]}";

    private static CurrentWeather updated(String json) {
        CurrentWeather weather = new CurrentWeather();
        weather.update(json);
        return weather;
    }

    /** A snapshot as the service's broadcast carries it, fetched minutesAgo minutes ago. */
    private static CurrentWeather parcelled(String json, long minutesAgo) {
        // The string must come before the long, in the order CREATOR reads them;
        // setDataPosition(0) rewinds the parcel, since reading would otherwise start past the
        // written data.
        Parcel parcel = Parcel.obtain();
        parcel.writeString(json);
        // For example, minutesAgo 11 puts the fetch time 660000 ms before now.
        parcel.writeLong(System.currentTimeMillis() - minutesAgo * 60 * 1000);
        parcel.setDataPosition(0);
        return CurrentWeather.CREATOR.createFromParcel(parcel);
    }

    @Test
    public void onlyAValidTrueFlagMakesTheSnapshotValid() {
        assertFalse(new CurrentWeather().isValid());
        assertFalse(updated("{\"speed\":\"7.5\"}").isValid());
        assertFalse(updated("{\"valid\":\"yes\",\"speed\":\"7.5\"}").isValid());
        CurrentWeather invalid = updated("{\"valid\":false,\"speed\":\"7.5\"}");
        assertFalse(invalid.isValid());
        assertNull(invalid.getWindAverageSpeedTextInKnots());

        CurrentWeather valid = updated(READING);
        assertTrue(valid.isValid());
        assertEquals("7.5", valid.getWindAverageSpeedTextInKnots());
        assertEquals(7.5, valid.getWindAverageSpeedInKnots(), 0);
        assertEquals(Integer.valueOf(270), valid.getWindAngle());
        assertEquals("18", valid.getTemperature());
        assertEquals("55", valid.getHumidity());
    }

    @Test
    public void snapshotOverTenMinutesOldIsInvalidButKeepsItsSparkLines() {
        assertTrue(parcelled(READING, 9).isValid());
        CurrentWeather old = parcelled(READING, 11);
        assertFalse(old.isValid());
        assertNull(old.getWindAverageSpeedInKnots());
        assertNull(old.getWindAngle());
        assertEquals(2, old.getWindSparkLineData().size());
    }

    @Test
    public void parcelRoundTripKeepsDataAndFetchTime() {
        CurrentWeather sent = updated(READING);
        Parcel parcel = Parcel.obtain();
        sent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        CurrentWeather received = CurrentWeather.CREATOR.createFromParcel(parcel);
        assertEquals(sent.getLastUpdate(), received.getLastUpdate());
        assertEquals("7.5", received.getWindAverageSpeedTextInKnots());
        assertEquals("55", received.getHumidity());
    }

    @Test
    public void sparkLinesSkipNonNumbersAndMissingOnesAreEmpty() {
        CurrentWeather weather = updated(READING);
        assertEquals(Arrays.asList(5f, 6.5f), weather.getWindSparkLineData());
        assertTrue(weather.getTemperatureSparkLineData().isEmpty());
        assertTrue(weather.getHumiditySparkLineData().isEmpty());
        assertTrue(new CurrentWeather().getWindSparkLineData().isEmpty());
    }
}
