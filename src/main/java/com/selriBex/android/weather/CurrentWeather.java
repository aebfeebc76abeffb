/*
 * Holds the last weather JSON received and the time it arrived, and answers typed questions about
 * it. update replaces both only when the text parses, so a failed fetch keeps the older data.
 * isValid gates the scalar getters on freshness and the feed's own flag, while the spark-line
 * getters read whatever data is present. The object is Parcelable so the polling service can send
 * it inside a broadcast: the JSON text is written first, then the timestamp, and the private
 * Parcel constructor reads them back in that order.
 */
package com.selriBex.android.weather;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CurrentWeather implements Parcelable {
    /**
     * Ten minutes in milliseconds (600000); data older than this makes isValid false.
     */
    private final long TIMEOUT = 10*60*1000;

    private JSONObject lastData;
    private Date lastUpdate;

    public static final Parcelable.Creator<CurrentWeather> CREATOR = new Parcelable.Creator<CurrentWeather>() {
        public CurrentWeather createFromParcel(Parcel in) {
            return new CurrentWeather(in);
        }

        public CurrentWeather[] newArray(int size) {
            CurrentWeather[] toReturn = new CurrentWeather[size];
            Arrays.fill(toReturn, null);
            return toReturn;
        }
    };

    public CurrentWeather(){
    }

    private CurrentWeather(Parcel in) {
        // Read order must match writeToParcel. Text that fails to parse leaves lastData null.
        String lastDataJSON = in.readString();
        if(lastDataJSON == null) {
            lastData = null;
        }
        else {
            try {
                lastData = new JSONObject(lastDataJSON);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        long timeStamp = in.readLong();
        lastUpdate = new Date(timeStamp);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        if(lastData == null){
            out.writeString(null);
        }
        else {
            out.writeString(lastData.toString());
        }
        if(lastUpdate == null){
            // A missing timestamp is written as 0 and comes back as a Date at the epoch rather
            // than null. lastUpdate is null only when lastData is, so isValid still returns false.
            out.writeLong(0L);
        }
        else {
            out.writeLong(lastUpdate.getTime());
        }
    }

    public void update(String currentWeatherJSON){
        if(currentWeatherJSON != null)
        {
            try {
                // Both fields change together, and only after parsing succeeds. Null or malformed
                // text leaves the previous data and time untouched, so an old reading keeps
                // counting toward its ten-minute limit.
                lastData = new JSONObject(currentWeatherJSON);
                lastUpdate = new Date();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isValid(){
        boolean toReturn = false;
        // True only if data exists, is at most TIMEOUT old and carries "valid" as true; a missing
        // key is caught and leaves false. For example, data from 11 minutes ago is invalid
        // whatever its flag.
        if (lastData == null || lastUpdate == null) {
            toReturn = false;
        }
        else if(System.currentTimeMillis() - lastUpdate.getTime() > TIMEOUT) {
            toReturn = false;
        }
        else {
            try {
                toReturn = lastData.getBoolean("valid");
            } catch (JSONException e) {
            }
        }
        return toReturn;
    }

    public Date getLastUpdate() {
        return lastUpdate;
    }

    public List<Float> getHumiditySparkLineData(){
        List<Float> toReturn;
        // Like the other spark-line getters this ignores isValid, so stale or flagged data still
        // yields its history; only missing data, or a missing or non-array key, gives an empty
        // list.
        if (lastData == null) {
            toReturn = new ArrayList<Float>();
        }
        else {
            try {
                toReturn = jsonArrayToFloatsList(lastData.getJSONArray("humiditySparkLineData"));
            } catch (JSONException e) {
                toReturn = new ArrayList<Float>();
            }
        }
        return toReturn;
    }

    public String getHumidity ()
    {
        String toReturn = null;
        if(isValid()) {
            try {
                toReturn = lastData.getString("humidity");
            } catch (JSONException e) {
            }
        }
        return toReturn;
    }

    public Double getWindAverageSpeedInKnots() {
        Double toReturn = null;
        if (isValid()) {
            try {
                toReturn = lastData.getDouble("speed");
            }
            catch (JSONException e) {
            }
        }
        return toReturn;
    }

    public List<Float> getWindSparkLineData(){
        List<Float> floatList;
        if (lastData == null) {
            floatList = new ArrayList<Float>();
        }
        else {
            try {
                floatList = jsonArrayToFloatsList(lastData.getJSONArray("windSparkLineData"));
            } catch (JSONException e) {
                floatList = new ArrayList<Float>();
            }
        }
        return floatList;
    }

    public List<Float> getTemperatureSparkLineData(){
        List<Float> toReturn;
        if (lastData == null) {
            toReturn = new ArrayList<Float>();
        }
        else {
            try {
                toReturn = jsonArrayToFloatsList(lastData.getJSONArray("temperatureSparkLineData"));
            } catch (JSONException e) {
                toReturn = new ArrayList<Float>();
            }
        }
        return toReturn;
    }

    public String getWindAverageSpeedTextInKnots(){
        String toReturn = null;
        if (isValid()) {
            try {
                // Reads the same "speed" key as getWindAverageSpeedInKnots but as text; org.json's
                // getString renders a numeric value as its string form.
                toReturn = lastData.getString("speed");
            }
            catch (JSONException e) {
            }
        }
        return toReturn;
    }

    public Integer getWindAngle(){
        Integer toReturn = null;
        if (isValid()) {
            try {
                toReturn = lastData.getInt("angle");
            }
            catch (JSONException e) {
            }
        }
        return toReturn;
    }

    public String getTemperature() {
        String toReturn = null;
        if (isValid()) {
            try {
                toReturn = lastData.getString("temperature");
            }
            catch (JSONException e) {
            }
        }
        return toReturn;
    }

    /**
     * Entries that cannot be read as numbers are skipped, so the list can be shorter than the
     * array: [1, "x", 2.5] becomes [1.0, 2.5].
     */
    static private List<Float> jsonArrayToFloatsList(JSONArray jsonFloatArray) {
        ArrayList<Float> toReturn = new ArrayList<Float>();
        if (jsonFloatArray != null) {
            for (int i = 0; i < jsonFloatArray.length(); i++){
                try {
                    toReturn.add((float) jsonFloatArray.getDouble(i));
                } catch (JSONException e) {
                }
            }
        }
        return toReturn;
    }
}
