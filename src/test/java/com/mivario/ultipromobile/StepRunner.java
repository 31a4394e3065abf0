package com.mivario.ultipromobile;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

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
        app = AppHarness.start();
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
                case "screenshot":
                    screenshot(step[1]);
                    break;
                default:
                    throw new IllegalArgumentException("unknown step: " + line);
            }
            settle();
        }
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

    /** Waits until no work is running or due, then prints each work's state. */
    private void work() throws Exception {
        WorkManager workManager = WorkManager.getInstance(top());
        WorkQuery query = WorkQuery.Builder.fromStates(Arrays.asList(WorkInfo.State.values())).build();
        AppHarness.await(() -> {
            try {
                return workManager.getWorkInfos(query).get().stream().noneMatch(info ->
                        info.getState() == WorkInfo.State.RUNNING
                                || info.getState() == WorkInfo.State.ENQUEUED && info.getRunAttemptCount() == 0);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        List<WorkInfo> infos = workManager.getWorkInfos(query).get();
        for (WorkInfo info : infos) {
            System.out.println("  work " + info.getTags() + " " + info.getState() + " attempts=" + info.getRunAttemptCount());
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
