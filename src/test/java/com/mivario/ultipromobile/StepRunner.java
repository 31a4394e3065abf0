package com.mivario.ultipromobile;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.work.WorkInfo;

import com.google.android.gms.maps.model.Marker;

import com.pelviza.dimensions.enterprise.data.DBMgr;
import com.pelviza.dimensions.enterprise.data.beans.OAuthCredentialBean;
import com.pelviza.dimensions.enterprise.session.SessionFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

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
    @Test
    public void run() throws Exception {
        app = AppHarness.start(Boolean.getBoolean("is.wfd.app"));
        System.out.println("started " + top().getClass().getSimpleName());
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
                case "tap":
                    View view = top().findViewById(top().getResources().getIdentifier(step[1], "id", top().getPackageName()));
                    view.performClick();
                    break;
                case "back":
                    top().onBackPressed();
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

    /** Runs the work that is due and prints each work's state. */
    private void work() throws Exception {
        for (WorkInfo info : app.runWork()) {
            System.out.println("  work " + info.getTags() + " " + info.getState() + " attempts=" + info.getRunAttemptCount());
        }
    }

    /** Waits for the map on top to show markers, then prints each: its title and position. */
    private void markers() {
        AppHarness.await(() -> AppHarness.map((FragmentActivity) top()) != null && !AppHarness.map((FragmentActivity) top()).getMarkers().isEmpty());
        for (Marker marker : AppHarness.map((FragmentActivity) top()).getMarkers()) {
            System.out.println("  marker " + marker.getTitle() + " at " + marker.getPosition());
        }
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
