/*
 * Runs the same URL selection and request dispatch as NetworkService, but as JobIntentService
 * work. The profile index stays local to getProfilePreferences, and an index past the end of the
 * profile list falls back to the default preferences. A missing password is replaced by the hashed
 * push token on any profile, not just the default one. Wearable actions reply through
 * JobResultSender on a separate thread, so the job returns without waiting for delivery.
 */
package ru.cynevio.majordroid;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.JobIntentService;

import java.io.IOException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;

import com.google.gson.Gson;

public class NetworkServiceJob extends JobIntentService {

	/**
	 * Hex MD5 left-padded to 32 digits, because BigInteger omits leading zeros; null only if the
	 * MD5 algorithm is missing.
	 */
	public static String md5(String s) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(s.getBytes());
			byte messageDigest[] = digest.digest();

			BigInteger number = new BigInteger(1, messageDigest);
			String hash = number.toString(16);

			while (hash.length() < 32) hash = "0" + hash;
			return hash;
		} catch (NoSuchAlgorithmException e) {
			Log.e("MD5", e.getLocalizedMessage());
			return null;
		}
	}

	private String withHttpScheme(String url){
		return url.startsWith("http") ? url : "http://" + url;
	}

	/**
	 * profileNum counts from 1 into the JSON name list under profilesArray. If it exceeds the list
	 * size, for example 3 with two names, the default preferences are kept.
	 */
	private SharedPreferences getProfilePreferences() {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		int profileIndex = sharedPref.getInt("profileNum", 0);

		if (profileIndex != 0) {
			Gson gson = new Gson();
			ArrayList<String> profilesArray = gson.fromJson(sharedPref.getString("profilesArray", ""), ArrayList.class);

			if(profileIndex <= profilesArray.size())
				sharedPref = getSharedPreferences(profilesArray.get(profileIndex - 1), Context.MODE_PRIVATE);
		}
		return sharedPref;
	}

	@Override
	protected void onHandleWork(Intent intent) {
		String url_local = null;
		String url = null;
		String login = "";
		String passw = "";
		String deviceAccessMode = "";
		String wifihomenet = "";
		boolean auth = false;

		if (!TextUtils.isEmpty(intent.getType())) {
			Log.d("NetworkServiceJob", intent.getType());
		}
		Log.d("NetworkServiceJob", intent.getAction());

		SharedPreferences sharedPref = getProfilePreferences();

		url_local = sharedPref.getString("localUrl", "");
		url = sharedPref.getString("globalUrl", "");
		login = sharedPref.getString("login", "");
		passw = sharedPref.getString("passw", "");
		deviceAccessMode = sharedPref.getString("access_mode", "");
		wifihomenet = sharedPref.getString("wifihomenet", "");

		// The checks use contains in this order, so the first word found decides. local means the
		// local URL with no credentials, and global means the global URL with credentials. auto
		// goes global only when a home network name is set and the device is elsewhere. Any other
		// mode empties the URL.
		if (deviceAccessMode.contains("local")) {

			auth = false;
			url = url_local;

		} else if (deviceAccessMode.contains("global")) {

			auth = true;

		} else if (deviceAccessMode.contains("auto")) {

			if (wifihomenet.length() > 0 && !isOnNetwork(wifihomenet)) {
				auth = true;
			} else {
				auth = false;
				url = url_local;
			}
		}else{
			url = "";
		}

		// Without a stored password the hashed push token is used instead
		if (auth && passw.equals("")) {
			// Unlike the non-job service, this applies on every profile; without a pushToken extra
			// the password stays empty.
			final String push_token = intent.getStringExtra("pushToken");
			if (push_token != null) {
				passw = md5(push_token);
			}
		}

		// An empty URL ends the job with no request and no wearable reply.
		if(url.length() == 0){
			return;
		}

		url = withHttpScheme(url);
		switch (intent.getAction()) {
			case "/sendCommand": {
				String result = null;
				try {
					String command = intent.getStringExtra("command");
					// Encoding keeps spaces and symbols from breaking the query, for example "a&b"
					// becomes a%26b.
					command = URLEncoder.encode(command, "UTF-8");
					url = String.format(Locale.US, "%s/command.php?qry=%s", url, command);
					Log.d("NetworkServiceJob", "Wear SEND_COMMAND Request: " + url);
					result = NetworkUtil.get(url, auth ? login : null, auth ? passw : null);
				} catch (IOException e) {
					e.printStackTrace();
				}
				new JobResultSender("/commandResult", (result != null ? result : "")).start();
				break;
			}
			case "/sendClick": {
				String result = null;
				try {
					// A missing id defaults to 0, and %d prints the signed byte value.
					byte id = intent.getByteExtra("id", (byte) 0);
					url = String.format(Locale.US, "%s/ajax/watchesmenu.html?clicked=%d", url, id);
					Log.d("NetworkServiceJob", "Wear SEND_CLICK Request: " + url);
					result = NetworkUtil.get(url, auth ? login : null, auth ? passw : null);
				} catch (IOException e) {
					e.printStackTrace();
				}
				new JobResultSender("/commandResult", (result != null ? result : "")).start();
				break;
			}
			case "/getJSON": {
				String result = null;
				try {
					url = String.format("%s/ajax/watchesmenu.html", url);
					Log.d("NetworkServiceJob", "Wear GET_JSON Request: " + url);
					result = NetworkUtil.get(url, auth ? login : null, auth ? passw : null);
				} catch (IOException e) {
					e.printStackTrace();
				}
				new JobResultSender("/jsonResult", (result != null ? result : "")).start();
				break;
			}
			// The tracker path is appended to the base without a separator, and gpsData is used as
			// the raw query string; the response is discarded.
			case "/gpsData":
				try {
					String path_tracker = sharedPref.getString("path_tracker", "");
					String gpsData = intent.getStringExtra("gpsData");
					url = String.format(Locale.US, "%s%s?%s", url, path_tracker, gpsData);
					Log.d("NetworkServiceJob", "GPS Data Request:" + url);
					NetworkUtil.get(url, auth ? login : null, auth ? passw : null);
				} catch (IOException e) {
					e.printStackTrace();
				}
				break;
			// The host is fixed regardless of access mode, while the credentials still follow
			// auth; the response is ignored.
			case "/connectData":
				try {
					String path = intent.getStringExtra("request");
					url = String.format(Locale.US, "%s%s", "https://connect.homeserver.example", path);
					Log.d("NetworkServiceJob", "Main Data Request: " + url);
					NetworkUtil.get(url, auth ? login : null, auth ? passw : null);
				} catch (IOException e) {
					e.printStackTrace();
				}
				break;
			case "/mainData":
				try {
					String path = intent.getStringExtra("request");
					url = String.format(Locale.US, "%s%s", url, path);
					Log.d("NetworkServiceJob", "Main Data Request: " + url);
					NetworkUtil.get(url, auth ? login : null, auth ? passw : null);
				} catch (IOException e) {
					e.printStackTrace();
				}
				break;
			// An unmatched action is requested as a path on the base URL, for example
			// /objects/?op=x, and its response is discarded.
			default:
				Log.d("NetworkServiceJob", url);
				try {
					url = String.format(Locale.US, "%s%s", url, intent.getAction());
					Log.d("NetworkServiceJob", "Default Data Request: " + url);

					NetworkUtil.get(url, auth ? login : null, auth ? passw : null);
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
	}

   /**
    * Returns true when either the Wi-Fi SSID or the active network's extra info equals
    * network_name exactly. An exception in either lookup counts as no match.
    */
   boolean isOnNetwork(String network_name) {
		try {
			WifiManager wifiMan = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			String name = wifiMan.getConnectionInfo().getSSID();

			if (name != null && name.equals(network_name)) {
				return true;
			}
		} catch (Exception e) {
		}
		try {
			ConnectivityManager conMan = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = conMan.getActiveNetworkInfo();

			if (info != null && info.isConnected()) {
				String name = info.getExtraInfo();
				if (name != null && name.equals(network_name)) {
					return true;
				}
			}
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Delivers key and payload to every connected node, awaiting each send. A failed send is
	 * skipped without stopping the loop, and a failed node lookup sends nothing.
	 */
	class JobResultSender extends Thread {
		String key;
		String payload;

		JobResultSender(String k, String p) {
			key = k;
			payload = p;
		}

		@Override
		public void run() {
			Task<List<Node>> nodesTask = Wearable.getNodeClient(getApplicationContext()).getConnectedNodes();
			try {
				List<Node> nodes = Tasks.await(nodesTask);

				for (Node node : nodes) {
					Task<Integer> sendTask = Wearable.getMessageClient(NetworkServiceJob.this).sendMessage(node.getId(), key, payload.getBytes());
					try {
						Tasks.await(sendTask);
					} catch (ExecutionException | InterruptedException e) {
					}
				}
			} catch (ExecutionException | InterruptedException e) {
			}
		}
	}
}
