/*
 * Runs NetworkServiceJob and NetworkService on hand-built intents against a local TestServer and
 * checks each recorded request line, which holds the path with query and the Authorization header.
 * Settings go into the default preferences, or into a profile file, before each call, and the
 * results change with them between calls. The watch test shadows Wearable with mocks so the
 * replies can be verified.
 */
package ru.cynevio.majordroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.MessageClient;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The requests of NetworkServiceJob and NetworkService, and the answers relayed to the watch. */
@RunWith(RobolectricTestRunner.class)
public class NetworkServiceTest {

    private TestServer server;
    private Context app;

    @Before
    public void startServer() throws Exception {
        // A fresh server per test; its request list grows across calls within the test, so later
        // checks index into it.
        server = new TestServer();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        server.close();
    }

    /**
     * Takes key and value pairs and stores each value as a string; an odd count ends in
     * ArrayIndexOutOfBoundsException. commit writes synchronously, so the next call sees the
     * values.
     */
    static void settings(SharedPreferences preferences, String... pairs) {
        SharedPreferences.Editor editor = preferences.edit();
        for (int i = 0; i < pairs.length; i += 2) {
            editor.putString(pairs[i], pairs[i + 1]);
        }
        editor.commit();
    }

    private void settings(String... pairs) {
        settings(PreferenceManager.getDefaultSharedPreferences(app), pairs);
    }

    private static Intent intent(String action, String... extras) {
        Intent intent = new Intent(action);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return intent;
    }

    private List<String> job(Intent intent) {
        Robolectric.buildService(NetworkServiceJob.class).create().get().onHandleWork(intent);
        return server.requests;
    }

    private List<String> service(Intent intent) {
        Robolectric.buildService(NetworkService.class).create().get().onHandleIntent(intent);
        return server.requests;
    }

    /**
     * Builds the header the same way NetworkUtil does, so the expected and sent values match
     * exactly.
     */
    private static String basic(String credentials) {
        return "Basic " + Base64.encodeToString(credentials.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    static void connectWifi(Context app, String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        // null leaves the shadow's default SSID, which the tracking tests treat as no network.
        if (ssid != null) {
            shadowOf(info).setSSID(ssid);
        }
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    @Test
    public void accessModesPickTheServerAndAuth() {
        // localUrl has no scheme, as a user may type it; globalUrl carries a scheme and a /global
        // path that prefixes every global request.
        settings("localUrl", server.address(), "globalUrl", "http://" + server.address() + "/global",
                "login", "u", "passw", "p", "access_mode", "local", "path_tracker", "/gps.php");
        // In local mode the request extra is appended to localUrl and sent with no Authorization,
        // recorded as "null".
        assertEquals(Arrays.asList("/events?x=1 null"), job(intent("/mainData", "request", "/events?x=1")));

        settings("access_mode", "global");
        job(intent("/gpsData", "gpsData", "latitude=1.5&longitude=2.5"));
        // Global mode adds Basic auth from login u and passw p.
        assertEquals("/global/gps.php?latitude=1.5&longitude=2.5 " + basic("u:p"), server.requests.get(1));

        // Auto picks local only on the home network, given here in quotes: Office goes global with
        // auth, Home goes local without.
        settings("access_mode", "auto", "wifihomenet", "\"Home\"");
        connectWifi(app, "Office");
        job(intent("/objects/?op=m"));
        assertEquals("/global/objects/?op=m " + basic("u:p"), server.requests.get(2));
        connectWifi(app, "Home");
        job(intent("/objects/?op=m"));
        assertEquals("/objects/?op=m null", server.requests.get(3));

        settings("access_mode", "");
        // An empty mode sends nothing, so the count stays at 4.
        assertEquals(4, job(intent("/objects/?op=m")).size());
    }

    @Test
    public void connectDataGoesToTheConnectHost() {
        settings("localUrl", server.address(), "access_mode", "local");
        // connectData goes to a fixed remote host, visible only in the log, and never to the
        // configured server.
        job(intent("/connectData", "request", "/status"));
        assertTrue(ShadowLog.getLogsForTag("NetworkServiceJob").stream()
                .anyMatch(log -> log.msg.equals("Main Data Request: https://connect.homeserver.example/status")));
        assertTrue(server.requests.isEmpty());
    }

    @Test
    public void pushTokenIsThePasswordOnlyInTheDefaultProfile() {
        settings("globalUrl", server.address(), "login", "u", "access_mode", "global");
        service(intent("/mainData", "request", "/a", "pushToken", "a"));
        // No passw is set, so in the default profile the password sent comes from the push token;
        // the expected string is fixed for the token "a".
        assertEquals("/a " + basic("u:0cc175b9c0f1b6a831c399e269772661"), server.requests.get(0));

        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putInt("profileNum", 1).putString("profilesArray", "[\"p1\"]").commit();
        settings(app.getSharedPreferences("p1", Context.MODE_PRIVATE),
                "globalUrl", server.address() + "/p1", "login", "v", "access_mode", "global");
        service(intent("/mainData", "request", "/b", "pushToken", "a"));
        // Profile p1 uses its own url and login and ignores the token, which leaves the password
        // empty.
        assertEquals("/p1/b " + basic("v:"), server.requests.get(1));
    }

    private static void received(String path, String payload) {
        // Waits up to ten seconds, since the reply to the watch may be sent from another thread.
        verify(ShadowWearable.messages, timeout(10_000)).sendMessage("watch", path, payload.getBytes());
    }

    @Test
    @Config(shadows = ShadowWearable.class)
    public void watchRequestsAreAnsweredToTheWatch() {
        Node watch = mock(Node.class);
        when(watch.getId()).thenReturn("watch");
        ShadowWearable.nodes = mock(NodeClient.class);
        when(ShadowWearable.nodes.getConnectedNodes()).thenReturn(Tasks.forResult(Collections.singletonList(watch)));
        // One connected node with id "watch" and a mock message client, which the code reaches
        // through ShadowWearable.
        ShadowWearable.messages = mock(MessageClient.class);
        settings("localUrl", server.address(), "access_mode", "local");

        job(intent("/sendCommand", "command", "lights on"));
        // The command is URL-encoded into qry, so the space becomes "+", and the server's answer
        // goes back on /commandResult.
        received("/commandResult", "answer /command.php?qry=lights+on");

        service(new Intent("/sendClick").putExtra("id", (byte) 3));
        // A byte extra id of 3 becomes clicked=3.
        received("/commandResult", "answer /ajax/watchesmenu.html?clicked=3");

        service(intent("/getJSON"));
        received("/jsonResult", "answer /ajax/watchesmenu.html");

        server.close();
        job(intent("/getJSON"));
        // With the server closed, the request fails and the watch gets an empty payload.
        received("/jsonResult", "");
    }
}
