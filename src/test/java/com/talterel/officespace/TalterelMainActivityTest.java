/*
 * Robolectric tests that drive TalterelMainActivity through its public methods and read the
 * results back from shadows of the Android services: scheduled alarms, posted notifications, wake
 * locks, file-system stats, toasts, activities started for a result and the log. Each test gets a
 * fresh activity from setUp. The controller is kept so a test can walk the activity through pause,
 * stop and restart. Alarms never fire on their own here, so deliver sends an alarm's saved
 * PendingIntent and idles the main looper to let the broadcast reach the receiver.
 */
package com.talterel.officespace;

import static android.content.Context.MODE_PRIVATE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;

import com.google.android.gms.common.ConnectionResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TalterelMainActivityTest {
    private ActivityController<TalterelMainActivity> controller;
    private TalterelMainActivity activity;

    @Before
    public void setUp() {
        // setup() runs create, start, post-create, resume and visible in order, the same path a
        // launcher start takes.
        controller = Robolectric.buildActivity(TalterelMainActivity.class).setup();
        activity = controller.get();
    }

    private List<ScheduledAlarm> alarms() {
        // The shadow only records alarms and never fires them, so tests read trigger times and
        // operations from this list.
        return shadowOf(activity.getSystemService(AlarmManager.class)).getScheduledAlarms();
    }

    private ShadowNotificationManager notifications() {
        return shadowOf(activity.getSystemService(NotificationManager.class));
    }

    private static void deliver(PendingIntent operation) throws Exception {
        // send() only queues the broadcast; idling the main looper is what runs the receiver, so
        // without it no notification would exist yet.
        operation.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean optedOut() {
        // getPreferences is private to the activity class, so this reads the very file the
        // activity writes; a key never written reads as false.
        return activity.getPreferences(MODE_PRIVATE).getBoolean(TalterelMainActivity.OPT_OUT_AUTO_LOGIN, false);
    }

    @Test
    public void startsFromTheLauncherWithoutConnecting() {
        Intent launch = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        assertEquals(TalterelMainActivity.class.getName(), launch.getComponent().getClassName());
        // Launching alone must not sign in to Play Games.
        assertFalse(activity.IsUserGCConnected());
    }

    @Test
    public void schedulesSeparateExactAlarmsWithoutOverflow() {
        long before = System.currentTimeMillis();
        activity.ScheduleLocalNotification("soon", 60);
        // Thirty days is 2,592,000 s, or 2,592,000,000 ms, which is above Integer.MAX_VALUE
        // (2,147,483,647); a delay converted to milliseconds in int arithmetic would wrap and fail
        // the bounds check below.
        activity.ScheduleLocalNotification("in a month", 30 * 24 * 3600);
        long after = System.currentTimeMillis();

        List<ScheduledAlarm> alarms = alarms();
        assertEquals(2, alarms.size());
        long[] delays = {60_000L, 2_592_000_000L};
        for (int i = 0; i < 2; i++) {
            ScheduledAlarm alarm = alarms.get(i);
            // RTC_WAKEUP with a zero window means an exact wall-clock alarm that wakes the device,
            // not one the system may batch later.
            assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
            assertEquals(0, alarm.getWindowLengthMs());
            // The activity reads the clock somewhere between before and after, so the trigger time
            // may only fall inside that span, shifted by the delay.
            assertTrue(alarm.triggerAtTime >= before + delays[i] && alarm.triggerAtTime <= after + delays[i]);
            // Intents that differ only in extras match as PendingIntents, so the distinct request
            // codes 1 and 2 are what keep the second alarm from replacing the first.
            assertEquals(i + 1, shadowOf(alarm.operation).getRequestCode());
        }
    }

    @Test
    public void firedAlarmPostsNotificationAndBareBroadcastPostsNothing() throws Exception {
        activity.ScheduleLocalNotification("Coffee is ready", 5);
        deliver(alarms().get(0).operation);

        // The notification is posted under id 1, the message id of the first scheduled alarm.
        Notification notification = notifications().getNotification(1);
        assertEquals("Office Game", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Coffee is ready", notification.extras.getString(Notification.EXTRA_TEXT));
        // Tapping the notification must reopen this activity.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(TalterelMainActivity.class.getName(), opens.getComponent().getClassName());
        // The receiver's wake lock must be released once the broadcast has been handled.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        // Forgetting the earlier lock makes getLatestWakeLock below return the one taken by the
        // bare broadcast.
        ShadowPowerManager.clearWakeLocks();
        // A broadcast with no message extras must post nothing new, yet still take the wake lock
        // exactly once and release it.
        activity.sendBroadcast(new Intent(activity, NotificationReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, notifications().size());
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertEquals(1, shadowOf(lock).getTimesHeld());
        assertFalse(lock.isHeld());
    }

    @Test
    public void clearingCancelsAlarmsAndNotificationsAndRestartsIds() throws Exception {
        activity.ScheduleLocalNotification("first", 5);
        activity.ScheduleLocalNotification("second", 50);
        // Only the first alarm is delivered, leaving one pending alarm and one shown notification
        // for the clear to remove.
        deliver(alarms().get(0).operation);
        assertEquals(1, notifications().size());

        activity.ClearAllLocalNotifications();
        assertTrue(alarms().isEmpty());
        assertEquals(0, notifications().size());

        // After a clear, ids count from 1 again, both as the request code and as the messageId
        // extra.
        activity.ScheduleLocalNotification("again", 5);
        PendingIntent operation = alarms().get(0).operation;
        assertEquals(1, shadowOf(operation).getRequestCode());
        assertEquals(1, shadowOf(operation).getSavedIntent().getIntExtra("messageId", 0));
    }

    @Test
    public void freeBytesComeFromDataDirectoryUnlessStoragePermissionIsGranted() {
        // The counts are total, free and available blocks; the expected value uses the data
        // directory's available count, 1,000,000, so its free count of 1,500,000 must not be what
        // is reported.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 2_000_000, 1_500_000, 1_000_000);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 50, 10);
        assertEquals(1_000_000L * ShadowStatFs.BLOCK_SIZE, activity.GetTotalBytesAvailable());

        // Once WRITE_EXTERNAL_STORAGE is granted, the external directory is read instead, giving
        // 10 available blocks times BLOCK_SIZE.
        shadowOf(activity.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        assertEquals(10L * ShadowStatFs.BLOCK_SIZE, activity.GetTotalBytesAvailable());
    }

    @Test
    public void signInRespectsOptOutAndFollowsTheLifecycle() {
        // With the opt-out stored, AuthenticateGCUser must leave the user signed out, while
        // PresentGameCenterLogin connects anyway.
        activity.getPreferences(MODE_PRIVATE).edit().putBoolean(TalterelMainActivity.OPT_OUT_AUTO_LOGIN, true).commit();
        activity.AuthenticateGCUser();
        assertFalse(activity.IsUserGCConnected());
        activity.PresentGameCenterLogin();
        assertTrue(activity.IsUserGCConnected());

        // With the opt-out cleared, the connection follows the lifecycle: stop disconnects and
        // restart connects again.
        activity.getPreferences(MODE_PRIVATE).edit().clear().commit();
        controller.pause().stop();
        assertFalse(activity.IsUserGCConnected());
        controller.restart();
        assertTrue(activity.IsUserGCConnected());

        controller.pause().stop();
        // A suspension is expected to reconnect even while the activity is stopped.
        activity.onConnectionSuspended(1);
        assertTrue(activity.IsUserGCConnected());
    }

    @Test
    public void failedSignInStartsResolutionAndHandlesItsResult() {
        PendingIntent resolution = PendingIntent.getActivity(activity, 0, new Intent("resolve"), PendingIntent.FLAG_IMMUTABLE);
        // A failure that carries a resolution must launch it through an IntentSender under request
        // code 2000, the code onActivityResult answers to below.
        activity.onConnectionFailed(new ConnectionResult(4, resolution));
        assertEquals(2000, shadowOf(activity).getLastIntentSenderRequest().requestCode);

        // Cancelling the resolution stores the opt-out; a later RESULT_OK clears it and connects.
        activity.onActivityResult(2000, Activity.RESULT_CANCELED, null);
        assertTrue(optedOut());
        activity.onActivityResult(2000, Activity.RESULT_OK, null);
        assertFalse(optedOut());
        assertTrue(activity.IsUserGCConnected());

        // Without a resolution the toast depends on the code: SERVICE_MISSING asks for a Play
        // update, and any other code, such as 8, gets the general message.
        activity.onConnectionFailed(new ConnectionResult(ConnectionResult.SERVICE_MISSING, null));
        assertEquals("Please update Google Play to login.", ShadowToast.getTextOfLatestToast());
        activity.onConnectionFailed(new ConnectionResult(8, null));
        assertEquals("There was a problem logging into Google Play Services.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void achievementsNeedAConnectionAndSignOutStoresTheOptOut() {
        activity.AuthenticateGCUser();
        // While connected, the unlock reaches the log and ShowAchievements starts the achievements
        // screen for request code 16001.
        activity.UnlockAchievement("first_day");
        activity.ShowAchievements();
        assertEquals(16001, shadowOf(activity).getNextStartedActivityForResult().requestCode);

        // Signing out both disconnects and stores the opt-out.
        activity.SignOutOfGameCenter();
        assertFalse(activity.IsUserGCConnected());
        assertTrue(optedOut());
        // While disconnected, unlocking and showing achievements must do nothing: no log entry and
        // no activity started.
        activity.UnlockAchievement("second_day");
        activity.ShowAchievements();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // The Games log, in order, shows the second unlock never reached the games API.
        assertEquals("[unlock first_day, signOut]", ShadowLog.getLogsForTag("Games").stream().map(log -> log.msg).toList().toString());
    }
}
