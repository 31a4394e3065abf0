package com.mivario.ultipromobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;
import androidx.work.impl.WorkManagerImpl;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.NativeToJsMessageQueue;
import org.apache.cordova.PluginManager;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Starts the app as the launcher does and plays the web page's part: plugin calls go through the
 * activity's Cordova PluginManager with a callback id, as the JavaScript bridge sends them, and their
 * results are read back from the bridge's message queue.
 */
public final class AppHarness {

    /** A plugin result as the bridge hands it to JavaScript. */
    public static final class Result {
        public final boolean ok;
        public final String callbackId;
        public final String message;

        Result(boolean ok, String callbackId, String message) {
            this.ok = ok;
            this.callbackId = callbackId;
            this.message = message;
        }

        public JSONObject json() throws JSONException {
            return new JSONObject(message);
        }

        @Override
        public String toString() {
            return (ok ? "OK " : "ERROR ") + message;
        }
    }

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    private final NativeToJsMessageQueue queue;
    private final Map<String, Result> results = new HashMap<>();
    private int callbackCount;
    /** The activities the app has started, the top one first, with the request code each was started for (-1 for none). */
    private final Deque<Activity> activities = new ArrayDeque<>();
    private final Deque<Integer> requestCodes = new ArrayDeque<>();

    private AppHarness(ActivityController<MainActivity> controller) throws Exception {
        this.controller = controller;
        this.activity = controller.get();
        queue = (NativeToJsMessageQueue) field(webView().getClass(), "nativeToJsMessageQueue").get(webView());
        // 0 is the bridge mode in which the page polls for its messages.
        queue.setBridgeMode(0);
        activities.push(activity);
        requestCodes.push(-1);
        // The private session factory keeps its cookies in memory too.
        com.pelviza.dimensions.enterprise.session.SessionFactory.Companion.getPrivate().getCookieStore().removeAllCookies(removed -> kotlin.Unit.INSTANCE);
    }

    /** The activity on top. */
    public Activity top() {
        return activities.peek();
    }

    /**
     * Runs what is due and plays the system's part for activities: one that the top activity started
     * is created and comes on top; one that finished is taken off, its result handed to the one below.
     */
    public void settle() throws Exception {
        ShadowActivity shadow = shadowOf(top());
        ShadowActivity.IntentForResult forResult = null;
        Intent started = null;
        // A plugin may start an activity from Cordova's thread pool, so that is given a moment.
        for (int tries = 0; tries < 10 && started == null; tries++) {
            Thread.sleep(tries == 0 ? 0 : 50);
            idle();
            forResult = shadow.getNextStartedActivityForResult();
            // An activity started for a result is also on the list of those started.
            started = shadow.getNextStartedActivity();
        }
        if (started != null && started.getComponent() != null) {
            Class<? extends Activity> type = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
            activities.push(Robolectric.buildActivity(type, started).setup().get());
            requestCodes.push(forResult != null ? forResult.requestCode : -1);
            idle();
        }
        while (activities.size() > 1 && top().isFinishing()) {
            Activity finished = activities.pop();
            int requestCode = requestCodes.pop();
            if (requestCode != -1) {
                ShadowActivity finishedShadow = shadowOf(finished);
                shadowOf(top()).receiveResult(finished.getIntent(), finishedShadow.getResultCode(), finishedShadow.getResultIntent());
            }
            idle();
        }
    }

    /** Clears what the app keeps for the life of its process, then starts the app. */
    public static AppHarness start() throws Exception {
        return start(false);
    }

    /** Starts the app as a new process does, with system property is.wfd.app as given. */
    public static AppHarness start(boolean wfdApp) throws Exception {
        resetProcess();
        System.setProperty("is.wfd.app", Boolean.toString(wfdApp));
        // The device is on a network that reaches the internet, as WorkManager's network constraint asks.
        android.net.ConnectivityManager connectivity = org.robolectric.RuntimeEnvironment.getApplication()
                .getSystemService(android.net.ConnectivityManager.class);
        android.net.NetworkCapabilities capabilities = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        return new AppHarness(Robolectric.buildActivity(MainActivity.class).setup());
    }

    /** The state a new process starts with: the singletons of the app and its libraries. */
    public static void resetProcess() throws Exception {
        System.clearProperty("is.wfd.app");
        com.pelviza.dimensions.enterprise.util.WFDUtils.setContext(null);
        field(com.pelviza.dimensions.enterprise.util.WFDUtils.class, "mLogoutReceiver").set(com.pelviza.dimensions.enterprise.util.WFDUtils.getInstance(), null);
        com.evmemex.pro.utils.TalkProUtils.setContext(null);
        field(com.evmemex.pro.utils.TalkProUtils.class, "talkProDb").set(com.evmemex.pro.utils.TalkProUtils.getInstance(), null);
        setStatic(com.pelviza.dimensions.enterprise.plugins.DimensionsBasePlugin.class, "appInitialized", false);
        setStatic(com.evmemex.pro.TalkProAuth.class, "appInitialized", false);
        setStatic(com.pelviza.dimensions.enterprise.data.ServerHelper.class, "instance", null);
        ((Map<?, ?>) field(com.pelviza.dimensions.enterprise.data.DataHelper.class, "instances").get(null)).clear();
        com.pelviza.dimensions.enterprise.mapping.dto.MapInputDataStorage.reset();
        WorkManagerImpl.setDelegate(null);
        setStatic(WorkManagerImpl.class, "sDefaultInstance", null);
        // The shared session factory keeps the web view's cookie manager, which Robolectric makes anew for each test.
        Object webCookies = com.pelviza.dimensions.enterprise.session.SessionFactory.Companion.getShared().getCookieStore();
        field(webCookies.getClass(), "cookieManager").set(webCookies, android.webkit.CookieManager.getInstance());
    }

    public CordovaWebView webView() throws Exception {
        return (CordovaWebView) field(CordovaActivity.class, "appView").get(activity);
    }

    public PluginManager pluginManager() throws Exception {
        return webView().getPluginManager();
    }

    /** Sends a call as the bridge does and returns its callback id. */
    public String send(String service, String action, String argsJson) throws Exception {
        String callbackId = service + (++callbackCount);
        pluginManager().exec(service, action, callbackId, argsJson);
        return callbackId;
    }

    /** Sends a call and returns its result, waiting for a result that comes later. */
    public Result execJson(String service, String action, String argsJson) throws Exception {
        String callbackId = send(service, action, argsJson);
        await(() -> result(callbackId) != null);
        return result(callbackId);
    }

    public Result exec(String service, String action, Object... args) throws Exception {
        return execJson(service, action, new JSONArray(args).toString());
    }

    /** The result that has come for the callback, or null. */
    public Result result(String callbackId) {
        for (Result result : poll()) {
            results.put(result.callbackId, result);
        }
        return results.get(callbackId);
    }

    /** Reads the messages waiting on the bridge: "LENGTH MESSAGE" each, a message being "S|F keep status callbackId payload". */
    public List<Result> poll() {
        idle();
        List<Result> list = new ArrayList<>();
        String encoded = queue.popAndEncode(false);
        int at = 0;
        while (encoded != null && at < encoded.length()) {
            int space = encoded.indexOf(' ', at);
            int length = Integer.parseInt(encoded.substring(at, space));
            String message = encoded.substring(space + 1, space + 1 + length);
            at = space + 1 + length;
            if (message.charAt(0) != 'S' && message.charAt(0) != 'F') continue;
            String[] parts = message.split(" ", 3);
            String payload = parts[2];
            // 's' marks a string payload; a JSON payload is sent as it is.
            String text = payload.startsWith("s") ? payload.substring(1) : payload;
            list.add(new Result(parts[0].startsWith("S") && parts[0].endsWith("1"), parts[1], text));
        }
        return list;
    }

    /** Runs what is due on the main thread. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main thread until the condition holds, for work that other threads hand to it; its
     * clock goes on as the wall clock does, so animations and delayed work run too.
     */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Runs the WorkManager work that is due, the clock going on a second a step so that initial
     * delays pass, until none is running or due (work waiting to retry is not); returns every work's state.
     */
    public List<WorkInfo> runWork() throws Exception {
        WorkManager workManager = WorkManager.getInstance(activity);
        WorkQuery query = WorkQuery.Builder.fromStates(Arrays.asList(WorkInfo.State.values())).build();
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
            List<WorkInfo> infos = workManager.getWorkInfos(query).get();
            if (infos.stream().noneMatch(info -> info.getState() == WorkInfo.State.RUNNING
                    || info.getState() == WorkInfo.State.ENQUEUED && info.getRunAttemptCount() == 0)) {
                return infos;
            }
            if (System.currentTimeMillis() > end) throw new AssertionError("work still due: " + infos);
            Thread.sleep(20);
        }
    }

    /** The map of the punch map screen, once the activity shows one; else null. */
    public static com.google.android.gms.maps.GoogleMap map(androidx.fragment.app.FragmentActivity activity) {
        for (androidx.fragment.app.Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            for (androidx.fragment.app.Fragment child : fragment.getChildFragmentManager().getFragments()) {
                if (child instanceof com.pelviza.dimensions.enterprise.mapping.presentation.fragments.maps.GoogleMapFragment) {
                    return ((com.pelviza.dimensions.enterprise.mapping.presentation.fragments.maps.GoogleMapFragment) child).getGoogleMap();
                }
            }
        }
        return null;
    }

    /** The device's biometrics: Robolectric's manager answers with the authenticator type it is given, unless that is a strong biometric it can use. */
    public void biometrics(boolean enrolled) {
        biometrics(enrolled, enrolled ? android.hardware.biometrics.BiometricManager.Authenticators.BIOMETRIC_STRONG
                : android.hardware.biometrics.BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED);
    }

    /** The device's biometrics, usable or not, and the type or status the manager answers with. */
    public void biometrics(boolean usable, int answer) {
        org.robolectric.shadows.ShadowBiometricManager manager = org.robolectric.shadow.api.Shadow.extract(
                activity.getSystemService(android.hardware.biometrics.BiometricManager.class));
        manager.setCanAuthenticate(usable);
        manager.setAuthenticatorType(answer);
    }

    /** The notifications the app has posted. */
    public List<android.app.Notification> notifications() {
        return shadowOf(activity.getSystemService(android.app.NotificationManager.class)).getAllNotifications();
    }

    /** The user signing in on the web page: the web view keeps the server's session cookies. */
    public static void webLogin(server.StandInServer server, String personNum) {
        for (String cookie : server.login(personNum)) {
            android.webkit.CookieManager.getInstance().setCookie(server.url(), cookie);
        }
    }

    static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        field(type, name).set(null, value);
    }
}
