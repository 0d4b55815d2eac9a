/*
 * Starts MyForeGroundService with settings written into the default preferences, then checks three
 * things: what it enqueues for the network job, what its foreground notification says and which
 * activity it starts. Enqueued work is seen through KeepingJobScheduler's shared list. Wi-Fi
 * changes are simulated by setting the shadow Wi-Fi info and broadcasting a network-state change,
 * and the main looper is idled so posted callbacks run before assertions.
 */
package ru.cynevio.majordroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/** MyForeGroundService as MainActivity starts it: location reports, Wi-Fi events, tracking off, profiles. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = KeepingJobScheduler.class)
public class MyForeGroundServiceTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The list is static and survives between tests, so it is emptied first.
        work().clear();
        // Every test begins on the network "Home", so the first change reports Home as
        // disconnected.
        NetworkServiceTest.connectWifi(app, "Home");
    }

    private void changeWifi(String ssid) {
        NetworkServiceTest.connectWifi(app, ssid);
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        // Runs the broadcast receiver, delivered through the main looper, before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ServiceController<MyForeGroundService> start(String... settings) {
        // Settings are only added, never cleared, so a second start within one test keeps the
        // earlier keys.
        NetworkServiceTest.settings(PreferenceManager.getDefaultSharedPreferences(app), settings);
        // The controller is returned so a test can send more start commands or destroy the
        // service.
        return Robolectric.buildService(MyForeGroundService.class, new Intent(app, MyForeGroundService.class)).create().startCommand(0, 1);
    }

    private static List<Intent> work() {
        return KeepingJobScheduler.WORK;
    }

    private static String text(MyForeGroundService service) {
        return shadowOf(service).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void locationFixReachesTheServer() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // A sticky battery state, charging at level 80, which shows up in the report as
        // charging=1&battlevel=80.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING).putExtra(BatteryManager.EXTRA_LEVEL, 80));
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(55.75);
        fix.setLongitude(37.62);
        // The last known GPS fix is the location the service reports; 55.75 and 37.62 reappear in
        // the report and in the notification.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        try (TestServer server = new TestServer()) {
            MyForeGroundService service = start("gps_switch", "on", "path_tracker", "/gps.php",
                    "localUrl", server.address(), "access_mode", "local").get();
            shadowOf(Looper.getMainLooper()).idle();

            Intent report = work().get(0);
            assertEquals("/gpsData", report.getAction());
            String gpsData = report.getStringExtra("gpsData");
            assertTrue(gpsData, gpsData.startsWith("latitude=55.75&longitude=37.62&"));
            assertTrue(gpsData, gpsData.contains("&charging=1&battlevel=80&"));
            assertTrue(text(service), text(service).matches("GPS \\(\\d\\d:\\d\\d\\): 55\\.75;37\\.62"));

            // The recorded intent is handed straight to NetworkServiceJob so the request reaches
            // the server within the test.
            Robolectric.buildService(NetworkServiceJob.class).create().get().onHandleWork(report);
            // The request path is path_tracker, then "?", then the gpsData string unchanged.
            assertEquals("/gps.php?" + gpsData + " null", server.requests.get(0));
        }
    }

    @Test
    public void missingPermissionBlocksTracking() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Missing coarse location alone is enough: the notification says blocked and nothing is
        // enqueued.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        assertEquals("GPS tracking blocked.", text(start("gps_switch", "on").get()));
        assertTrue(work().isEmpty());
    }

    @Test
    public void wifiChangesAreReportedAndHomeBringsTheAppBack() {
        start("gps_switch", "on", "wifihomenet", "Home", "gps_resume_wifi", "on");
        changeWifi("Office");
        // One change gives two events, first the disconnect from the old network and then the
        // connect to the new one.
        assertEquals(Arrays.asList("/api/events/Android/wifi/Home?disconnected=1", "/api/events/Android/wifi/Office?connected=1"),
                work().stream().map(intent -> intent.getStringExtra("request")).collect(Collectors.toList()));
        assertEquals("/mainData", work().get(0).getAction());

        // With no SSID, only the disconnect from Office is reported and no connect event follows.
        changeWifi(null);
        assertEquals(3, work().size());
        assertEquals("/api/events/Android/wifi/Office?disconnected=1", work().get(2).getStringExtra("request"));

        changeWifi("Home");
        // Returning home with gps_resume_wifi on brings MainActivity to the front within three
        // seconds of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent front = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), front.getComponent().getClassName());
        assertTrue((front.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
    }

    @Test
    public void resumeWifiTurnedOffStaysOff() {
        ServiceController<MyForeGroundService> controller = start("gps_switch", "on", "wifihomenet", "Home", "gps_resume_wifi", "on");
        // A second start writes gps_resume_wifi off, and start id 2 sends the first service a new
        // command after that change; coming home then starts no activity.
        start("gps_resume_wifi", "off");
        controller.startCommand(0, 2);
        changeWifi("Office");
        changeWifi("Home");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void trackingOffStopsTheServiceOnce() {
        // With no gps_switch set, tracking is off and the service stops itself at start.
        ServiceController<MyForeGroundService> controller = start();
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        controller.destroy();
    }

    @Test
    public void profileGivesTrackingAndPaths() {
        // profileNum 1 with the array ["p1"] makes the service read its settings from the
        // preference file "p1" instead of the defaults.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putInt("profileNum", 1).putString("profilesArray", "[\"p1\"]").commit();
        NetworkServiceTest.settings(app.getSharedPreferences("p1", Context.MODE_PRIVATE), "gps_switch", "on", "path_events", "/p1/");
        // No permissions are granted in this test, hence blocked.
        assertEquals("GPS tracking blocked.", text(start().get()));
        changeWifi("Office");
        // path_events from the profile replaces the "/api/events/" prefix seen in the other tests.
        assertEquals("/p1/Android/wifi/Home?disconnected=1", work().get(0).getStringExtra("request"));
    }
}
