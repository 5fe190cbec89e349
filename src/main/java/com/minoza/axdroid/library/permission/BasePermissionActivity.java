/*
 * Runs the runtime-permission flow for an activity. checkAndRequestPermissions finds which of the
 * subclass's listed permissions are not yet granted. It may first show a confirmation dialog
 * naming those whose rationale check failed, then asks the system for them under request code 123.
 * onRequestPermissionsResult handles that same code: it merges the results with the full list and
 * calls either onPermissionsGranted or onPermissionsDenied. Subclasses supply the permission list,
 * the dialog text and both outcome callbacks. getPermissions should return the same list on every
 * call, because it is read again when the results arrive.
 */
package com.minoza.axdroid.library.permission;

import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class BasePermissionActivity extends AppCompatActivity {
    /**
     * setCancelable(false) keeps the dialog open until one of its two buttons is pressed, so one
     * of the two listeners decides what happens next.
     */
    private void showConfirmDialog(final String message,
                           DialogInterface.OnClickListener positiveClickListener,
                           DialogInterface.OnClickListener negativeClickListener) {
        AlertDialog confirmDialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(getString(android.R.string.ok), positiveClickListener)
                .setNegativeButton(getString(android.R.string.cancel), negativeClickListener)
                .create();
        confirmDialog.setCancelable(false);
        confirmDialog.show();
    }

    /**
     * Adds the permission to permissionsToRequest only when it is not granted. Returns false only
     * when it is missing, the rationale check is on and the system reports that no rationale
     * should be shown. A granted permission always yields true and is not added.
     */
    private boolean collectPermission(List<String> permissionsToRequest, String permission) {
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            permissionsToRequest.add(permission);
            if (shouldCheckRationale() && !ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                return false;
            }
        }
        return true;
    }

    protected void checkAndRequestPermissions() {
        List<String> permissionsNeededMessages = new ArrayList<>();
        final List<String> permissionsToRequest = new ArrayList<>();
        // Each pair is (permission name, user-facing text). The text is collected only for
        // permissions that collectPermission reports as false.
        for (int i = 0; i < getPermissions().size(); i++) if (!collectPermission(permissionsToRequest, getPermissions().get(i).first)) {
            permissionsNeededMessages.add(getPermissions().get(i).second);
        }
        if (permissionsToRequest.size() > 0) {
            if (permissionsNeededMessages.size() > 0) {
                // Joins the texts with ", ", so ["Camera", "Location"] becomes "Camera, Location".
                // This goes into getRationaleMessage through String.format, so that message should
                // hold a %s placeholder for the list to appear.
                String permissionText = permissionsNeededMessages.get(0);
                for (int i = 1; i < permissionsNeededMessages.size(); i++) {
                    permissionText += ", " + permissionsNeededMessages.get(i);
                }
                showConfirmDialog(
                        String.format(getRationaleMessage(), permissionText),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Request code 123 must match the case in
                                // onRequestPermissionsResult; a different code would route the
                                // result to the superclass and neither callback would run.
                                ActivityCompat.requestPermissions(
                                        BasePermissionActivity.this,
                                        permissionsToRequest.toArray(new String[permissionsToRequest.size()]),
                                        123);
                            }
                        },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                onPermissionsDenied();
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(
                        BasePermissionActivity.this,
                        permissionsToRequest.toArray(new String[permissionsToRequest.size()]),
                        123);
            }
        } else {
            // Nothing is missing, so the grant callback fires at once and no system prompt
            // appears.
            onPermissionsGranted();
        }
    }

    /**
     * Returning false skips the rationale check, so no dialog is shown and missing permissions are
     * requested directly.
     */
    protected boolean shouldCheckRationale() {
        return true;
    }

    protected abstract String getRationaleMessage();

    protected abstract List<Pair<String, String>> getPermissions();

    protected abstract void onPermissionsGranted();

    protected abstract void onPermissionsDenied();

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 123: {
                // Every listed permission starts as granted, then entries from the result arrays
                // overwrite it. A listed permission absent from the arrays, such as one already
                // granted before the request, therefore counts as granted.
                Map<String, Integer> perms = new HashMap<>();
                for (int i = 0; i < getPermissions().size(); i++) {
                    perms.put(getPermissions().get(i).first, PackageManager.PERMISSION_GRANTED);
                }
                for (int i = 0; i < permissions.length; i++) {
                    perms.put(permissions[i], grantResults[i]);
                }
                boolean allGranted = true;
                for (int i = 0; i < getPermissions().size(); i++) {
                    // perms.get unboxes an Integer; every key looked up here was put in the first
                    // loop, so it is never null.
                    if (perms.get(getPermissions().get(i).first) != PackageManager.PERMISSION_GRANTED) {
                        allGranted = false;
                    }
                }
                if (allGranted) {
                    onPermissionsGranted();
                } else {
                    onPermissionsDenied();
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }
}
