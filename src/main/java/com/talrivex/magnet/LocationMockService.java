/*
 * Runs a foreground service that feeds a mocked position to both the GPS and the network location
 * providers while it is in RunState. Each start intent carries a packed position. It goes to the
 * GPS provider first, and only if that provider accepts it is a copy given to the network provider
 * and shown in the notification. A background HandlerThread re-feeds both providers about every
 * 300 ms for as long as isRun() holds, and sends any failure back to ServiceHandler, which calls
 * stop(). Each state change is broadcast on BroadcastChannel, with the new state under
 * BroadcastStateTag.
 */
package com.talrivex.magnet;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.util.UUID;

public class LocationMockService extends Service {

    /**
     * Action of the state broadcasts sent by setState. BroadcastLocationTag is a different kind of
     * key: it names the four-double position array inside the start intents built by
     * LocationUtils.packLocation.
     */
    public static final String BroadcastChannel = "com.talrivex.magnet.LocationMockService";
    public static final String BroadcastLocationTag = "location";
    public static final String BroadcastStateTag = "state";

    /**
     * These are the only two values state_ takes. The service begins in StopState and moves to
     * RunState at the end of a successful start().
     */
    public static final int StopState = 0;
    public static final int RunState = 1;
    public static final String TAG = "LocationMockService";

    private static final String ChannelName = "locationMockNotificationChannel";
    private static final String ChannelId = "locationMockNotificationChannelId";
    /**
     * The same id goes to startForeground on every update and to cancel in stop(), so each update
     * replaces the one notification.
     */
    private static final int NotificationId = 1234;
    private static final String NotificationTitle = "MockLocation is running";
    /**
     * Drawable id found by name on the first notification and cached in a static field. If the
     * lookup finds nothing it stays 0 and is looked up again next time.
     */
    private static int LocationMockIcon = 0;

    /**
     * Pause the updater thread sleeps before each tick, so the providers are re-fed about every
     * 300 ms plus the time the tick itself takes.
     */
    private static final int IntervalUpdateMsec = 300;

    private LocationMockProvider gpsProvider_ = null;
    private LocationMockProvider networkProvider_ = null;

    private int state_ = StopState;
    private HandlerThread handlerThread_ = null;
    private Handler updaterHandler_ = null;
    /**
     * Created with the object, on the thread that builds the service, so stop requests posted from
     * the updater thread run on that thread instead.
     */
    private Handler serviceHandler_ = new ServiceHandler();

    @Override
    public void onCreate()
    {
        super.onCreate();
        // The notification goes up first, with empty text because no fix is known yet, so that a
        // start that fails can stop the service. Starting here means the first intent already
        // finds the service running.
        updateNotification(null);
        start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.d(TAG, "onStartCommand");

        // Once stopped, the service is being torn down and later intents are ignored; the next
        // start creates a new service.
        if (isStop())
            return super.onStartCommand(intent, flags, startId);

        // Gives null when the intent has no four-double position array.
        Location location = LocationUtils.unpackLocation(intent);
        // If the GPS provider does not accept the position, the service stops only when the
        // mock-location app op is no longer allowed. Otherwise the intent is simply dropped.
        if (!updateLocation(location) && !LocationUtils.isAllowMockLocation(this))
            stop();

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        stop();
        super.onDestroy();
    }
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Returns true at once when already running. The GPS provider must start, or everything is
     * torn down and false is returned. Providers are created once and reused across restarts,
     * while every start builds a fresh HandlerThread with a random name.
     */
    public boolean start(){

        if (isRun())
            return true;

        try {
            if (gpsProvider_ == null) {
                gpsProvider_ = new LocationMockProvider(this, LocationManager.GPS_PROVIDER);
            }

            if (!gpsProvider_.start()){
                stop();
                return false;
            }

            if (networkProvider_ == null){
                networkProvider_ = new LocationMockProvider(this, LocationManager.NETWORK_PROVIDER);
            }

            // The network provider's start result is ignored, so only the GPS provider decides
            // whether the service runs.
            networkProvider_.start();

            handlerThread_ = new HandlerThread(UUID.randomUUID().toString(),
                android.os.Process.THREAD_PRIORITY_FOREGROUND);
            handlerThread_.start();
            updaterHandler_ = new UpdaterHandler(handlerThread_.getLooper());
            // The first message starts the self-rescheduling loop in UpdaterHandler. That loop
            // only keeps going while isRun() is true, so it relies on the state change below.
            updaterHandler_.sendEmptyMessage(0);

            setState(RunState);

        } catch (Exception e) {

            // Any exception, for instance from a provider constructor, tears down the partial
            // start through stop().
            e.printStackTrace();
            Log.d(TAG, "start error");
            stop();

            return false;
        }

        return true;
    }

    /**
     * Can be called repeatedly or after a partial start, since every resource is null-checked. If
     * teardown throws, it returns false, the state is left as it was and the notification is not
     * cancelled. Otherwise the service also stops itself, so a later start runs it again.
     */
    public boolean stop(){

        try {

            // Pending ticks are removed and the looper is told to quit, so no further tick is
            // scheduled.
            if (updaterHandler_ != null){
                updaterHandler_.removeMessages(0);
            }

            if (handlerThread_ != null) {
                handlerThread_.quit();
            }

            if (gpsProvider_ != null)
                gpsProvider_.stop();

            if (networkProvider_ != null)
                networkProvider_.stop();

            // Leaves the foreground state and removes the notification that was shown with it.
            stopForeground(true);

        } catch (Exception e){

            e.printStackTrace();
            Log.d(TAG, "stop error");

            return false;
        }

        // The cancel runs in its own try so that a failure here cannot keep the state from
        // changing.
        try {
            NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(NotificationId);
        } catch (Exception e){
            e.printStackTrace();
            Log.d(TAG, "notificationManager cancel error");
        }

        setState(StopState);
        stopSelf();

        return true;
    }

    /**
     * Returns false before start() has created the GPS provider. The network provider gets a
     * separate Location built by the copy constructor, so the two providers never share one
     * instance.
     */
    public boolean updateLocation(Location location){

        if (gpsProvider_ == null)
            return false;

        boolean res = gpsProvider_.updateLocation(location);
        if (res) {
            networkProvider_.updateLocation(new Location(location));
            updateNotification(location);
        }

        return res;
    }

    public boolean isStop(){
        return state_ == StopState;
    }

    public boolean isRun() {
        return state_ == RunState;
    }

    public int state(){
        return state_;
    }

    /**
     * Broadcasts only on an actual change, so repeated stop() calls send one StopState broadcast.
     * A failed broadcast is logged, and the new state is kept.
     */
    private void setState(int state){

        if (state_ == state)
            return;

        state_ = state;

        try {
            Intent intent = new Intent();
            intent.putExtra(BroadcastStateTag, state_);
            intent.setAction(BroadcastChannel);
            sendBroadcast(intent);
        } catch(Exception e){
            e.printStackTrace();
            Log.d(TAG, "sendBroadcast state error");
        }
    }

    /**
     * Builds the notification and calls startForeground with it on every call, so the same method
     * both enters the foreground from onCreate and refreshes the text later. From API 26 on, a
     * silent low-importance channel is created first; creating it again on later calls is allowed.
     * Errors are only logged.
     */
    private void updateNotification(Location location)
    {
        if (LocationMockIcon == 0)
            LocationMockIcon = getResources().getIdentifier("location_mock", "drawable", this.getPackageName());

        String text = "";
        if (location != null) {

            // For 55.75583, 37.61729 this gives "Lat: 55.7558 Lon: 37.6173". String.format uses
            // the default locale, so the decimal separator follows that locale.
            text = "Lat: " + precisionString(location.getLatitude(), 4) +
                    " Lon: " + precisionString(location.getLongitude(), 4);
        }

        try {

            final NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            final Intent intent = new Intent(this, MainActivity.class);
            // Tapping the notification opens MainActivity.
            final PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            Notification notification = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                final NotificationChannel channel = new NotificationChannel(ChannelId, ChannelName,
                        NotificationManager.IMPORTANCE_LOW);
                channel.enableVibration(false);
                channel.setSound(null, null);
                if (manager != null) {
                    manager.createNotificationChannel(channel);
                }
                Notification.Builder builder = new Notification.Builder(this);
                notification = builder.setChannelId(ChannelId)
                        .setContentTitle(NotificationTitle)
                        .setContentText(text)
                        .setContentIntent(pendingIntent)
                        .setColor(Color.rgb(25, 115, 231))
                        .setSmallIcon(LocationMockIcon)
                        .build();

            } else {
                NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
                notification = builder.setOngoing(true)
                        .setContentTitle(NotificationTitle)
                        .setContentText(text)
                        .setContentIntent(pendingIntent)
                        .setColor(Color.rgb(25, 115, 231))
                        .setSmallIcon(LocationMockIcon)
                        .build();
            }
            startForeground(NotificationId, notification);

        } catch (Exception e) {

            Log.d(TAG, "createNotification error");
            e.printStackTrace();
        }
    }

    /**
     * Precision 4 builds "%.4f", so 1.23456 becomes "1.2346".
     */
    private static String precisionString(double value, int precision)
    {
        String formatString = "%." + precision + "f";
        return String.format(formatString, value);
    }

    /**
     * Shares the value 0 with the update tick message, but the two go to different handlers, so
     * they cannot be confused.
     */
    private final int STOP_SERVICE_MSG = 0;
    /**
     * Runs stop() on the service's own looper, whichever thread asked for it.
     */
    private class ServiceHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {

            if (msg.what == STOP_SERVICE_MSG)
                stop();
        }
    }

    /**
     * Each tick handles one message and, while running, posts the next one, so the loop keeps a
     * single pending tick.
     */
    private class UpdaterHandler extends Handler {

        UpdaterHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {

            try {

                // Sleeping blocks only the updater's own HandlerThread, not the service thread.
                Thread.sleep(IntervalUpdateMsec);

                if (isRun()) {

                    // If the GPS provider fails to re-apply its position, the loop ends only when
                    // the mock-location app op is no longer allowed. Otherwise the failure is
                    // ignored and the loop goes on.
                    if (!gpsProvider_.updateLocation()) {
                        Log.d(TAG, "Check isAllowMockLocation");
                        if (!LocationUtils.isAllowMockLocation(getApplicationContext())) {
                            Log.d(TAG, "exit update thread");
                            // Returning here skips the reschedule, and stop() is requested on the
                            // service thread.
                            serviceHandler_.sendEmptyMessage(STOP_SERVICE_MSG);
                            return;
                        }
                    }

                    networkProvider_.updateLocation();

                    // Reschedules the next tick. Once isRun() is false nothing is posted and the
                    // loop ends.
                    sendEmptyMessage(0);
                }

            } catch (InterruptedException e){
                e.printStackTrace();
                Log.d(TAG, "InterruptedException");
                // Restores the interrupt flag before the stop request is sent.
                Thread.currentThread().interrupt();
                serviceHandler_.sendEmptyMessage(STOP_SERVICE_MSG);
            }
        }
    }
}
