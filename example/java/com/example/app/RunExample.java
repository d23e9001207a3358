package com.example.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobWorkItem;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocalGeofencingClient;
import com.minevel.aiqua.sdk.NotificationJobIntentService;
import com.minevel.aiqua.sdk.inapp.ui.MessageView;
import com.minevel.aiqua.sdk.push.fcm.FcmContentProvider;
import com.minevel.aiqua.sdk.push.fcm.FcmPushReceiver;
import com.syleza.qg.R;
import com.syleza.sdk.QG;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import standin.AiquaBackend;

/**
 * Runs the example app under Robolectric against the backend stand-in. The host's code is in
 * ExampleApplication and MainActivity; this class plays the user, the device, Play services'
 * geofencing and FCM, and prints what each part got and what the backend received:
 * mvn -q -B test -Dtest=RunExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RunExample.JobSchedulerWithWork.class)
public class RunExample {

    private final Application app = RuntimeEnvironment.getApplication();
    private AiquaBackend backend;

    @Before
    public void startBackend() throws Exception {
        backend = new AiquaBackend();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    @Test
    public void run() throws Exception {
        backend.setHostMetaData(app);
        // The device: location allowed and on, so the SDK asks the user server for fences.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        LocationManager location = app.getSystemService(LocationManager.class);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Robolectric created the Application before the port was known, so its onCreate work runs now.
        ExampleApplication.initSdk(app);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // The SDK fetches the user data twice (after the remote config, and for the launch);
        // each time it stores the campaigns, then registers the fences (geofence_updated).
        uploaded(() -> !backend.events("app_launched").isEmpty() && backend.events("geofence_updated").size() >= 2);

        // Prints the fences the SDK registered from the user data.
        for (Geofence fence : LocalGeofencingClient.getRegisteredGeofences()) {
            System.out.println("Fence " + fence.getRequestId() + " at " + fence.getLatitude() + "," + fence.getLongitude() + " r=" + fence.getRadius());
        }
        // The device walks into the shop: Play services sends the fence's PendingIntent.
        Location shop = new Location(LocationManager.GPS_PROVIDER);
        // The run later waits for a geofence_enter event after this location update.
        shop.setLatitude(35.68);
        shop.setLongitude(139.76);
        LocalGeofencingClient.updateLocation(shop);

        // In-app: what the user does matches the campaigns; each new view replaces the one before.
        main.track("cart_viewed", "price", 20);
        // nextCampaign waits for a container that differs from the previous one, so each print is
        // a new view.
        System.out.println("Campaign 9101 shown as " + nextCampaign(main));
        // find searches depth-first, so this is the first MessageView inside the badge.
        find(lastShown, MessageView.class).performClick(); // the user taps the badge's message
        System.out.println("  its tap opened " + shadowOf(app).getNextStartedActivity().getData());
        // Closes the badge before the next event brings another campaign.
        lastShown.findViewById(R.id.badgeCloseButton).performClick();
        main.track("checkout_started", null, null);
        System.out.println("Campaign 9103 shown as " + nextCampaign(main));
        main.track("offers_viewed", null, null);
        System.out.println("Campaign 9105 shown as " + nextCampaign(main));
        main.track("quiz_opened", null, null);
        System.out.println("Campaign 9106 shown as " + nextCampaign(main));
        // The Creative Studio page's script tells the app it started, then that the user left.
        Object page = shadowOf(find(lastShown, WebView.class)).getJavascriptInterface("Android");
        // The bridge object's class is not referenced here, so the method is looked up by name;
        // setAccessible lets the call through whatever its access.
        Method report = page.getClass().getDeclaredMethod("onGiosgInteractionEvent", String.class);
        report.setAccessible(true);
        // start and exit carry the same interactionId, so they describe one interaction.
        report.invoke(page, "{\"interactionId\":\"quiz-1\",\"type\":\"interactiondesigner:start\"}");
        report.invoke(page, "{\"interactionId\":\"quiz-1\",\"type\":\"interactiondesigner:exit\"}");
        main.track("wishlist_viewed", null, null); // control group: recorded, nothing shown
        // At least four displays, one each for 9101, 9103, 9105 and 9106, plus the control-group
        // record.
        uploaded(() -> !backend.events("geofence_enter").isEmpty()
                && backend.events("qg_inapp_displayed").size() >= 4 && !backend.events("aiq_cg_received").isEmpty());

        main.showRecommendations();
        // Each of the two callbacks appends its own line, so wait for both words.
        waitFor(() -> main.screen.getText().toString().contains("recommended") && main.screen.getText().toString().contains("products"));
        System.out.print("Recommendations on screen:\n" + main.screen.getText());

        // Push: FCM hands a message to the messaging service (on a device the manifest's
        // provider starts the FCM stand-in); the system runs the SDK's queued work.
        Robolectric.setupContentProvider(FcmContentProvider.class);
        Intent fcm = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("from", "1234")
                .putExtra("message", "{\"source\":\"QG\",\"notificationId\":1,\"type\":\"basic\",\"title\":\"Sale\","
                        + "\"message\":\"20% off\",\"deepLink\":\"exampleapp://sale\","
                        + "\"actions\":[{\"id\":\"1\",\"text\":\"Open\",\"deepLink\":\"exampleapp://offer\"}]}");
        // startCommand(flags 0, startId 1) delivers the intent as the system would.
        Robolectric.buildService(FcmPushReceiver.class, fcm).create().startCommand(0, 1);
        // The receiver enqueues its work; JobSchedulerWithWork kept it, and this runs it.
        runQueuedWork();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // The exit push later reuses this id, so the wait there compares Notification objects.
        waitFor(() -> shadowOf(notifications).getNotification(281739) != null);
        Notification shown = shadowOf(notifications).getNotification(281739);
        System.out.println("Notification: " + shown.extras.getString(Notification.EXTRA_TITLE) + " / "
                + shown.extras.getCharSequence(Notification.EXTRA_TEXT) + " [" + shown.actions[0].title + "]");
        // Content tap first, then the action button; each starts an activity with its own deep
        // link.
        tap(shown.contentIntent);
        tap(shown.actions[0].actionIntent);
        List<Object> opened = new ArrayList<>();
        waitFor(() -> {
            // Drains every started activity on each poll; opened keeps growing across polls.
            for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) opened.add(next.getData());
            return opened.size() >= 2;
        });
        System.out.println("  taps opened " + opened);
        uploaded(() -> !backend.events("notification_clicked").isEmpty());
        // Pausing runs MainActivity.onPause, which flushes; destroy leaves the app.
        controller.pause().stop().destroy();
        // Leaving the app: the system runs the exit push that the user server sent.
        runQueuedWork();
        // != compares identity: the same id holding a new Notification means the exit push
        // arrived.
        waitFor(() -> shadowOf(notifications).getNotification(281739) != null && shadowOf(notifications).getNotification(281739) != shown);
        Notification exit = shadowOf(notifications).getNotification(281739);
        System.out.println("Exit push: " + exit.extras.getString(Notification.EXTRA_TITLE) + " / " + exit.extras.getCharSequence(Notification.EXTRA_TEXT));
        // Two receipts: the sale push and the exit push.
        uploaded(() -> backend.events("notification_received").size() >= 2);

        System.out.println("Backend stand-in at " + backend.baseUrl() + " received:");
        for (String request : backend.requests()) {
            System.out.println("  " + request);
        }
        for (JSONObject event : backend.events()) {
            System.out.println("  event " + event.optString("eventName") + " " + event.optJSONObject("parameters"));
        }
        System.out.println("  profiles " + backend.profiles());
    }

    /**
     * The campaign container last returned by nextCampaign; null before the first.
     */
    private ViewGroup lastShown;

    /** Waits until a new campaign view is on screen and names it. */
    private String nextCampaign(Activity activity) {
        waitFor(() -> activity.findViewById(R.id.inapp_container) != null && activity.findViewById(R.id.inapp_container) != lastShown);
        lastShown = activity.findViewById(R.id.inapp_container);
        // The campaign's name is the class of the container's first child.
        return lastShown.getChildAt(0).getClass().getSimpleName();
    }

    private static <T extends View> T find(View root, Class<T> type) {
        // Children are searched before the root, so a matching descendant wins; null when nothing
        // matches.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) return found;
        }
        return type.isInstance(root) ? type.cast(root) : null;
    }

    /** The user taps; the system starts the PendingIntent's activity (both here have deep links). */
    private void tap(PendingIntent tapped) throws Exception {
        Intent intent = shadowOf(tapped).getSavedIntent();
        // Only create() runs, which is enough for the tapped activity to handle the intent.
        Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).create();
        runQueuedWork();
    }

    /** The system's JobScheduler, keeping the work that Robolectric's drops. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class JobSchedulerWithWork extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        /**
         * Static and copy-on-write: SDK threads add while the test thread removes, and the list
         * outlives instances.
         */
        static final List<Intent> work = new CopyOnWriteArrayList<>();

        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem item) {
            // Only the intent is kept; runQueuedWork delivers it later.
            work.add(item.getIntent());
            return JobScheduler.RESULT_SUCCESS;
        }
    }

    /** The system hands the SDK's queued work to its JobIntentService. */
    private void runQueuedWork() {
        // Needs at least one item first, so it fails after 60 s if nothing was enqueued.
        waitFor(() -> !JobSchedulerWithWork.work.isEmpty());
        while (!JobSchedulerWithWork.work.isEmpty()) {
            // Oldest first; work enqueued while running is drained by the same loop.
            Robolectric.buildService(NotificationJobIntentService.class, JobSchedulerWithWork.work.remove(0)).create().startCommand(0, 1);
        }
    }

    /** Waits for the backend, sending what the SDK collected now (as the host does on pause). */
    private void uploaded(BooleanSupplier condition) {
        waitFor(() -> {
            // Flushing on every poll sends events collected since the previous poll.
            QG.getInstance(app).flush();
            return condition.getAsBoolean();
        });
    }

    /** Lets the main looper run while the SDK's threads work (at most 60 s). */
    private static void waitFor(BooleanSupplier condition) {
        // await returns false on timeout, turned into a failure here.
        if (!AiquaBackend.await(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return condition.getAsBoolean();
        }, 60000)) {
            throw new AssertionError("timed out");
        }
    }
}
