package com.mivario.ultipromobile;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.work.WorkInfo;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import com.pelviza.dimensions.enterprise.data.DBMgr;
import com.pelviza.dimensions.enterprise.data.beans.OAuthCredentialBean;
import com.pelviza.dimensions.enterprise.session.SessionFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBiometricPrompt;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import server.StandInServer;

/**
 * The run command (see README): starts the app and plays the web page's and the user's part, one
 * step a line from the file that -Dsteps names. Not a test: surefire runs it only when named with
 * -Dtest=StepRunner.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StepRunner {

    private AppHarness app;
    /** Where the device is, once a step has said so; it reports the position at every step. */
    private Location location;

    @Test
    public void run() throws Exception {
        boolean wfdApp = Boolean.getBoolean("is.wfd.app");
        start(wfdApp);
        for (String line : Files.readAllLines(Paths.get(System.getProperty("steps")))) {
            if (line.isBlank() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            String[] step = line.trim().split("\\s+", 4);
            switch (step[0]) {
                case "plugin":
                    app.send(step[1], step[2], step.length > 3 ? step[3] : "[]");
                    break;
                case "broadcast":
                    top().sendBroadcast(new Intent(step[1]));
                    break;
                case "query":
                    query(step[1]);
                    break;
                case "work":
                    work();
                    break;
                case "tapmarker":
                    tapMarker(line.trim().substring(step[0].length()).trim());
                    break;
                case "tap":
                    View view = top().findViewById(top().getResources().getIdentifier(step[1], "id", top().getPackageName()));
                    view.performClick();
                    break;
                case "back":
                    top().onBackPressed();
                    break;
                case "biometric":
                    biometric(step[1]);
                    break;
                case "location":
                    location(Double.parseDouble(step[1]), Double.parseDouble(step[2]));
                    break;
                case "notifications":
                    for (Notification notification : app.notifications()) {
                        System.out.println("  notification " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                                + ": " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
                    }
                    break;
                case "restart":
                    start(wfdApp);
                    break;
                case "markers":
                    markers();
                    break;
                case "screenshot":
                    screenshot(step[1]);
                    break;
                case "server":
                    server = new StandInServer(Integer.parseInt(step[1]));
                    client = new OAuthCredentialBean(step[2], step[3].split(" ")[0], step[3].split(" ")[1]);
                    server.addClient(client.getClientId(), client.getClientSecret(), client.getAppKey());
                    System.out.println("  stand-in server at " + server.url());
                    break;
                case "signin":
                    signIn(step[1], step[2]);
                    break;
                default:
                    throw new IllegalArgumentException("unknown step: " + line);
            }
            settle();
        }
    }

    /** Starts the app as a new process over the data stored so far; the device has a biometric enrolled. */
    private void start(boolean wfdApp) throws Exception {
        app = AppHarness.start(wfdApp);
        app.biometrics(true);
        System.out.println("started " + top().getClass().getSimpleName());
    }

    private StandInServer server;
    private OAuthCredentialBean client;

    /**
     * The web page's part of a sign-in on the stand-in server: the web view keeps the user's cookies,
     * the realm's OAuth client is stored for the session server, and the user's OAuth tokens are fetched.
     */
    private void signIn(String personNum, String realm) {
        server.addUser(personNum, "UTC");
        AppHarness.webLogin(server, personNum);
        DBMgr.getInstance().setRealmAndOAuthCreds(realm, client);
        SessionFactory.Companion.getShared().createAuthenticationProvider().retrieveAccessAndRefreshToken(client, false);
        AppHarness.await(() -> DBMgr.getInstance().getUserOAuthTokens(realm, personNum).getHasOAuthTokens());
        System.out.println("  signed in " + personNum + " with OAuth tokens for " + realm);
    }

    private Activity top() {
        return app.top();
    }

    /** Runs what is due, follows the activities started and finished, and prints the plugin results that came. */
    private void settle() throws Exception {
        app.settle();
        if (location != null) {
            location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(top().getSystemService(LocationManager.class)).simulateLocation(location);
            AppHarness.idle();
        }
        for (AppHarness.Result result : app.poll()) {
            System.out.println("  result " + result.callbackId + ": " + result);
        }
        System.out.println("  top: " + top().getClass().getSimpleName());
    }

    private void query(String uri) {
        try (Cursor cursor = top().getContentResolver().query(Uri.parse(uri), null, null, null, null)) {
            while (cursor.moveToNext()) {
                StringBuilder row = new StringBuilder("  row");
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    row.append(' ').append(cursor.getColumnName(i)).append('=').append(cursor.getString(i));
                }
                System.out.println(row);
            }
        }
    }

    /**
     * Runs the work that is due, lets what the work left running in the background end (the logout
     * deregisters the tokens on a thread of its own) and prints each work's state.
     */
    private void work() throws Exception {
        List<WorkInfo> infos = app.runWork();
        AppHarness.await(() -> Thread.getAllStackTraces().entrySet().stream().noneMatch(thread -> thread.getKey() != Thread.currentThread()
                && Arrays.stream(thread.getValue()).anyMatch(frame -> frame.getClassName().startsWith("com.pelviza."))));
        for (WorkInfo info : infos) {
            System.out.println("  work " + info.getTags() + " " + info.getState() + " attempts=" + info.getRunAttemptCount());
        }
    }

    /** The map of the activity on top, once it shows one; else null. */
    private GoogleMap map() {
        return AppHarness.map((FragmentActivity) top());
    }

    /** The first marker with that title on the map on top, or null. */
    private Marker marker(String title) {
        return map() == null ? null : map().getMarkers().stream().filter(marker -> title.equals(marker.getTitle())).findFirst().orElse(null);
    }

    /** Waits for the map on top to show markers, then prints each: its title and position; then where the camera is. */
    private void markers() {
        AppHarness.await(() -> map() != null && !map().getMarkers().isEmpty());
        for (Marker marker : map().getMarkers()) {
            System.out.println("  marker " + marker.getTitle() + " at " + marker.getPosition());
        }
        System.out.println("  camera at " + map().getCameraPosition().target + " zoom " + map().getCameraPosition().zoom);
    }

    /** The user's tap on the first marker with that title, once the map on top shows one; the sheet it opens is given a second to slide in. */
    private void tapMarker(String title) {
        AppHarness.await(() -> marker(title) != null);
        map().clickMarker(marker(title));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The user answering the biometric prompt that shows: "succeed" or "cancel". */
    private void biometric(String answer) {
        if (answer.equals("succeed")) {
            ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        } else if (answer.equals("cancel")) {
            ShadowBiometricPrompt.cancelCurrentSession();
        } else {
            throw new IllegalArgumentException("biometric succeed|cancel: " + answer);
        }
        AppHarness.await(() -> top().isFinishing());
    }

    /**
     * The user grants the location permissions, and the device is at that position from now on; its
     * next fix comes 10 s on, the interval the map asks for (a listener takes none sooner).
     */
    private void location(double latitude, double longitude) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
    }

    private void screenshot(String file) throws Exception {
        View root = top().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  wrote " + file);
    }
}
