/*
 * Runs TalterelMainActivity under Robolectric as a scripted session, printing each call and what
 * it returns. At the end it prints the alarms still pending, the notifications showing and the
 * last activity started for a result. Storage stats for both the data and external directories are
 * copied from the real disk before the activity starts, so free-space queries return real-sized
 * numbers. Time moves only on wait: the main looper is advanced, alarms due by then are fired, and
 * waitedMs keeps the running total for every later due-time check.
 */
package com.talterel.officespace;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.lang.reflect.Method;
import java.time.Duration;

/**
 * The host's part, as the Unity engine on an Android device would do it: launches the activity,
 * calls its public methods by name from -Dcalls ("Method:arg:arg;..."), and delivers due alarms
 * on "wait:SECONDS". "grant:PERMISSION" grants a permission to the app. Not a test: it asserts
 * nothing and runs only when named, e.g. mvn -q test -Dtest=UnityHost -Dcalls=...
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {
    @Test
    public void run() throws Exception {
        // The device's storage: this machine's file system, in 4096-byte blocks.
        File disk = new File(System.getProperty("user.dir"));
        // Both directories get the same stats, so GetTotalBytesAvailable reads the same numbers
        // whether or not the storage permission is granted.
        for (File dir : new File[] {Environment.getDataDirectory(), Environment.getExternalStorageDirectory()}) {
            // Block counts are ints, which covers disks up to 2^31 blocks of 4096 bytes, about 8
            // TiB; usable space fills the available-blocks slot.
            ShadowStatFs.registerStats(dir, (int) (disk.getTotalSpace() / 4096),
                    (int) (disk.getFreeSpace() / 4096), (int) (disk.getUsableSpace() / 4096));
        }
        // setup() takes the activity through create, start and resume before any scripted call.
        TalterelMainActivity activity = Robolectric.buildActivity(TalterelMainActivity.class).setup().get();
        ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
        // Total time waited so far, in ms; it is added to the wall clock whenever the script
        // decides which alarms are due or how far off they are.
        long waitedMs = 0;

        // Calls are split on ';' and their fields on ':', so neither character can appear inside
        // an argument.
        for (String call : System.getProperty("calls", "").split(";")) {
            String[] fields = call.split(":");
            // Empty entries, from a trailing ';' or from no -Dcalls at all, are skipped.
            if (fields[0].isEmpty()) {
                continue;
            }
            if (fields[0].equals("wait")) {
                long seconds = Long.parseLong(fields[1]);
                waitedMs += seconds * 1000;
                // Runs the main-looper tasks that come due within the waited span.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
                for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
                    // For example, wait:5 then wait:10 makes waitedMs 15000, so an alarm set for
                    // 12 s after start is fired on the second wait, not the first.
                    if (alarm.triggerAtTime <= System.currentTimeMillis() + waitedMs) {
                        alarms.fireAlarm(alarm);
                    }
                }
                // Runs the broadcasts the fired alarms sent, so their notifications exist before
                // the next call.
                shadowOf(Looper.getMainLooper()).idle();
                System.out.println("waited " + fields[1] + " s");
                continue;
            }
            if (fields[0].equals("grant")) {
                shadowOf(activity.getApplication()).grantPermissions(fields[1]);
                System.out.println("granted " + fields[1]);
                continue;
            }
            Method method = null;
            // getMethods also lists public methods inherited from Activity; when several share the
            // name and argument count, the last one listed wins.
            for (Method m : TalterelMainActivity.class.getMethods()) {
                if (m.getName().equals(fields[0]) && m.getParameterCount() == fields.length - 1) {
                    method = m;
                }
            }
            if (method == null) {
                System.out.println("no public method " + fields[0] + " with " + (fields.length - 1) + " arguments");
                continue;
            }
            Object[] args = new Object[fields.length - 1];
            for (int i = 0; i < args.length; i++) {
                // Only int parameters are parsed; every other parameter receives the raw text, so
                // ScheduleLocalNotification:hi:60 passes "hi" and 60.
                args[i] = method.getParameterTypes()[i] == int.class ? Integer.valueOf(fields[i + 1]) : fields[i + 1];
            }
            // An exception from the call, or from parsing an int above, ends the run.
            Object result = method.invoke(activity, args);
            System.out.println(call + (method.getReturnType() == void.class ? "" : " -> " + result));
        }

        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            // Remaining time is measured against the same wall clock plus waitedMs that decided
            // which alarms fired.
            System.out.println("pending alarm " + intent.getIntExtra("messageId", 0)
                    + " '" + intent.getStringExtra("message") + "' in "
                    + (alarm.triggerAtTime - System.currentTimeMillis() - waitedMs) / 1000 + " s");
        }
        for (StatusBarNotification shown : activity.getSystemService(NotificationManager.class).getActiveNotifications()) {
            Notification n = shown.getNotification();
            System.out.println("notification " + shown.getId() + " '" + n.extras.getString(Notification.EXTRA_TITLE)
                    + "': " + n.extras.getString(Notification.EXTRA_TEXT));
        }
        IntentForResult started = null;
        // Drains the record of activities started for a result, keeping only the last.
        for (IntentForResult next; (next = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            started = next;
        }
        if (started != null) {
            System.out.println("started activity " + started.intent.getAction() + " for result " + started.requestCode);
        }
    }
}
