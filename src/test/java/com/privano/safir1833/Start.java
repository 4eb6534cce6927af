/*
 * Runs one Robolectric session of the app for inspection. Driver state is copied from system
 * properties into the app preferences, MainActivity is launched, and the service it asked for is
 * created and started. Until the seconds property runs out, a loop prints each new notification
 * and each started sound, ending early if the service stops itself. The service is then destroyed,
 * and the run reports whether the wake lock it captured is still held.
 */
package com.privano.safir1833;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.PowerManager;
import android.service.notification.StatusBarNotification;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;

/**
 * Runs the app in its host, Robolectric, as its users start it, and prints what the driver would see and hear.
 * The logged-in driver's state comes from the properties socket_url, uid and driver_status; it runs for seconds.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        // Runs this class's own test method under JUnit so the Robolectric runner sets up the
        // Android environment; exit code 1 marks a failure.
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        // A missing property gives null, and putString with null removes that key.
        app.getSharedPreferences("app", 0).edit()
                .putString("socket_url", System.getProperty("socket_url"))
                .putString("uid", System.getProperty("uid"))
                .putString("driver_status", System.getProperty("driver_status"))
                .commit();
        List<ShadowMediaPlayer> players = Collections.synchronizedList(new ArrayList<>());
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

        Robolectric.buildActivity(MainActivity.class).setup();
        Intent intent = shadowOf(app).getNextStartedService();
        ServiceController<RideForegroundService> service =
                Robolectric.buildService(RideForegroundService.class, intent).create();
        // Taken after create but before startCommand, so wake locks made later do not replace this
        // reference.
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        service.startCommand(0, 1);

        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // Identity set shared by notifications and players: each object is printed once, while a
        // newly built notification for the same id prints again.
        Set<Object> shown = Collections.newSetFromMap(new IdentityHashMap<>());
        // For example, -Dseconds=30 sets a deadline 30000 ms from now.
        long end = System.currentTimeMillis() + 1000 * Long.getLong("seconds");
        boolean stopped = false;
        while (!stopped && System.currentTimeMillis() < end) {
            for (StatusBarNotification posted : notifications.getActiveNotifications()) {
                Notification notification = posted.getNotification();
                if (shown.add(notification)) {
                    System.out.println("NOTIFICATION " + posted.getId() + " " + shadowOf(notification).getContentTitle()
                            + " | " + shadowOf(notification).getContentText());
                }
            }
            // Copies the list first, since other threads may add players while the loop runs.
            for (ShadowMediaPlayer player : players.toArray(new ShadowMediaPlayer[0])) {
                if (player.getState() == ShadowMediaPlayer.State.STARTED && shown.add(player)) {
                    System.out.println("SOUND " + app.getResources().getResourceEntryName(player.getSourceResId()));
                }
            }
            // Checked every 50 ms so the loop also ends when the service stops itself, as it does
            // for an inactive driver.
            stopped = shadowOf(service.get()).isStoppedBySelf();
            Thread.sleep(50);
        }
        System.out.println(stopped ? "SERVICE STOPPED ITSELF" : "GOING OFFLINE");
        // Destroying the service is how the session goes offline, and the next line shows whether
        // that released the wake lock.
        service.destroy();
        System.out.println("WAKE LOCK HELD " + wakeLock.isHeld());
    }
}
