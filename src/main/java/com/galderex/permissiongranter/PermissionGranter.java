/*
 * Connects a Unity game to Android runtime permissions and a few simple UI calls. Static methods
 * called from Unity check or request a permission, open the app's settings page, and show toasts
 * or alert dialogs. Answers go back through UnityPlayer.UnitySendMessage to the object named by
 * UNITY_OBJECT: permission outcomes go to OnPermissionRequested as JSON built by
 * buildJSONPermissionsResult, and button presses go to OnDialogResponse. Below API 23 (M),
 * permissions are treated as granted without asking. A request for a permission the app does not
 * hold adds a temporary fragment, which asks the system and removes itself once the matching
 * result arrives.
 */
package com.galderex.permissiongranter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PermissionGranter
{
    /**
     * Every UnitySendMessage call here targets this Unity object name, and most log lines use it
     * as their tag.
     */
    private static final String UNITY_OBJECT = "PermissionGranter";
    private static final String UNITY_ON_DIALOG_RESPONSE_METHOD = "OnDialogResponse";
    private static final String UNITY_ON_PERMISSION_REQUESTED_METHOD = "OnPermissionRequested";
    /**
     * Keys of the JSON sent to OnPermissionRequested: an object whose "permissions" array holds
     * one object per permission, with its name and a boolean grant flag.
     */
    private static final String PERMISSIONS = "permissions";
    private static final String PERMISSION = "permission";
    private static final String GRANTED = "isGranted";
    /**
     * Passed to requestPermissions and compared again in onRequestPermissionsResult, so the
     * fragment reports only the results of its own request.
     */
    private static final int PERMISSIONS_REQUEST_CODE = 0x6D10;

    /**
     * Returns true below API 23, where permissions are granted at install time. Otherwise it
     * returns whether the activity itself currently holds the permission.
     */
    public static boolean checkPermission(Activity currentActivity, String permissionIdentifier)
    {
        boolean is_granted = true;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if(currentActivity.checkSelfPermission(permissionIdentifier) != PackageManager.PERMISSION_GRANTED)
            {
                is_granted = false;
            }
        }

        return is_granted;
    }

    /**
     * The rationale call exists only from API 23 onward, so older devices always get false here.
     */
    public static boolean shouldShowRequestPermissionRationale(Activity currentActivity, String permissionIdentifier)
    {
        boolean should_show = false;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            should_show = currentActivity.shouldShowRequestPermissionRationale(permissionIdentifier);
        }

        return should_show;
    }

    /**
     * On every path, Unity gets a single OnPermissionRequested message. It arrives at once when
     * the API level is below M, when the permission is already held, or when setup throws;
     * otherwise it comes later from the fragment with the system's result.
     */
    public static void grantPermission(final Activity currentActivity, final String permissionIdentifier)
    {
        Log.i(UNITY_OBJECT, "grantPermission " + permissionIdentifier);

        // Older devices have no runtime prompt, so the permission is reported as granted without
        // checking.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            Log.i(UNITY_OBJECT, "Build.VERSION.SDK_INT < " + Build.VERSION_CODES.M + " (" + Build.VERSION.SDK_INT + ")");

            UnityPlayer.UnitySendMessage(
                UNITY_OBJECT, UNITY_ON_PERMISSION_REQUESTED_METHOD,
                buildJSONPermissionsResult(new String[] {permissionIdentifier}, new int[] {PackageManager.PERMISSION_GRANTED}).toString()
                );
        }
        else
        {
            try
            {
                // This uses checkCallingOrSelfPermission, unlike checkPermission, which uses
                // checkSelfPermission. When the permission is already held, no system prompt is
                // shown.
                if(currentActivity.checkCallingOrSelfPermission(permissionIdentifier) == PackageManager.PERMISSION_GRANTED)
                {
                    Log.i(UNITY_OBJECT, "already granted");

                    UnityPlayer.UnitySendMessage(
                        UNITY_OBJECT, UNITY_ON_PERMISSION_REQUESTED_METHOD,
                        buildJSONPermissionsResult(new String[] {permissionIdentifier}, new int[] {PackageManager.PERMISSION_GRANTED}).toString()
                        );
                }
                else
                {
                    /*
                    the permission request goes through a headless fragment so that
                    onRequestPermissionsResult is delivered back here
                    */
                    final FragmentManager fm = currentActivity.getFragmentManager();

                    // The request is made in onStart rather than at creation, because the fragment
                    // must be attached to the activity before it can call requestPermissions.
                    Fragment requestPermissionFragment = new Fragment()
                    {
                        @Override
                        public void onStart()
                        {
                            super.onStart();

                            Log.i(UNITY_OBJECT, "fragment start");

                            Log.i(UNITY_OBJECT, "fragment start " + permissionIdentifier);

                            requestPermissions(new String[]{ permissionIdentifier }, PERMISSIONS_REQUEST_CODE);
                        }

                        @Override
                        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
                        {
                            Log.i(UNITY_OBJECT, "onRequestPermissionsResult");

                            // Results carrying any other request code fall through to the default
                            // handler without reaching Unity.
                            if(requestCode == PERMISSIONS_REQUEST_CODE)
                            {
                                Log.i(UNITY_OBJECT, Arrays.toString(grantResults));

                                // permissions and grantResults come straight from the system. The
                                // JSON can therefore hold several entries, or none if the request
                                // was cancelled.
                                UnityPlayer.UnitySendMessage(
                                    UNITY_OBJECT, UNITY_ON_PERMISSION_REQUESTED_METHOD,
                                    buildJSONPermissionsResult(permissions, grantResults).toString()
                                    );

                                // Once the result is reported, the fragment removes itself through
                                // the captured FragmentManager so it does not stay attached to the
                                // activity.
                                FragmentTransaction remove = fm.beginTransaction();
                                remove.remove(this);
                                remove.commit();
                            }
                            else
                            {
                                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                            }
                        }
                    };

                    // Container id 0 attaches the fragment without placing it in any view. The
                    // commit runs asynchronously, so onStart and the prompt come after
                    // grantPermission has returned.
                    FragmentTransaction add = fm.beginTransaction();
                    add.add(0, requestPermissionFragment);
                    add.commit();
                }
            }
            catch(Exception exception)
            {
                // Only exceptions thrown while checking the permission or scheduling the fragment
                // land here. They are reported as a denial so Unity still gets an answer, while
                // failures inside the fragment callbacks are not caught by this block.
                Log.w("[PermissionGranter]", String.format("Unable to request permission: %s", exception.getMessage()));

                UnityPlayer.UnitySendMessage(
                    UNITY_OBJECT, UNITY_ON_PERMISSION_REQUESTED_METHOD,
                    buildJSONPermissionsResult(new String[] {permissionIdentifier}, new int[] {PackageManager.PERMISSION_DENIED}).toString()
                    );
            }
        }
    }

    /**
     * Opens the system details page for this app, addressed as "package:" plus the activity's
     * package name, where the user can change permissions by hand.
     */
    public static void openAppSettingsScreen(Activity currentActivity)
    {
        Intent intent = new Intent();

        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setData(Uri.parse("package:" + currentActivity.getPackageName()));
        // NEW_TASK starts the settings screen in its own task. NO_HISTORY and EXCLUDE_FROM_RECENTS
        // keep it out of the back stack and the recents list once the user leaves it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

        currentActivity.startActivity(intent);
    }

    /**
     * toastDuration is passed unchanged to Toast as its duration.
     */
    public static void showToast(Activity currentActivity, String toastMessage, int toastDuration)
    {
        Toast.makeText(currentActivity, toastMessage, toastDuration).show();
    }

    /**
     * Unity receives "0" for the positive button, "1" for the neutral one, "2" for the negative
     * one; the argument order differs from these codes.
     */
    public static void showAlertDialog(Activity currentActivity, String message, String positiveButtonText, String negativeButtonText, String title, String neutralButtonText)
    {
        // setPositiveButton is always called, while the neutral button, negative button and title
        // are set only when their text is non-null and non-empty.
        OnClickListener positiveListener = new OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    UnityPlayer.UnitySendMessage(UNITY_OBJECT, UNITY_ON_DIALOG_RESPONSE_METHOD, "0");
                }
            };

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(currentActivity)
            .setMessage(message)
            .setPositiveButton(positiveButtonText, positiveListener);

        if(neutralButtonText != null && !neutralButtonText.isEmpty())
        {
            alertDialog.setNeutralButton(neutralButtonText, new OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        UnityPlayer.UnitySendMessage(UNITY_OBJECT, UNITY_ON_DIALOG_RESPONSE_METHOD, "1");
                    }
                });
        }

        if(negativeButtonText != null && !negativeButtonText.isEmpty())
        {
            alertDialog.setNegativeButton(negativeButtonText, new OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        UnityPlayer.UnitySendMessage(UNITY_OBJECT, UNITY_ON_DIALOG_RESPONSE_METHOD, "2");
                    }
                });
        }

        if(title != null && !title.isEmpty())
        {
            alertDialog.setTitle(title);
        }

        // Only the button listeners send messages, so a dialog closed with back or by touching
        // outside it reports nothing to Unity.
        alertDialog.create().show();
    }

    /**
     * Pairs permissions[i] with grants[i], so grants must be at least as long as permissions or
     * the loop throws. For example, {"a"} with {PERMISSION_GRANTED} yields one entry with
     * permission "a" and isGranted true. Empty arrays give an empty "permissions" list.
     */
    private static JSONObject buildJSONPermissionsResult(String[] permissions, int[] grants)
    {
        JSONObject json = new JSONObject();

        JSONArray array = new JSONArray();

        for(int i=0; i<permissions.length; i++)
        {
            // Any grant value other than PERMISSION_GRANTED, for example PERMISSION_DENIED, is
            // stored as isGranted false.
            JSONObject jsonPermission = new JSONObject();

            try
            {
                // permission
                jsonPermission.put(PERMISSION, permissions[i]);

                // result
                jsonPermission.put(GRANTED, grants[i] == PackageManager.PERMISSION_GRANTED);
            }
            catch(JSONException e)
            {
                // If put fails, the entry is still appended below, possibly missing a key, so the
                // array length always matches permissions.
                e.printStackTrace();
            }

            // array of permissions results
            array.put(jsonPermission);
        }

        try
        {
            json.put(PERMISSIONS, array);
        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }

        return json;
    }
}
