/*
 * Keeps a Socket.IO connection open in a foreground service while the stored driver status is
 * "active", and turns incoming "api_service" events into sounds, screen wake-ups and heads-up
 * notifications. onCreate creates the notification channel, takes a partial wake lock and posts
 * the ongoing notification before any socket work. onStartCommand checks the status again on every
 * start and stops the service unless it is "active". connectSocket builds the client and registers
 * all listeners, and its connect listener joins a room named by the stored "uid". Settings come
 * from the private "app" SharedPreferences file, and onDestroy releases the socket and wake lock.
 */
package com.privano.safir1833;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.net.URISyntaxException;

import org.json.JSONObject;

/**
 * Silences deprecation warnings for the whole class, which includes constants such as
 * PowerManager.FULL_WAKE_LOCK used in wakeUpScreen.
 */
@SuppressWarnings("deprecation")
public class RideForegroundService extends Service {

    /**
     * Tag for the disconnect, action/room/data and unknown-action logs; most other log lines use
     * "TEST_APP" instead.
     */
    private static final String TAG = "TAXI_SERVICE";
    /**
     * Shared by the ongoing foreground notification and every ride notification, so on API 26+
     * both take the importance, sound and lock-screen visibility set in createNotificationChannel.
     */
    private static final String CHANNEL_ID = "taxi_driver_channel";
    /**
     * Id of the ongoing notification passed to startForeground; it differs from the 9999 used by
     * showRideNotification, so ride alerts never replace it.
     */
    private static final int FOREGROUND_ID = 5001;

    /**
     * Replaced each time connectSocket builds a client; the listeners read this field, so they
     * always emit on the current instance.
     */
    private Socket socket;
    /**
     * Holds at most one playing sound: playSound releases the previous player before creating
     * another, and the completion listener clears the field once a sound ends.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Partial lock taken in onCreate with no timeout and held until onDestroy releases it.
     */
    private PowerManager.WakeLock wakeLock;

    /**
     * Set while connectSocket builds a client and cleared only by the disconnect listener or a
     * malformed URL; while it is true, every later connectSocket call returns at once.
     */
    private boolean isConnecting = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // The channel must exist before startForeground posts a notification on it on API 26+, so
        // this call comes first.
        createNotificationChannel();
        acquireWakeLock();
        // Goes before the status check, so the service is in the foreground even when no socket is
        // opened afterwards.
        startForeground(FOREGROUND_ID, createForegroundNotification());

        // 🔒 چک وضعیت راننده

        SharedPreferences prefs =
                getSharedPreferences("app", MODE_PRIVATE);

        // An empty default means a missing key counts as not active.
        String status =
                prefs.getString(
                        "driver_status",
                        ""
                );


        if (status != null) {

            // Any value but "active", including the empty default, returns before connectSocket,
            // leaving the foreground notification up with no socket until onStartCommand runs its
            // own check.
            if (!status.equals("active")) {

                Log.e(
                        "TEST_APP",
                        "DRIVER INACTIVE - SOCKET BLOCKED"
                );

                return;
            }

            connectSocket();

        } else {

            connectSocket();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {




        SharedPreferences prefs =
                getSharedPreferences(
                        "app",
                        MODE_PRIVATE
                );

        // The default here is "inactive", so a missing key also stops the service.
        String driverStatus =
                prefs.getString(
                        "driver_status",
                        "inactive"
                );

        Log.e(
                "TEST_APP",
                "DRIVER STATUS => "
                        + driverStatus
        );

        if (!driverStatus.equals("active")) {

            Log.e(
                    "TEST_APP",
                    "DRIVER INACTIVE"
            );

            // Stops the service on every start request while the status is not "active", even if
            // onCreate already ran.
            stopSelf();

            // START_NOT_STICKY keeps the system from recreating a service that was stopped for an
            // inactive driver.
            return START_NOT_STICKY;
        }


        // Rebuilds the client only when none exists or it is not connected; connectSocket also
        // returns early while an earlier attempt is still marked in progress.
        if (socket == null || !socket.connected()) {
            connectSocket();
        }

        Log.e("TEST_APP", "SERVICE onStartCommand");

        // Read here only for logging; the room join reads the uid again inside the connect
        // listener.
        String uid = prefs.getString("uid", "");
        Log.e("TEST_APP", "SERVICE UID => " + uid);

        // START_STICKY asks the system to recreate the service after it is killed, and onCreate
        // then runs its status check again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (socket != null) {
                // Removing every listener first means the disconnect listener does not run while
                // the service is torn down.
                socket.off();
                socket.disconnect();
                socket.close();
            }

            // The lock is null when acquireWakeLock found no PowerManager, and releasing a
            // reference-counted lock that is not held throws, so both checks come first.
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    /**
     * Maps an action name to a raw sound resource and plays it once; an unknown name, such as
     * "free_service_status_changed", maps to 0 and plays nothing.
     */
    private void playSound(String action) {

        try {

            // Stops and frees the player left by an earlier sound that has not finished, so only
            // one MediaPlayer exists at a time.
            if (mediaPlayer != null) {

                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }

                mediaPlayer.release();

                mediaPlayer = null;
            }


            // 0 marks "no mapping", because generated resource ids are never 0.
            int soundRes = 0;


            switch (action) {

                case "new_service":

                    soundRes = R.raw.service;

                    break;


                case "cancel_service":

                    soundRes = R.raw.cancel;

                    break;


                case "new_message":

                    soundRes = R.raw.message;

                    break;


                case "new_free_service":

                    soundRes = R.raw.free;

                    break;


                // Every case name matches the action string its caller passes, so the cancel and
                // payment handlers play their own sounds.
                case "customer_changed_payement_method":


                    soundRes = R.raw.pay;

                    break;
            }


            if (soundRes == 0) {
                return;
            }


            // create returns null when the resource cannot be prepared; the next call then throws,
            // and the catch block logs it without playing anything.
            mediaPlayer =
                    MediaPlayer.create(
                            this,
                            soundRes
                    );


            mediaPlayer.setLooping(false);


            // Releasing in the listener and clearing the field means the next playSound call finds
            // null and skips its own release.
            mediaPlayer.setOnCompletionListener(
                    mp -> {

                        mp.release();

                        mediaPlayer = null;
                    }
            );


            mediaPlayer.start();

        } catch (Exception e) {

            e.printStackTrace();
        }
    }
    /**
     * Turns the screen on briefly so a new alert is visible on a sleeping device.
     */
    private void wakeUpScreen() {

        try {

            PowerManager pm =
                    (PowerManager)
                            getSystemService(
                                    POWER_SERVICE
                            );

            if (pm == null) return;

            // FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP switches the screen on, and
            // ON_AFTER_RELEASE keeps it lit for a while after the lock ends.
            PowerManager.WakeLock wl =
                    pm.newWakeLock(
                            PowerManager.FULL_WAKE_LOCK
                                    | PowerManager.ACQUIRE_CAUSES_WAKEUP
                                    | PowerManager.ON_AFTER_RELEASE,
                            "taxiapp:WAKEUP"
                    );

            // The 5000 ms timeout releases the lock by itself, which is why the local is not kept
            // in a field.
            wl.acquire(5000);

        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Emits "connected" with the stored uid as a string room value; it is called only when the
     * freshly built client already reports a connection.
     */
    private void joinRoom() {

        SharedPreferences prefs =
                getSharedPreferences(
                        "app",
                        MODE_PRIVATE
                );

        String uid =
                prefs.getString(
                        "uid",
                        ""
                );

        Log.e("TEST_APP", "JOIN ROOM => " + uid);

        try {

            // JSONObject.put declares JSONException, which is caught and printed.
            socket.emit(
                    "connected",
                    new JSONObject()
                            .put("room", uid)
            );

        } catch (Exception e) {

            e.printStackTrace();
        }
    }


    /**
     * Builds a new Socket.IO client, registers all listeners and starts connecting; synchronized
     * together with isConnecting, so only one build runs at a time.
     */
    private synchronized void connectSocket() {

        // ❌ جلوگیری از connect همزمان
        if (isConnecting) {
            return;
        }

        // ✅ اگر connected هست
        if (socket != null && socket.connected()) {
            // An already connected client is kept as it is, so repeat calls never tear down a live
            // connection.
            return;
        }

        try {

            // Set before the client is built and left set after connect() returns; only a
            // disconnect or a malformed URL clears it.
            isConnecting = true;

            IO.Options options =
                    new IO.Options();

            // Reconnection is effectively unlimited (Integer.MAX_VALUE attempts), with a 3000 ms
            // delay between attempts and a 20000 ms connect timeout.
            options.reconnection = true;
            options.reconnectionAttempts =
                    Integer.MAX_VALUE;

            options.reconnectionDelay = 3000;
            options.timeout = 20000;

            // The old client's listeners are removed and the client closed before the field is
            // overwritten, so its callbacks cannot fire alongside the new ones.
            if (socket != null) {
                socket.off();
                socket.close();
            }

            // The URL comes from the "socket_url" preference with a built-in fallback; a malformed
            // URL throws URISyntaxException, which the catch at the end of this method handles.
            socket = IO.socket(
                    getSharedPreferences("app", MODE_PRIVATE).getString("socket_url", "https://203.0.113.10:8080"),
                    options
            );


            // CONNECT
            socket.on(
                    Socket.EVENT_CONNECT,
                    args -> {

                        // Runs on every connect, automatic reconnects included, so the room is
                        // joined again after each drop.
                        Log.e(
                                "TEST_APP",
                                "SOCKET CONNECTED"
                        );

                        SharedPreferences prefs =
                                getSharedPreferences(
                                        "app",
                                        MODE_PRIVATE
                                );

                        String uid =
                                prefs.getString(
                                        "uid",
                                        ""
                                );

                        Log.e(
                                "TEST_APP",
                                "JOIN UID => "
                                        + uid
                        );

                        try {

                            // The room is sent as a number here: a uid of "42" is sent as 42,
                            // while an empty or non-numeric uid makes parseInt throw, the catch
                            // prints it, and no room is joined.
                            socket.emit(
                                    "connected",
                                    new JSONObject()
                                            .put(
                                                    "room",
                                                    Integer.parseInt(uid)
                                            )
                            );

                            Log.e(
                                    "TEST_APP",
                                    "JOIN ROOM => "
                                            + uid
                            );

                        } catch (Exception e) {

                            e.printStackTrace();
                        }
                    }
            );


            // ERROR
            socket.on(
                    Socket.EVENT_CONNECT_ERROR,
                    args -> Log.e(
                            "TEST_APP",
                            "CONNECT ERROR"
                    )
            );

            // Listens for an event literally named "error", separate from the library's
            // connect-error event above.
            socket.on(
                    "error",
                    args -> Log.e(
                            "TEST_APP",
                            "SOCKET ERROR"
                    )
            );

            socket.on(
                    Socket.EVENT_DISCONNECT,
                    args -> {

                        Log.e(
                                TAG,
                                "DISCONNECTED"
                        );

                        // Clearing the flag here lets a later onStartCommand rebuild the client
                        // after a disconnect.
                        isConnecting = false;
                    }
            );


            // JOIN
            if (socket.connected()) {

                Log.e(
                        "TEST_APP",
                        "ALREADY CONNECTED -> JOIN ROOM"
                );

                // Otherwise the connect listener joins the room once the connection is made.
                joinRoom();
            }


            // SOCKET DATA
            socket.on(
                    "api_service",
                    args -> {


                        /*
                        ===============================
                         RAW NOTIFICATION LOG
                        ===============================
                        */

                        try {

                            // This first block only logs the raw payload, room and action; the
                            // second block below reads the same payload again and dispatches on
                            // it.
                            if (args.length > 0) {

                                Log.e(
                                        "TEST_APP",
                                        "RAW DATA => "
                                                + String.valueOf(args[0])
                                );


                                // A payload that is not a JSONObject throws ClassCastException,
                                // which the matching catch prints.
                                JSONObject raw =
                                        (JSONObject) args[0];


                                // String.valueOf turns a missing room into the text "null", which
                                // never matches a numeric uid; a numeric room 42 becomes "42".
                                String room =
                                        String.valueOf(
                                                raw.opt("room")
                                        );


                                String action =
                                        raw.optString(
                                                "action",
                                                ""
                                        );


                                Log.e(
                                        "TEST_APP",
                                        "ROOM => " + room
                                );


                                Log.e(
                                        "TEST_APP",
                                        "ACTION => " + action
                                );
                            }

                        } catch (Exception e) {

                            e.printStackTrace();
                        }


                        try {
                            // An empty event carries nothing to act on.
                            if (args.length == 0) return;

                            JSONObject obj =
                                    (JSONObject) args[0];

                            String action =
                                    obj.optString("action", "");

                            String room =
                                    String.valueOf(obj.opt("room"));

                            // data is null when the key is missing or is not an object; each
                            // branch checks it before reading fields.
                            JSONObject data =
                                    obj.optJSONObject("data");

                            Log.e(TAG, "ACTION => " + action);
                            Log.e(TAG, "ROOM => " + room);
                            Log.e(TAG, "DATA => " + data);

                            // ===== PRIVATE =====

                            if (action.equals("new_message")) {


                                // Message alerts are shown to this driver whatever the room value
                                // is.
                                playSound(
                                        "new_message"
                                );


                                wakeUpScreen();


                                String body = "";


                                if (data != null) {

                                    body =
                                            data.optString(
                                                    "content",
                                                    ""
                                            );
                                }


                                showRideNotification(

                                        "پیام جدید",

                                        body,

                                        "0"
                                );
                            } else if (action.equals("new_service")) {

                                String address = "";
                                String destination = "";
                                String amount = "";

                                if (data != null) {
                                    address = data.optString("address", "");
                                    destination = data.optString("destination", "");
                                    amount = data.optString("amount", "");
                                }

                                SharedPreferences prefs =
                                        getSharedPreferences("app", MODE_PRIVATE);

                                String uid = prefs.getString("uid", "");

                                Log.e("TEST_APP", "UID => " + uid);
                                Log.e("TEST_APP", "ROOM => " + room);

                                // Both sides are trimmed, so room 42 matches a stored uid of " 42
                                // "; a service addressed to another room is only logged.
                                if (room.trim().equals(uid.trim())) {

                                    Log.e("TEST_APP", "PRIVATE SERVICE MATCHED");

                                    playSound("new_service");
                                    wakeUpScreen();

                                    // Three lines built from the address, destination and amount
                                    // fields, each falling back to an empty string when data is
                                    // missing.
                                    String body =

                                            "مبدا: " + address +

                                            "\nمقصد: " + destination +

                                            "\nکرایه: " + amount + " تومان";

                                    // Every call passes "0" as the ride id, so the accept and
                                    // reject intents carry the same id for every ride.
                                    showRideNotification(

                                            "سرویس اختصاصی جدید",

                                            body,

                                            "0"

                                    );
                                }

                            }

                            else if (action.equals("free_service_status_changed")) {



                                // A status change only plays the free-service sound, with no
                                // wake-up or notification.
                                playSound("new_free_service");

                            }

                            else if (action.equals("new_free_service")) {


                                // Free services are shown to every connected driver, with no room
                                // check.
                                String address = "";
                                String destination = "";
                                String amount = "";

                                if (data != null) {

                                    address =
                                            data.optString(
                                                    "address",
                                                    ""
                                            );

                                    destination =
                                            data.optString(
                                                    "destination",
                                                    ""
                                            );

                                    amount =
                                            data.optString(
                                                    "amount",
                                                    ""
                                            );
                                }

                                playSound(
                                        "new_free_service"
                                );

                                wakeUpScreen();

                                String body =

                                        "مبدا: " + address +

                                                "\nمقصد: " + destination +

                                                "\nکرایه: " + amount + " تومان";

                                showRideNotification(

                                        "سرویس آزاد جدید",
                                        body,
                                        "0"
                                );

                            }


                            else if (action.equals("cancel_service")) {

                                // A cancel is acted on only when a data object is present,
                                // although only the room value is compared.
                                if (data != null) {

                                    SharedPreferences prefs =

                                            getSharedPreferences(
                                                    "app",
                                                    MODE_PRIVATE
                                            );


                                    String uid =

                                            prefs.getString(
                                                    "uid",
                                                    ""
                                            );


                                    if (room.trim().equals(uid.trim())) {

                                        playSound(
                                                "cancel_service"
                                        );


                                        wakeUpScreen();


                                        showRideNotification(
                                                "انصراف از سرویس",
                                                "سرویس شما توسط مسافر کنسل گردید",
                                                "0"

                                        );
                                    }
                                }

                            }

                            else if (action.equals("customer_changed_payement_method")) { // change pay





                                // Same rule as cancel: needs a data object and a room equal to the
                                // stored uid.
                                if (data != null) {

                                    SharedPreferences prefs =

                                            getSharedPreferences(
                                                    "app",
                                                    MODE_PRIVATE
                                            );


                                    String uid =

                                            prefs.getString(
                                                    "uid",
                                                    ""
                                            );


                                    if (room.trim().equals(uid.trim())) {

                                        playSound(
                                                "customer_changed_payement_method"
                                        );


                                        wakeUpScreen();


                                        showRideNotification(
                                                "پرداخت آنلاین سرویس",
                                                "هزینه سرویس به صورت آنلاین واریز گردید",
                                                "0"

                                        );
                                    }
                                }

                            }


                            else {

                                // Any action not handled above, including an empty one, is only
                                // logged.
                                Log.e(
                                        TAG,
                                        "UNKNOWN ACTION => "
                                                + action
                                );
                            }

                        } catch (Exception e) {

                            e.printStackTrace();
                        }

                    }
            );


            Log.e(
                    "TEST_APP",
                    "TRY SOCKET CONNECT"
            );

            // connect() returns at once; the outcome arrives through the connect, error and
            // disconnect listeners registered above.
            socket.connect();

        } catch (URISyntaxException e) {

            // Clears the flag so a later call can retry with a corrected URL.
            isConnecting = false;

            e.printStackTrace();
        }
    }


    /**
     * Channels exist only on API 26+, so on older versions nothing is created and the channel id
     * given to the builders has no effect.
     */
    private void createNotificationChannel() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationManager manager =
                    getSystemService(NotificationManager.class);

            if (manager == null) return;

            // IMPORTANCE_HIGH lets the channel's notifications pop up as heads-up alerts; after
            // the channel exists, calling createNotificationChannel again does not change its
            // importance or sound.
            NotificationChannel channel =
                    new NotificationChannel(
                            CHANNEL_ID,
                            "Taxi Driver Service",
                            NotificationManager.IMPORTANCE_HIGH
                    );

            channel.setDescription(
                    "Driver background service"
            );

            channel.enableVibration(true);

            Uri soundUri =
                    RingtoneManager.getDefaultUri(
                            RingtoneManager.TYPE_NOTIFICATION
                    );

            AudioAttributes audioAttributes =
                    new AudioAttributes.Builder()

                            .setUsage(
                                    AudioAttributes
                                            .USAGE_NOTIFICATION
                            )

                            .build();

            channel.setSound(
                    soundUri,
                    audioAttributes
            );

            channel.setLockscreenVisibility(
                    Notification.VISIBILITY_PUBLIC
            );

            manager.createNotificationChannel(channel);
        }
    }

    private Notification createForegroundNotification() {

        // Opens the app's launch activity, falling back to MainActivity when the package reports
        // none.
        Intent intent =
                getPackageManager()
                        .getLaunchIntentForPackage(
                                getPackageName()
                        );

        if (intent == null) {

            intent = new Intent(
                    this,
                    MainActivity.class
            );
        }

        intent.setFlags(

                Intent.FLAG_ACTIVITY_NEW_TASK |

                        Intent.FLAG_ACTIVITY_CLEAR_TOP
        );


        // Request code 100 differs from the 1 and 2 used for the ride actions, so the three
        // PendingIntents do not overwrite one another; FLAG_IMMUTABLE states the mutability that
        // newer Android versions require.
        PendingIntent pi =

                PendingIntent.getActivity(

                        this,

                        100,

                        intent,

                        PendingIntent.FLAG_UPDATE_CURRENT |

                                PendingIntent.FLAG_IMMUTABLE
                );


        // Ongoing, so the user cannot swipe it away while the service runs; the same PendingIntent
        // serves as both the tap target and the full-screen intent.
        return new NotificationCompat.Builder(

                this,

                CHANNEL_ID
        )

                .setContentTitle(

                        "راننده آنلاین"

                )


                .setContentText(

                        "در حال دریافت سفرهای جدید"

                )


                .setSmallIcon(

                        R.drawable.ic_notification

                )


                .setPriority(

                        NotificationCompat.PRIORITY_HIGH

                )


                .setCategory(

                        NotificationCompat.CATEGORY_CALL

                )


                .setVisibility(

                        NotificationCompat.VISIBILITY_PUBLIC

                )


                .setSound(

                        RingtoneManager.getDefaultUri(

                                RingtoneManager.TYPE_NOTIFICATION

                        )
                )


                .setFullScreenIntent(

                        pi,

                        true
                )


                .setOngoing(true)


                .setContentIntent(pi)


                .build();
    }

    /**
     * Posts a high-priority alert whose full-screen intent opens MainActivity with action "accept"
     * and whose single button sends "reject", both carrying the given ride id.
     */
    private void showRideNotification(String title, String body, String rideId) {

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // اکشن پذیرش
        Intent acceptIntent = new Intent(this, MainActivity.class);
        acceptIntent.putExtra("action", "accept");
        acceptIntent.putExtra("ride_id", rideId);
        // FLAG_UPDATE_CURRENT with fixed request code 1 means each call replaces the extras of the
        // pending accept intent instead of adding a new one.
        PendingIntent acceptPending = PendingIntent.getActivity(
                this,
                1,
                acceptIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // اکشن رد
        Intent rejectIntent = new Intent(this, MainActivity.class);
        rejectIntent.putExtra("action", "reject");
        rejectIntent.putExtra("ride_id", rideId);
        // Request code 2 keeps the reject intent apart from the accept intent, which targets the
        // same activity.
        PendingIntent rejectPending = PendingIntent.getActivity(
                this,
                2,
                rejectIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // Auto-cancel and not ongoing, so a tap or swipe dismisses it, unlike the foreground
        // notification.
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(body) // متن داخل ناتیفیکیشن فقط body
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body).setBigContentTitle(title))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setSound(soundUri)
                .setFullScreenIntent(acceptPending, true) // اکشن پذیرش
                .addAction(R.drawable.ic_notification, "رد", rejectPending) // اکشن رد
                .setAutoCancel(true)
                .setOngoing(false)
                .build();

        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager != null) {
            // The fixed id 9999 means each new alert replaces the one before it, so only the
            // latest ride notice is shown.
            manager.notify(9999, notification);
        }
    }
    /**
     * Keeps the CPU running with the screen off so socket events are still handled; the lock has
     * no timeout and stays held until onDestroy releases it.
     */
    private void acquireWakeLock() {
        PowerManager powerManager =
                (PowerManager) getSystemService(
                        POWER_SERVICE
                );

        // Without a PowerManager the field stays null, which onDestroy checks before releasing.
        if (powerManager == null) return;

        wakeLock =
                powerManager.newWakeLock(
                        PowerManager.PARTIAL_WAKE_LOCK,
                        "taxiapp:wakelock"
                );

        wakeLock.acquire();
    }
}
