/*
 * Checks both location permissions when the activity is created and asks for them if either is
 * missing. It starts MyForeGroundService in the foreground right then, and again once the user
 * answers the request.
 */
package ru.cynevio.majordroid;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * The launcher activity: asks for the location permissions that tracking needs and starts
 * MyForeGroundService.
 */
public class MainActivity extends Activity {

    /**
     * Request code that links the permission answer back to this request;
     * onRequestPermissionsResult ignores any other code.
     */
    private static final int LOCATION_REQUEST = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, LOCATION_REQUEST);
        }
        // Runs even while the permission dialog is still open, so the service may start once
        // without permissions and again after the answer.
        startService();
    }

    /**
     * Starts the service again once the permissions are answered, so that tracking begins without
     * a second launch.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == LOCATION_REQUEST) {
            startService();
        }
    }

    private void startService() {
        ContextCompat.startForegroundService(this, new Intent(this, MyForeGroundService.class));
    }
}
