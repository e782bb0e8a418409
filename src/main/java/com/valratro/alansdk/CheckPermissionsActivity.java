/*
 * Asks for the microphone permission and reports the outcome through the static
 * permissionListener, which must be set before the activity starts if the result is to be
 * received. On creation it checks RECORD_AUDIO. If the permission is already granted, it reports
 * true and finishes at once. Otherwise it requests the permission, then reports true or false from
 * onRequestPermissionsResult before finishing. Below Android M it finishes without calling the
 * listener.
 */
package com.valratro.alansdk;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class CheckPermissionsActivity extends AppCompatActivity {

    /**
     * Tags the permission request, so the result callback can ignore responses to any other
     * request.
     */
    private int requestCode = 9009;
    private String[] permissions;
    public static PermissionListener permissionListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        checkPermissions();
    }

    private void checkPermissions() {
        boolean pass = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            permissions = new String[]{
                    Manifest.permission.RECORD_AUDIO
            };

            for (String permission : permissions) {
                // Once any permission is denied, pass stays false, because &= never sets it back
                // to true.
                pass &= this.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
            }

            if (!pass) {
                this.requestPermissions(permissions, requestCode);
            } else {
                if (permissionListener != null)
                    permissionListener.permissionResult(true);
                finish();
            }

        } else {
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (requestCode == this.requestCode) {
            // An interrupted request returns no results, which counts as a denial.
            boolean pass = grantResults.length > 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                for (int i = 0; i < permissions.length; i++) {
                    pass &= grantResults[i] == PackageManager.PERMISSION_GRANTED;
                }
            }

            if (pass) {
                if (permissionListener != null) {
                    permissionListener.permissionResult(true);
                }

            } else {
                if (permissionListener != null) {
                    permissionListener.permissionResult(false);
                }
            }

            finish();
        }
    }
}
