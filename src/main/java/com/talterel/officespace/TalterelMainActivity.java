package com.talterel.officespace;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;

// Patching UnityPlayerActivity in order to import Android-specific functionality, like Local
// Notifications and Alarms, into Unity 3D

public class TalterelMainActivity extends UnityPlayerActivity implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    // GOOGLE PLAY GAMES

    // Prefs identifier for storing an opt-out status of Google Play Games auto-login.
    public static final String OPT_OUT_AUTO_LOGIN = "com.talterel.officespace.OPT_OUT_AUTO_LOGIN_GPG";

    private GoogleApiClient mGoogleApiClient;
    private boolean mSuccessfullyConnectedToGPS = false;

    public static final int REQUEST_ACHIEVEMENTS = 16001;

    // Request code counter for each local notification. It is also used as the notification id.
    // If this is reset, the next notification issued will step over a previously-issued one.
    private int m_requestCode = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d("TalterelMainActivity", "onCreate");
        // The client is only built here. Connecting happens in onStart, AuthenticateGCUser,
        // PresentGameCenterLogin or after a login resolution.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Games.API)
                .addScope(Games.SCOPE_GAMES)
                .build();
    }

    /// Schedules local notifications.
    public void ScheduleLocalNotification(String msg, int delaySeconds) {
        // The 1000L keeps the multiplication in long. For example, 3600 seconds adds 3,600,000 ms.
        // In int arithmetic, delays over about 24.8 days would overflow.
        long timeMs = System.currentTimeMillis() + delaySeconds * 1000L;
        Log.d("TalterelMainActivity", "Scheduling a notification with message " + msg + " at time " + timeMs);

        // The flags and action set here must match those rebuilt in ClearAllLocalNotifications.
        // PendingIntent lookup compares action, component and request code, but not extras.
        Intent notificationIntent = new Intent(this, NotificationReceiver.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        notificationIntent.setAction(Intent.ACTION_SEND);
        notificationIntent.putExtra("message", msg);
        // Pre-increment makes the first id 1, matching the loop in ClearAllLocalNotifications. The
        // same value is the request code below, so each alarm gets its own PendingIntent instead
        // of overwriting an earlier one.
        notificationIntent.putExtra("messageId", ++m_requestCode);

        PendingIntent broadcast = PendingIntent.getBroadcast(this, m_requestCode, notificationIntent, 0);

        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        // From KITKAT on, set() may deliver late, so setExact is used to fire at timeMs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, timeMs, broadcast);
        }
        else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, timeMs, broadcast);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Only reconnects after an earlier connection in this activity succeeded. The first
        // connection comes from AuthenticateGCUser or PresentGameCenterLogin.
        if (mGoogleApiClient != null && mSuccessfullyConnectedToGPS == true) {
            // Reconnect only if we successfully connected to Google Play Games before and the
            // user hasn't opted out of auto-login.
            SharedPreferences sharedPref = getPreferences(MODE_PRIVATE);
            boolean hasOptedOut = sharedPref.getBoolean(OPT_OUT_AUTO_LOGIN, false);

            if (!hasOptedOut) {
                mGoogleApiClient.connect();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with the connect in onStart. A later onStart reconnects only if
        // mSuccessfullyConnectedToGPS is still true.
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
    }

    /// Clears/nullifies/removes all local notifications for this app.
    public void ClearAllLocalNotifications() {
        Log.d("TalterelMainActivity", "Cancelling pending alarms and clearing notifs");
        // The next scheduled notification starts again at id 1.
        m_requestCode = 0;

        NotificationManager notificationManager = (NotificationManager)
                getSystemService(NOTIFICATION_SERVICE);

        // Step through the request codes in order, since they are issued sequentially.
        int maxIOSNotifs = 64;
        // Covers request codes 1 through 63.
        for (int i = 1; i < maxIOSNotifs; i++) {
            // Clear any notifications corresponding to the i'th request code.
            notificationManager.cancel(i);

            // Recreate a matching intent so that the scheduled alarm can be found and cancelled.
            Intent notificationIntent = new Intent(this, NotificationReceiver.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            notificationIntent.setAction(Intent.ACTION_SEND);

            // Rebuilding the intent with the same request code returns a PendingIntent matching
            // the scheduled one, so it can be cancelled.
            PendingIntent broadcast = PendingIntent.getBroadcast(this, i, notificationIntent, 0);

            // Cancel any scheduled notifications corresponding to the i'th request code.
            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            alarmManager.cancel(broadcast);
            // Cancels the PendingIntent itself as well as the alarm that held it.
            broadcast.cancel();
        }
    }

    /**
     * Returns the space available on external storage if the write external storage permission
     * has been granted. Otherwise, returns the remaining space available on the internal device
     * storage.
     */
    public long GetTotalBytesAvailable() {
        String permission = "android.permission.WRITE_EXTERNAL_STORAGE";

        boolean isStoragePermissionEnabled;
        int res = checkCallingOrSelfPermission(permission);
        isStoragePermissionEnabled = (res == PackageManager.PERMISSION_GRANTED);

        long bytesAvailable;
        if (isStoragePermissionEnabled) {
            bytesAvailable = GetExternalBytesAvailable();
        }
        else {
            // We didn't have permission to check external storage.
            File path = Environment.getDataDirectory();
            StatFs stat = new StatFs(path.getPath());

            long blockSize;
            long availableBlocks;
            // The long getters exist from JELLY_BEAN_MR2. Older devices use the int getters, and
            // their values are widened into the long variables.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                blockSize = stat.getBlockSizeLong();
                availableBlocks = stat.getAvailableBlocksLong();
            }
            else {
                blockSize = stat.getBlockSize();
                availableBlocks = stat.getAvailableBlocks();
            }
            // Multiplied in long. For example, 4096-byte blocks times 1,000,000 available blocks
            // gives 4,096,000,000 bytes, which is beyond int range.
            bytesAvailable = availableBlocks * blockSize;
        }
        return bytesAvailable;
    }

    /**
     * Returns remaining storage space available on the external storage of the device.
     */
    public long GetExternalBytesAvailable() {
        File path = Environment.getExternalStorageDirectory();
        StatFs stat = new StatFs(path.getPath());

        long blockSize;
        long availableBlocks;
        // Same version split and long multiplication as the internal-storage branch of
        // GetTotalBytesAvailable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            blockSize = stat.getBlockSizeLong();
            availableBlocks = stat.getAvailableBlocksLong();
        }
        else {
            blockSize = stat.getBlockSize();
            availableBlocks = stat.getAvailableBlocks();
        }

        return availableBlocks * blockSize;
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Clearing the flag stops onStart from reconnecting automatically.
        mSuccessfullyConnectedToGPS = false;
        if (connectionResult.hasResolution()) {
            try {
                // The result is handled in onActivityResult under request code 2000.
                connectionResult.startResolutionForResult(this, 2000);
            }
            catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
            }
        }
        else if (connectionResult.getErrorCode() == ConnectionResult.SERVICE_MISSING ||
                connectionResult.getErrorCode() == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
            Toast.makeText(getApplicationContext(), "Please update Google Play to login.", Toast.LENGTH_LONG).show();
        }
        else {
            Toast.makeText(getApplicationContext(), "There was a problem logging into Google Play Services.", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        mSuccessfullyConnectedToGPS = true;
        Log.d("TalterelMainActivity", "onConnected");
    }

    @Override
    public void onConnectionSuspended(int i) {
        mSuccessfullyConnectedToGPS = false;
        // Reconnects right away. onConnected sets the flag again on success.
        mGoogleApiClient.connect();
    }

    /**
     * Returns true if the user has been connected to Google Play Services. Otherwise, returns
     * false.
     */
    public boolean IsUserGCConnected() {
        boolean connected = false;
        if (mGoogleApiClient != null) {
            connected = mGoogleApiClient.isConnected();
        }
        return connected;
    }

    /**
     * Respects the stored opt-out, unlike PresentGameCenterLogin.
     */
    public void AuthenticateGCUser() {
        SharedPreferences sharedPref = getPreferences(MODE_PRIVATE);
        boolean hasOptedOut = sharedPref.getBoolean(OPT_OUT_AUTO_LOGIN, false);
        if (mGoogleApiClient != null && !hasOptedOut) {
            mGoogleApiClient.connect();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 2000 is the request code passed to startResolutionForResult in onConnectionFailed.
        // RESULT_OK clears the opt-out and connects. RESULT_CANCELED sets the opt-out. Other
        // result codes change nothing.
        if (requestCode == 2000) {
            if(resultCode == RESULT_OK) {
                mGoogleApiClient.connect ();

                SharedPreferences sharedPref = getPreferences(MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putBoolean(OPT_OUT_AUTO_LOGIN, false);
                editor.commit();
            }
            else if (resultCode == RESULT_CANCELED) {
                // The user declined the login, so opt out of auto-login.
                SharedPreferences sharedPref = getPreferences(MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putBoolean(OPT_OUT_AUTO_LOGIN, true);
                editor.commit();

                mSuccessfullyConnectedToGPS = false;
            }
        }
    }

    /**
     * Acts only while connected. Storing the opt-out keeps onStart and AuthenticateGCUser from
     * reconnecting until a login resolution returns RESULT_OK.
     */
    public void SignOutOfGameCenter() {
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            Games.signOut(mGoogleApiClient);

            mGoogleApiClient.disconnect();

            SharedPreferences sharedPref = getPreferences(MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean(OPT_OUT_AUTO_LOGIN, true);
            editor.commit();

            mSuccessfullyConnectedToGPS = false;
        }
    }

    /**
     * Connects even when the user has opted out of auto-login.
     */
    public void PresentGameCenterLogin() {
        if (mGoogleApiClient != null) {
            mGoogleApiClient.connect ();
        }
    }

    /**
     * When not connected, the unlock is dropped without notice.
     */
    public void UnlockAchievement(String achievementId) {
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            Games.Achievements.unlock(mGoogleApiClient, achievementId);
        }
    }

    public void ShowAchievements() {
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            startActivityForResult(Games.Achievements.getAchievementsIntent(mGoogleApiClient),
                    REQUEST_ACHIEVEMENTS);
        }
    }
}
