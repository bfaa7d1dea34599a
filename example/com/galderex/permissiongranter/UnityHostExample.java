/*
 * Drives each public PermissionGranter call against a Robolectric activity and prints what comes
 * back, so the console output shows the messages meant for the game object. The permission request
 * is completed by hand: the prompt intent is taken from the shadow activity, the permission is
 * granted to the application, and a matching result is fed back. The main looper is idled around
 * each step so queued work has run before anything is read.
 */
package com.galderex.permissiongranter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * Plays the Unity game's part under Robolectric: calls every entry point of PermissionGranter.
 * Run with: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample
{
    private static final String CAMERA = "android.permission.CAMERA";

    @Test
    public void run()
    {
        // Sends Robolectric's log to the console, where the messages logged under the UnityPlayer
        // tag appear.
        ShadowLog.stream = System.out;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        System.out.println("checkPermission: " + PermissionGranter.checkPermission(activity, CAMERA));
        System.out.println("shouldShowRequestPermissionRationale: " + PermissionGranter.shouldShowRequestPermissionRationale(activity, CAMERA));

        // The system's prompt, answered as a user who taps Allow.
        PermissionGranter.grantPermission(activity, CAMERA);
        // Runs what the call queued on the main looper, so the prompt has been started before it
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        IntentForResult prompt = shadowOf(activity).getNextStartedActivityForResult();
        // Granted before the result arrives, so the application really holds the permission that
        // the result reports.
        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        shadowOf(activity).receiveResult(prompt.intent, Activity.RESULT_OK, new Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {CAMERA})
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {PackageManager.PERMISSION_GRANTED}));
        shadowOf(Looper.getMainLooper()).idle();

        // With the permission now held, this second request is answered at once and starts no
        // prompt.
        PermissionGranter.grantPermission(activity, CAMERA);

        PermissionGranter.showAlertDialog(activity, "Allow the camera?", "Yes", "No", "Camera", "Later");
        // Taps No, the negative button, which the tests expect to report code 2.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        PermissionGranter.showToast(activity, "Camera ready", Toast.LENGTH_SHORT);
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());

        PermissionGranter.openAppSettingsScreen(activity);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        System.out.println("settings: " + settings.getAction() + " " + settings.getData());
    }
}
