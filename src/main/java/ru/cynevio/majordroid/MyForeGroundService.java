/*
 * Runs as a foreground service that reports the device's location and Wi-Fi changes to a server by
 * queueing requests on NetworkServiceJob. onStartCommand posts the foreground notification and
 * loads settings from the active profile's preferences. It then starts tracking, or stops the
 * service when gps_switch is off. Tracking registers this service as LocationListener, and each
 * fix runs fetchLocation again, which sends the location field along with the battery level and
 * charging state. Receivers registered in onCreate and released in onDestroy follow the Wi-Fi
 * SSID, posting connected and disconnected events, and keep the charging flag current.
 */
package ru.cynevio.majordroid;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class MyForeGroundService extends Service implements LocationListener {

    /**
     * The log tag is MainActivity's simple name, so this service's log lines share that tag with
     * the activity.
     */
    private static final String TAG = MainActivity.class.getSimpleName();
    private Context context;
    /**
     * Last location read from getLastKnownLocation; sendLocationUpdate reports this field, not the
     * location passed to onLocationChanged.
     */
    Location location; // location
    double latitude; // latitude
    double longitude; // longitude

    // flag for GPS status
    boolean gpsEnabled = false;

    // flag for network status
    boolean networkEnabled = false;

    // flag for location availability
    boolean locationAvailable = false;

    protected LocationManager locationManager;

    /**
     * Minutes between location updates, taken from the gps_period setting; fetchLocation converts
     * it to milliseconds.
     */
    private int gpsPeriod = 5;

    /**
     * 1 while the battery is charging or full, else 0; set by batteryReceiver and sent as the
     * charging parameter of each GPS request.
     */
    private int charging = 0;
    /**
     * Sent with every queued request; only profile 0 takes it from the start intent, and other
     * profiles send an empty token.
     */
    private String pushToken = "";
    /**
     * SSID seen at the last check, or "" when not on Wi-Fi; hasWifiChanged moves it into
     * previousWifi when a new SSID appears.
     */
    private String currentWifi = "";
    private String previousWifi = "";
    /**
     * SSID from the wifihomenet setting; joining it can bring MainActivity to the front when
     * resumeWifi is on.
     */
    private String homeWifi = "";
    private String terminal = "";
    private String eventsPath = "";
    private boolean resumeWifi = false;

    /**
     * 0 means the default preferences, and N selects the N-th name in profilesArray; set as a side
     * effect of getProfilePreferences.
     */
    int profileNum = 0;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel channel = new NotificationChannel("majordroidServiceChannel", "MajorDroid Background Service", NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(channel);

            Notification notification = new Notification.Builder(this, "majordroidServiceChannel")
                    .setContentTitle("")
                    .setContentText("")
                    .setAutoCancel(true)
                    .build();
            // Android 8 and later need a channel before a foreground notification;
            // showNotification reuses id 101, so it replaces this blank placeholder.
            startForeground(101, notification);
        }else {

            Notification notification = new NotificationCompat.Builder(this, "majordroidServiceChannel")
                    .setContentTitle("")
                    .setContentText("")
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setAutoCancel(true)
                    .build();

            // 101 - our number identifying service
            startForeground(101, notification);
        }

        SharedPreferences settings = getProfilePreferences();
        // The period is stored as a string; a value that is not an integer makes parseInt throw
        // here.
        gpsPeriod = Integer.parseInt(settings.getString("gps_period", "5"));
        if (profileNum == 0) {
            // getStringExtra gives null when the start intent carries no pushToken extra.
            pushToken = intent.getStringExtra("pushToken");
        } else {
            pushToken = "";
        }
        eventsPath = settings.getString("path_events", "/api/events/");
        terminal = settings.getString("terminal", "Android");
        homeWifi = settings.getString("wifihomenet", "");
        // Only the exact string "on" enables resuming on home Wi-Fi; any other value counts as
        // off.
        resumeWifi = settings.getString("gps_resume_wifi", "off").equals("on");

        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_MUTABLE);

        NotificationManagerCompat.from(this);


        // Replaces the blank startup notification with one that has the app icon, a title and a
        // tap action.
        showNotification("", "MajorDroid", "Background service");

        // With tracking off, shutdown stops the service and the system then runs onDestroy.
        if (settings.getString("gps_switch", "off").equals("on")) {
            startGpsTracking();
        }else {
            shutdown();
        }
        // Not sticky: if the process is killed, the system does not recreate the service until
        // something starts it again.
        return Service.START_NOT_STICKY;

    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The application context is kept for location and activity calls made later from
        // callbacks.
        context = getApplicationContext();
        // Seeds the current SSID, so the first network broadcast counts as a change only if the
        // SSID differs from this one.
        currentWifi = getWifiSsid();
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        registerReceiver(wifiReceiver, filter);
        // The battery broadcast is sticky, so registering delivers the current state at once and
        // charging is set before any fix is sent.
        registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

    }

    @Override
    public void onDestroy() {

        if (wifiReceiver != null) {
            unregisterReceiver(wifiReceiver);
        }
        unregisterReceiver(batteryReceiver);
        // Stops location callbacks that would otherwise keep arriving at this listener after the
        // service is gone.
        stopLocationUpdates();
        super.onDestroy();
        stopSelf();  // ! shutdown service !


    }

    /**
     * Re-checks the providers, registers this listener with GPS or else the network provider,
     * copies that provider's last known fix into location, latitude and longitude, then sends the
     * update. It runs at tracking start and on every location change, so the registration is
     * renewed each time.
     */
    private Location fetchLocation() {
        Log.d(TAG, "Getting GPS location...");
        try {
            locationManager = (LocationManager) context
                    .getSystemService(LOCATION_SERVICE);

            // getting GPS status
            gpsEnabled = locationManager
                    .isProviderEnabled(LocationManager.GPS_PROVIDER);

            // getting network status
            networkEnabled = locationManager
                    .isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            // With no provider enabled, nothing is registered or sent and location keeps its
            // earlier value.
            if (!gpsEnabled && !networkEnabled) {
                // no location provider is enabled
                locationAvailable = false;
            } else {
                locationAvailable = true;
                // GPS provider first, network provider as fallback
                if (gpsEnabled) {
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                        // The interval is minutes times 60000 ms: gps_period 5 gives 300000 ms,
                        // five minutes, with a minimum movement of 10 m.
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,60 * gpsPeriod * 1000, 10, this);

                        if (locationManager != null) {
                            location = locationManager
                                    .getLastKnownLocation(LocationManager.GPS_PROVIDER);
                            if (location != null) {
                                latitude = location.getLatitude();
                                longitude = location.getLongitude();
                                Log.d(TAG, "GPS GPS location received.");
                            }
                        }
                    }
                } else if (networkEnabled) {
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,60 * gpsPeriod * 1000, 10, this);

                        if (locationManager != null) {
                            location = locationManager
                                    .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                            if (location != null) {
                                latitude = location.getLatitude();
                                longitude = location.getLongitude();
                                Log.d(TAG, "GPS Network location received.");
                            }
                        }
                    }

                }

                // Runs whenever at least one provider is enabled, whether or not a new fix was
                // read above; it reports the location field as it stands.
                sendLocationUpdate();
            }

        } catch (Exception e) {
            // Any exception here, including one thrown from sendLocationUpdate, is only printed,
            // and the caller still gets the location field.
            e.printStackTrace();
        }

        return location;
    }

    /**
     * Example: profileNum 2 with profilesArray ["a","b"] opens the preferences file named "b";
     * profileNum 3 with two entries falls back to the defaults and resets profileNum to 0.
     */
    private SharedPreferences getProfilePreferences() {

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        profileNum = settings.getInt("profileNum", 0);

        if (profileNum != 0) {
            Gson gson = new Gson();
            // The profile list is stored as a JSON array of preference file names.
            ArrayList<String> profilesArray = gson.fromJson(settings.getString("profilesArray", ""), ArrayList.class);
            if (profileNum > profilesArray.size()) {
                profileNum = 0;
            } else {
                settings = getSharedPreferences(profilesArray.get(profileNum - 1), MODE_PRIVATE);
            }
        }

        return settings;
    }

    /**
     * Never returns null. It gives the SSID with quotes stripped, or "" when Wi-Fi is not connected
     * or neither source yields one. Exceptions from either source are ignored and the next source
     * is tried.
     */
    public String getWifiSsid() {
        String ssid = "";
        try {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        ssid = wifiManager.getConnectionInfo().getSSID();

        if (ssid != null) {
            ssid = ssid.replace("\"", "");
            // Without a network the platform gives the placeholder "<unknown ssid>".
            return ssid.equals(WifiManager.UNKNOWN_SSID) ? "" : ssid;
        }
        } catch (Exception e) {
        }

        try {
            ConnectivityManager connManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connManager.getActiveNetworkInfo();

            if (networkInfo != null && networkInfo.isConnected()) {
                ssid = networkInfo.getExtraInfo();
                if (ssid != null) {
                    ssid = ssid.replace("\"", "");
                    return ssid;
                }
            }
        } catch (Exception e) {

        }
        return "";
    }


    /**
     * If the SSID changed, queues a disconnected event for the old SSID and a connected event for
     * the new one, skipping a side that is "". Example: eventsPath "/api/events/", terminal
     * "Android" and SSID "Home Net" give "/api/events/Android/wifi/Home+Net?connected=1", because
     * URLEncoder turns spaces into +.
     */
    private final BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                    if (hasWifiChanged()) {
                        if (!previousWifi.equals("")) {
                            Intent intentSend = new Intent(MyForeGroundService.this, NetworkServiceJob.class);
                            intentSend.setAction("/mainData");
                            try {
                                intentSend.putExtra("request", eventsPath + URLEncoder.encode(terminal, "UTF-8") + "/wifi/" + URLEncoder.encode(previousWifi, "UTF-8") + "?disconnected=1");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                            intentSend.putExtra("pushToken", pushToken);
                            // Every request from this service uses job id 10001, since
                            // JobIntentService expects one id per work class.
                            JobIntentService.enqueueWork(MyForeGroundService.this, NetworkServiceJob.class, 10001, intentSend);
                        }
                        if (!currentWifi.equals("")) {
                            Intent intentSend = new Intent(MyForeGroundService.this, NetworkServiceJob.class);
                            intentSend.setAction("/mainData");
                            try {
                                intentSend.putExtra("request", eventsPath + URLEncoder.encode(terminal, "UTF-8") + "/wifi/" + URLEncoder.encode(currentWifi, "UTF-8") + "?connected=1");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                            intentSend.putExtra("pushToken", pushToken);
                            JobIntentService.enqueueWork(MyForeGroundService.this, NetworkServiceJob.class, 10001, intentSend);

                            if (!homeWifi.equals("") && resumeWifi) {
                                // homeWifi may be stored with or without surrounding quotes, while
                                // currentWifi has its quotes stripped, so both forms are compared.
                                if (currentWifi.equals(homeWifi) || homeWifi.equals("\"" + currentWifi + "\"")) {
                                    // bring the app to front after connecting to the home network
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {

                                            // Runs 3000 ms after the connection; NEW_TASK is
                                            // needed to start an activity from a non-activity
                                            // context, and REORDER_TO_FRONT reuses an existing
                                            // instance.
                                            Intent mIntent = new Intent(context.getApplicationContext(), MainActivity.class);
                                            mIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
                                            context.getApplicationContext().startActivity(mIntent);
                                        }
                                    }, 3000);

                                }
                            }
                        }
                    }
            }
        }
    };

    /**
     * Compares a fresh SSID with currentWifi and, on a difference, shifts currentWifi into
     * previousWifi. Joining or leaving Wi-Fi, where one side is "", also counts. Because it
     * changes state, each broadcast calls it once.
     */
    boolean hasWifiChanged() {
        String currentWifiNew = getWifiSsid();
        if (currentWifiNew.equals(currentWifi)) {
            return false;
        } else {
            previousWifi = currentWifi;
            currentWifi = currentWifiNew;
            return true;
        }
    }

    @Override
    public void onLocationChanged(Location location) {

        Log.d(TAG, "GPS service location changed");

        // The passed location is not used; fetchLocation reads the provider's last known location
        // instead and renews the update request.
        fetchLocation();

    }

    /**
     * Example notification text: "GPS (14:05): 1.5;2.5". MyNotificationListener skips any text
     * with the "GPS (" prefix, so these updates are not read aloud.
     */
    public void sendLocationUpdate() {
        Log.d(TAG, "GPS sending location update...");


        Calendar now = Calendar.getInstance();

        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");

        showNotification("", "MajorDroid",  "GPS (" + dateFormat.format(now.getTime()) + "): " + location.getLatitude() + ";" + location.getLongitude());

        String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        // Passing a null receiver returns the last sticky battery intent without registering
        // anything; the raw level is sent, or -1 if the extra is absent.
        Intent batteryStatus = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        String batteryPct = Integer.toString(batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1));

        Intent intent = new Intent(MyForeGroundService.this, NetworkServiceJob.class);
        intent.setAction("/gpsData");
        // tm is the fix time from location.getTime(), in milliseconds since the epoch.
        intent.putExtra("gpsData", "latitude=" + location.getLatitude() + "&longitude=" + location.getLongitude() + "&altitude=" + location.getAltitude() + "&speed=" + location.getSpeed() + "&accuracy=" + location.getAccuracy() + "&provider=" + location.getProvider() + "&charging=" + charging + "&battlevel=" + batteryPct + "&tm=" + location.getTime() + "&deviceid=" + deviceId);
        intent.putExtra("pushToken", pushToken);


        JobIntentService.enqueueWork(MyForeGroundService.this, NetworkServiceJob.class, 10001, intent);

    }

    /**
     * Posts or replaces the foreground notification with id 101; tapping it opens MainActivity
     * through the launcher action, and CLEAR_TOP with SINGLE_TOP reuses a running instance.
     */
    public void showNotification(String title, String subtitle, String message) {

        Log.d(TAG, "GPS Notification update: "+message);

        Intent notificationIntent = new Intent(this, MainActivity.class);

        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        PendingIntent pendingIntent = PendingIntent.getActivity(MyForeGroundService.this, 0, notificationIntent, PendingIntent.FLAG_MUTABLE);

         //Build notification

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID = "majordroidServiceChannel";
            // Uses the same channel id as onStartCommand, so every notification from this service
            // is in one channel.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,"MajorDroid Background Service", NotificationManager.IMPORTANCE_NONE);

            channel.setLightColor(Color.BLUE);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            manager.createNotificationChannel(channel);
        }

        NotificationCompat.Builder notification = new NotificationCompat.Builder(MyForeGroundService.this, "majordroidServiceChannel");
        notification.setContentIntent(pendingIntent)
                .setOngoing(true)
                .setSmallIcon(R.drawable.logo_small)
                .setSubText(title)
                .setContentTitle(subtitle)
                .setContentText(message)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setWhen(System.currentTimeMillis());

        // Calling startForeground again with id 101 updates the existing notification rather than
        // adding a second one.
        startForeground(101, notification.build());
    }

    /**
     * Tracking starts only when both location permissions are granted.
     */
    public void startGpsTracking() {
        boolean hasFineLocation = false;
        boolean hasCoarseLocation = false;

        // Both location permissions are required
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "GPS (ACCESS_FINE_LOCATION is missing");

        } else {
            hasFineLocation = true;

        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "GPS (ACCESS_COARSE_LOCATION is missing");
        } else {
            hasCoarseLocation = true;
        }

        // If either permission is missing, tracking does not start, but the service keeps running
        // and shows a "blocked" notification.
        if (!hasFineLocation || !hasCoarseLocation) {
            Log.d(TAG, "GPS tracking cannot be started.");
            showNotification("","MajorDroid", "GPS tracking blocked.");
        } else {
            showNotification("","MajorDroid", "Starting GPS tracking...");
            fetchLocation();
        }
    }

    public void stopLocationUpdates() {

        if(locationManager != null) {
            // removeUpdates drops every request registered with this listener, whether GPS or
            // network.
            locationManager.removeUpdates(this);
        }

    }


    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            // FULL counts as charging, so a device left on the charger at full battery still
            // reports 1.
            boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                    status == BatteryManager.BATTERY_STATUS_FULL;
            if (isCharging) {
                charging = 1;
            } else {
                charging = 0;
            }

        }
    };

    /**
     * Stops the service. The system then runs onDestroy once, which unregisters the receivers and
     * removes location updates.
     */
    public void shutdown() {
        stopSelf();
    }

}
