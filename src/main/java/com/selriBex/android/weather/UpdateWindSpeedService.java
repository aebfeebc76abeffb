/*
 * Background service that polls a weather feed and broadcasts the result to the widgets. onCreate
 * starts a dedicated HandlerThread, and onStartCommand schedules the sendUpdatesToUI runnable on
 * it. That runnable fetches JSON over HTTP when a network is connected, folds it into the one
 * CurrentWeather the service owns, broadcasts that object under BROADCAST_ACTION and reposts
 * itself every 45 seconds. getHttpResponse runs each request on a separate executor thread and
 * waits at most 10 seconds for it. onDestroy removes the pending run and stops the thread.
 */
package com.selriBex.android.weather;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

public class UpdateWindSpeedService extends Service {
    /**
     * The weatherFeedUrl system property can override the address. It must already contain a query
     * string, because getHttpResponse appends "&clientId=" to it.
     */
    private static final String CURRENT_WEATHER_URL = System.getProperty("weatherFeedUrl", "https://weatherfeed.example/weatherData?app=android");
    public static final String CURRENT_WEATHER_KEY = "currentWeather";

    public final static String BROADCAST_ACTION = "com.selriBex.android.weather.UpdateService.NOTIFY_UPDATE";

    private final static long TIMEOUT = 45*1000; // 45sec
    private final static long HTTP_REQUEST_TIMEOUT = 10*1000; // 10sec

    private final String TAG = "WindMeterUpdateService";

    /**
     * Bound to a thread of its own, started in onCreate, so the polling loop and its wait for the
     * feed stay off the main thread.
     */
    private final HandlerThread pollingThread = new HandlerThread(TAG);
    private Handler handler;

    private Intent intent;
    private CurrentWeather currentWeather = new CurrentWeather();

    /**
     * A new random id for each service instance, so it changes whenever the service is recreated.
     */
    private final String clientId = UUID.randomUUID().toString();

    public UpdateWindSpeedService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        intent = new Intent(BROADCAST_ACTION);
        pollingThread.start();
        handler = new Handler(pollingThread.getLooper());
    }

    @Override
    public int onStartCommand(Intent dummy, int flag, int startId) {
        int toReturn = super.onStartCommand(dummy, flag, startId);
        // Removing before posting keeps a single loop even when the service is started repeatedly;
        // each start just moves the next run to 100 ms from now.
        handler.removeCallbacks(sendUpdatesToUI);
        handler.postDelayed(sendUpdatesToUI, 100L); // 100ms
        return toReturn;
    }

    @Override
    public IBinder onBind(Intent unused) {
        return null;
    }

    @Override public void onDestroy() {
        Log.d(TAG, "onDestroy");
        handler.removeCallbacks(sendUpdatesToUI);
        pollingThread.quit();
        super.onDestroy();
    }

    private Runnable sendUpdatesToUI = new Runnable() {
        @Override
        public void run() {
            try {
                ConnectivityManager connMgr = (ConnectivityManager) getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
                if (networkInfo != null && networkInfo.isConnected()) {
                    String jsonCurrentWeather = getHttpResponse(CURRENT_WEATHER_URL);
                    currentWeather.update(jsonCurrentWeather);
                }
                // Broadcasts even when offline or after a failed fetch, carrying the last data,
                // which isValid rejects once it is over ten minutes old. The same Intent is reused
                // and its extra overwritten each time.
                intent.putExtra(CURRENT_WEATHER_KEY, currentWeather);
                sendBroadcast(intent);
                Log.d(TAG, "Broadcast sent");
            }
            catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
            // Reposting sits outside the try, so an exception in one run does not end polling.
            handler.postDelayed(this, TIMEOUT);
        }
    };

    private String getHttpResponse(String requestString){
        String toReturn = null;
        try {
            final URL url = new URL(requestString + "&clientId=" + clientId);
            Log.d("WindMeterWidget", "URL = " + url);
            FutureTask<String> task = new FutureTask<String>(new Callable<String>()
            {
                @Override
                public String call() {
                    String result = null;
                    try {
                        HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
                        BufferedReader in = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
                        StringBuilder sb = new StringBuilder();
                        try {
                            String inputLine;
                            while ((inputLine = in.readLine()) != null) {
                                // Each line is prefixed with a newline, so the body starts with
                                // one; JSONObject parsing skips that leading whitespace.
                                sb.append("\n").append(inputLine);
                            }
                        } finally {
                            in.close();
                        }
                        urlConn.disconnect();
                        result = sb.toString();
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                    return result;
                }
            });
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(task);
            // Its thread ends once the task is done.
            executor.shutdown();

            try {
                // On timeout the task is not cancelled; the wait just ends, null is returned and
                // any later result is dropped.
                toReturn = task.get(HTTP_REQUEST_TIMEOUT, TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
        catch (MalformedURLException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return toReturn;
    }
}
