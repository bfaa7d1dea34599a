/*
 * Checks each PermissionGranter entry point under Robolectric against a fresh activity built in
 * setUp. UnitySendMessage writes each message to the log under the UnityPlayer tag as game object,
 * method and message, and lastUnityMessage reads the newest entry back without the object name.
 * Permission prompts are answered by feeding a result to the shadow activity. The main looper is
 * idled after each call that queues work, so callbacks have run before the asserts.
 */
package com.galderex.permissiongranter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Toast;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PermissionGranterTest
{
    private static final String CAMERA = "android.permission.CAMERA";

    /**
     * Kept beside the activity so a test can drive its lifecycle, as the failing-request test does
     * by destroying it.
     */
    private ActivityController<Activity> controller;
    private Activity activity;

    @Before
    public void setUp()
    {
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
    }

    /** The last message that the game object received, as "method message". */
    private static String lastUnityMessage()
    {
        // Only the newest entry is read, and null means nothing has been sent yet; the prefix
        // check fails the test if the message went to another game object.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("UnityPlayer");
        if(logs.isEmpty())
        {
            return null;
        }
        String msg = logs.get(logs.size() - 1).msg;
        assertTrue(msg, msg.startsWith("PermissionGranter "));
        return msg.substring("PermissionGranter ".length());
    }

    private static String permissionResult(boolean granted)
    {
        // Builds the JSON the plugin must send for one CAMERA answer; for example, false gives a
        // single entry ending in "isGranted":false}]}.
        return "OnPermissionRequested {\"permissions\":[{\"permission\":\"" + CAMERA + "\",\"isGranted\":" + granted + "}]}";
    }

    private static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void checkPermissionFollowsWhatTheAppHolds()
    {
        assertFalse(PermissionGranter.checkPermission(activity, CAMERA));
        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        assertTrue(PermissionGranter.checkPermission(activity, CAMERA));
    }

    @Test
    public void shouldShowRequestPermissionRationaleAsksTheSystem()
    {
        assertFalse(PermissionGranter.shouldShowRequestPermissionRationale(activity, CAMERA));
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
        assertTrue(PermissionGranter.shouldShowRequestPermissionRationale(activity, CAMERA));
    }

    @Test
    public void grantPermissionRequestsAndReportsEachAnswer()
    {
        // Runs the full round trip twice on the same activity, first denied and then granted,
        // which also checks that the first request cleaned up before the second started.
        for(int result : new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED})
        {
            PermissionGranter.grantPermission(activity, CAMERA);
            idle();

            IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.intent.getAction());
            assertEquals(27920, request.requestCode);
            // While a request is open, exactly one fragment is attached to the activity, and it
            // must be gone once the answer is delivered.
            assertEquals(1, activity.getFragmentManager().getFragments().size());

            Intent data = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {CAMERA})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {result});
            // RESULT_OK with matching name and result arrays mimics the reply of the system
            // prompt.
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, data);
            idle();

            assertEquals(permissionResult(result == PackageManager.PERMISSION_GRANTED), lastUnityMessage());
            assertTrue(activity.getFragmentManager().getFragments().isEmpty());
        }

        // An interrupted request comes back with empty arrays.
        PermissionGranter.grantPermission(activity, CAMERA);
        idle();
        // A cancelled result with no data stands for an interrupted prompt; the plugin must still
        // answer, with an empty permissions list, and detach its fragment.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals("OnPermissionRequested {\"permissions\":[]}", lastUnityMessage());
        assertTrue(activity.getFragmentManager().getFragments().isEmpty());
    }

    @Test
    public void grantPermissionAlreadyHeldAnswersAtOnce()
    {
        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        PermissionGranter.grantPermission(activity, CAMERA);

        // Asserted before idling, so the answer must be sent synchronously, without any looper
        // turn.
        assertEquals(permissionResult(true), lastUnityMessage());
        idle();
        // Idling afterwards shows that no prompt was ever started.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void grantPermissionReportsDeniedWhenTheRequestFails()
    {
        // Destroying the activity first makes the request fail; the failure must still be reported
        // as denied, and without idling.
        controller.pause().stop().destroy();
        PermissionGranter.grantPermission(activity, CAMERA);

        assertEquals(permissionResult(false), lastUnityMessage());
    }

    @Test
    public void openAppSettingsScreenStartsTheAppDetails()
    {
        PermissionGranter.openAppSettingsScreen(activity);

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals("package:" + activity.getPackageName(), intent.getDataString());
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS;
        // Masking checks only these three flags, so other flags set by the plugin do not fail the
        // test.
        assertEquals(flags, intent.getFlags() & flags);
    }

    @Test
    public void showToastShowsTextForTheGivenLength()
    {
        PermissionGranter.showToast(activity, "Hello", Toast.LENGTH_LONG);

        assertEquals("Hello", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    public void showAlertDialogSendsEachButtonsCode()
    {
        int[] buttons = {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE};
        // The loop index is the expected code: positive sends 0, neutral 1 and negative 2.
        for(int code = 0; code < buttons.length; code++)
        {
            PermissionGranter.showAlertDialog(activity, "Message", "Yes", "No", "Title", "Later");
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Title", shadowOf(dialog).getTitle().toString());

            dialog.getButton(buttons[code]).performClick();
            idle();
            assertEquals("OnDialogResponse " + code, lastUnityMessage());
        }
        // The neutral button takes the text of the last argument.
        assertEquals("Later", ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
    }

    @Test
    public void showAlertDialogLeavesOutButtonsAndTitleWithoutText()
    {
        // A null negative label, with an empty title and neutral label, must leave those parts
        // hidden rather than shown blank.
        PermissionGranter.showAlertDialog(activity, "Message", "OK", null, "", "");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();

        assertEquals(View.VISIBLE, dialog.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        assertEquals("", String.valueOf(shadowOf(dialog).getTitle()));
    }
}
