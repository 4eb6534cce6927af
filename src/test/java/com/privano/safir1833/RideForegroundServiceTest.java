/*
 * Drives RideForegroundService in Robolectric the way a launch does: saved preferences first, then
 * MainActivity, then the service intent that the activity started. The online tests spawn
 * stubs/dispatch.js under Node, read its stdout on a daemon thread into a queue, and write events
 * to its stdin, learning the port from its LISTENING line. Each event is followed by an unknown
 * marker action, and the test waits for the app's log of that marker before it checks the ride
 * notification, the MediaPlayer shadows and the wake locks. All field state is per test, and
 * tearDown stops the service and the Node process.
 */
package com.privano.safir1833;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.PowerManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;

/** The jobs of RideForegroundService, started as the app starts it, against the dispatch stand-in in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class RideForegroundServiceTest {

    /**
     * Id under which the service is expected to post ride, message, cancel and payment
     * notifications; the foreground notification is read through getLastForegroundNotification
     * instead.
     */
    private static final int RIDE_NOTIFICATION = 9999;

    /**
     * Every MediaPlayer the app creates, in creation order; synchronized because players may be
     * added from another thread while the test thread reads the list.
     */
    private final List<ShadowMediaPlayer> players = Collections.synchronizedList(new ArrayList<>());
    /**
     * Lines printed by the Node process; awaitDispatch consumes them, so a line skipped there is
     * gone for any later wait.
     */
    private final BlockingQueue<String> dispatchOutput = new LinkedBlockingQueue<>();
    private Application app;
    private Process dispatch;
    private PrintWriter dispatchInput;
    private ServiceController<RideForegroundService> service;
    /**
     * Counter for marker actions, which makes each send's marker distinct so that the log line of
     * an earlier marker cannot end a later wait.
     */
    private int syncs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Any data source gets a 1000 ms duration and no preparation delay, so the app's players
        // can load their raw resources and reach STARTED under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    @After
    public void tearDown() {
        // The service is destroyed first so its teardown runs while the Node process still exists;
        // the going-offline test sets service to null to avoid a second destroy.
        if (service != null) service.destroy();
        if (dispatch != null) dispatch.destroy();
    }

    /** Launches MainActivity as the launcher does and starts the service it asked for; returns onStartCommand's answer. */
    private int launch(String driverStatus, String socketUrl) {
        // uid 42 is the driver's room, both in the expected join line and in the room checks;
        // commit rather than apply writes the values before the service is built.
        app.getSharedPreferences("app", 0).edit()
                .putString("uid", "42")
                .putString("driver_status", driverStatus)
                .putString("socket_url", socketUrl)
                .commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        // Robolectric records this intent from MainActivity's onCreate instead of starting the
        // service, so the test builds the service itself from that same intent.
        Intent serviceIntent = shadowOf(app).getNextStartedService();
        assertEquals(RideForegroundService.class.getName(), serviceIntent.getComponent().getClassName());
        service = Robolectric.buildService(RideForegroundService.class, serviceIntent).create();
        // Called directly rather than through the controller so that the return value,
        // START_STICKY or START_NOT_STICKY, can be checked; startId is 1.
        return service.get().onStartCommand(serviceIntent, 0, 1);
    }

    /** Starts the dispatch stand-in, takes the driver online against it and waits for the room join. */
    private void goOnline() throws Exception {
        // stderr is merged into stdout, so error output also lands in dispatchOutput and is passed
        // over by the prefix matching.
        dispatch = new ProcessBuilder("node", "stubs/dispatch.js").redirectErrorStream(true).start();
        // Autoflush makes each println reach the process at once, which send relies on.
        dispatchInput = new PrintWriter(dispatch.getOutputStream(), true, StandardCharsets.UTF_8);
        Thread reader = new Thread(() -> {
            try (BufferedReader lines = new BufferedReader(
                    new InputStreamReader(dispatch.getInputStream(), StandardCharsets.UTF_8))) {
                // readLine returns null once the process closes its output, and that ends the
                // thread.
                for (String line; (line = lines.readLine()) != null; ) dispatchOutput.add(line);
            } catch (Exception ignored) {
                // the stand-in has gone
            }
        });
        // Daemon, so a reader blocked on a live process never keeps the JVM running.
        reader.setDaemon(true);
        reader.start();
        // The process prints LISTENING followed by its port; for example, LISTENING 40123 gives
        // 40123, which becomes the service's socket_url.
        String port = awaitDispatch("LISTENING ").substring("LISTENING ".length());
        assertEquals(Service.START_STICKY, launch("active", "http://127.0.0.1:" + port));
        // The join must name room 42, the uid that launch saved.
        assertEquals("connected {\"room\":42}", awaitDispatch("connected"));
    }

    private String awaitDispatch(String prefix) throws InterruptedException {
        // The 20 s timeout restarts for each line, so the wait fails only after 20 s with no
        // output at all; lines that don't match are dropped.
        for (String line; (line = dispatchOutput.poll(20, TimeUnit.SECONDS)) != null; ) {
            if (line.startsWith(prefix)) return line;
        }
        throw new AssertionError("the dispatch stand-in never printed " + prefix);
    }

    /** Sends an event, then an unknown one, and waits until the app has logged that: the first is handled by then. */
    private void send(String event) throws InterruptedException {
        dispatchInput.println(event);
        // Pre-increment means the first send uses sync1 and the second uses sync2.
        String marker = "sync" + ++syncs;
        dispatchInput.println("{\"action\":\"" + marker + "\"}");
        // The app logs unknown actions as UNKNOWN ACTION => name under TAXI_SERVICE; this relies
        // on events being handled in the order they were sent.
        awaitLogged("UNKNOWN ACTION => " + marker, "the app never handled " + event);
    }

    private static void awaitLogged(String message, String failure) throws InterruptedException {
        // Polls the log every 20 ms for up to 20 s, then fails with the given message.
        long end = System.currentTimeMillis() + 20000;
        while (!logged(message)) {
            assertTrue(failure, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    private static boolean logged(String message) {
        return ShadowLog.getLogsForTag("TAXI_SERVICE").stream().anyMatch(item -> item.msg.equals(message));
    }

    private Notification ride() {
        // Null when nothing has been posted under RIDE_NOTIFICATION, which the tests use to assert
        // that an event was ignored.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(RIDE_NOTIFICATION);
    }

    private void assertRide(String title, String text) {
        assertNotNull("no ride notification", ride());
        assertEquals(title, shadowOf(ride()).getContentTitle().toString());
        assertEquals(text, shadowOf(ride()).getContentText().toString());
    }

    /** The newest sound: it must be the given raw resource, started; and it must be the count-th. */
    private void assertSound(int count, int rawRes) {
        // count is the total number of players created so far, not only the started ones, so an
        // extra player made by an ignored event also fails.
        assertEquals(count, players.size());
        ShadowMediaPlayer last = players.get(count - 1);
        assertEquals(rawRes, last.getSourceResId());
        assertEquals(ShadowMediaPlayer.State.STARTED, last.getState());
    }

    @Test
    public void goingOnlineShowsTheOngoingNotificationHoldsAWakeLockAndJoinsTheRoom() throws Exception {
        goOnline();
        Notification foreground = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("راننده آنلاین", shadowOf(foreground).getContentTitle().toString());
        assertEquals("در حال دریافت سفرهای جدید", shadowOf(foreground).getContentText().toString());
        assertTrue((foreground.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertEquals("taxiapp:wakelock", shadowOf(wakeLock).getTag());
        assertTrue(wakeLock.isHeld());

        // the connection drops and the app starts the service again before it is back: one socket, one join
        dispatchInput.println("drop");
        awaitLogged("DISCONNECTED", "the app never saw the drop");
        // A second start command, startId 2, that arrives before the reconnect has finished.
        service.startCommand(0, 2);
        assertEquals("connected {\"room\":42}", awaitDispatch("connected"));
        // Any further connected line before 6 s of silence means that a second socket joined.
        for (String line; (line = dispatchOutput.poll(6, TimeUnit.SECONDS)) != null; ) {
            assertFalse("a second socket joined: " + line, line.startsWith("connected"));
        }
    }

    @Test
    public void anInactiveDriverStaysOfflineAndTheServiceStopsItself() {
        // Port 9 is never contacted: an inactive driver must not attempt a connection, which is
        // checked by the absence of the TRY SOCKET CONNECT log.
        assertEquals(Service.START_NOT_STICKY, launch("inactive", "http://127.0.0.1:9"));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertFalse(ShadowLog.getLogsForTag("TEST_APP").stream().anyMatch(item -> item.msg.equals("TRY SOCKET CONNECT")));
    }

    @Test
    public void aPrivateRideOfferIsShownOnlyForTheDriversRoom() throws Exception {
        goOnline();
        // Room 7 is not the driver's room 42, so this offer must leave no notification and create
        // no player.
        send("{\"room\":7,\"action\":\"new_service\",\"data\":{\"address\":\"a\",\"destination\":\"b\",\"amount\":\"1\"}}");
        assertNull(ride());
        assertTrue(players.isEmpty());

        send("{\"room\":42,\"action\":\"new_service\","
                + "\"data\":{\"address\":\"میدان آزادی\",\"destination\":\"تجریش\",\"amount\":\"250000\"}}");
        assertRide("سرویس اختصاصی جدید", "مبدا: میدان آزادی\nمقصد: تجریش\nکرایه: 250000 تومان");
        assertSound(1, R.raw.service);
        // After the offer, the newest wake lock is expected to carry the WAKEUP tag.
        assertEquals("taxiapp:WAKEUP", shadowOf(ShadowPowerManager.getLatestWakeLock()).getTag());
    }

    @Test
    public void aFreeRideOfferIsShownAndAStatusChangeOnlySounds() throws Exception {
        goOnline();
        // Free-ride events use room 1, not the driver's room, and are still expected to be
        // handled.
        send("{\"room\":1,\"action\":\"free_service_status_changed\"}");
        assertSound(1, R.raw.free);
        assertNull(ride());

        send("{\"room\":1,\"action\":\"new_free_service\",\"data\":{\"address\":\"ونک\",\"destination\":\"پونک\",\"amount\":\"90000\"}}");
        assertRide("سرویس آزاد جدید", "مبدا: ونک\nمقصد: پونک\nکرایه: 90000 تومان");
        assertSound(2, R.raw.free);
    }

    @Test
    public void aPassengerMessageIsShown() throws Exception {
        goOnline();
        send("{\"room\":42,\"action\":\"new_message\",\"data\":{\"content\":\"دم در هستم\"}}");
        assertRide("پیام جدید", "دم در هستم");
        assertSound(1, R.raw.message);
    }

    @Test
    public void cancelAndOnlinePaymentAreShownOnlyWithDataForTheDriversRoom() throws Exception {
        goOnline();
        // The first two lack data and the third is for room 7, so all three must be ignored.
        send("{\"room\":42,\"action\":\"cancel_service\"}");
        send("{\"room\":42,\"action\":\"customer_changed_payement_method\"}");
        send("{\"room\":7,\"action\":\"cancel_service\",\"data\":{}}");
        assertNull(ride());
        assertTrue(players.isEmpty());

        send("{\"room\":42,\"action\":\"cancel_service\",\"data\":{}}");
        assertRide("انصراف از سرویس", "سرویس شما توسط مسافر کنسل گردید");
        assertSound(1, R.raw.cancel);

        send("{\"room\":42,\"action\":\"customer_changed_payement_method\",\"data\":{}}");
        assertRide("پرداخت آنلاین سرویس", "هزینه سرویس به صورت آنلاین واریز گردید");
        assertSound(2, R.raw.pay);
    }

    @Test
    public void anUnknownActionIsOnlyLogged() throws Exception {
        goOnline();
        send("{\"room\":42,\"action\":\"new_rating\",\"data\":{}}");
        assertTrue(logged("UNKNOWN ACTION => new_rating"));
        assertNull(ride());
        assertTrue(players.isEmpty());
    }

    @Test
    public void theNotificationsOpenMainActivity() throws Exception {
        goOnline();
        // getSavedIntent returns the intent the PendingIntent was made from.
        Intent open = shadowOf(shadowOf(service.get()).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());

        send("{\"room\":42,\"action\":\"new_message\",\"data\":{\"content\":\"سلام\"}}");
        Intent accept = shadowOf(ride().fullScreenIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), accept.getComponent().getClassName());
        assertEquals("accept", accept.getStringExtra("action"));
        // A message notification also carries the accept action, with ride_id 0 as a string.
        assertEquals("0", accept.getStringExtra("ride_id"));
    }

    @Test
    public void goingOfflineDisconnectsAndReleasesTheWakeLock() throws Exception {
        goOnline();
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        service.destroy();
        // Cleared so that tearDown does not destroy the service a second time.
        service = null;
        // The Node process prints disconnect when the client leaves.
        assertTrue(awaitDispatch("disconnect").startsWith("disconnect"));
        assertFalse(wakeLock.isHeld());
    }
}
