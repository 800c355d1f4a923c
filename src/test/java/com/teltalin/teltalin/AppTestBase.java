package com.teltalin.teltalin;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.json.JSONObject;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Starts the stub server once per JVM and drives the real MainActivity against it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @BeforeClass
    public static void startServer() throws Exception {
        String configured = System.getProperty("teltalin.server", "");
        if (!configured.isEmpty()) return;
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", buildDir() + "test-classes",
                "stubserver.StubServer", "--port", "" + port, "--data", "stubs/server/data");
        pb.redirectErrorStream(true).redirectOutput(new File(buildDir(), "stub-server.log"));
        Process server = pb.start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            try (java.net.Socket ignored = new java.net.Socket("127.0.0.1", port)) {
                break;
            } catch (java.io.IOException e) {
                assertTrue("stub server did not start", System.currentTimeMillis() < end && server.isAlive());
                Thread.sleep(100);
            }
        }
        System.setProperty("teltalin.server", "http://127.0.0.1:" + port);
    }

    /** Activities of earlier tests would go on answering the app's event bus: end them as the phone would. */
    @After
    public void finishActivity() {
        if (controller != null) {
            try {
                controller.pause();
                settle();
                controller.stop().destroy();
            } catch (RuntimeException e) {
                // already finished or recreated by the test
            }
        }
        serverUp();
    }

    /** Lets the app's requests in flight finish, so no late reply reaches the next test's app. */
    protected static void settle() {
        java.util.concurrent.ThreadPoolExecutor pool = (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 20000;
        int quiet = 0;
        while (quiet < 5 && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            quiet = pool.getActiveCount() == 0 && pool.getQueue().isEmpty()
                    && OkHttpClientRequests.client.dispatcher().runningCallsCount() == 0 ? quiet + 1 : 0;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Once the app's requests in flight (such as the songbook's background downloads) are done, its connections go
     * through a proxy on a closed port, as if the server were down.
     */
    protected static void serverDown() throws java.io.IOException {
        settle();
        try (ServerSocket s = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", "" + s.getLocalPort());
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.nonProxyHosts", "");
        OkHttpClientRequests.client.connectionPool().evictAll();
    }

    protected static void serverUp() {
        for (String p : new String[] {"http.proxyHost", "http.proxyPort", "http.nonProxyHosts"})
            System.clearProperty(p);
    }

    /** The stub server's log, a line each, e.g. "API AddSongs userID=7 songId=102 purchaseType=free -> 0". */
    protected static List<String> serverLog() {
        try {
            return Files.readAllLines(new File(buildDir(), "stub-server.log").toPath());
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** A form POST of the name and value pairs to the stub server's API; its JSON reply. */
    protected static JSONObject post(String... pairs) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < pairs.length; i += 2) {
            if (body.length() > 0) body.append('&');
            body.append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("teltalin.server") + "/").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** A request to the stub server's API as the app's user; its reply, which always has an error object. */
    protected static JSONObject api(String name, String... fields) throws Exception {
        List<String> pairs = new ArrayList<>(List.of("ApiName", name, "userID", TeltaLin_App.getUserID(),
                "token", TeltaLin_App.getLoginToken()));
        pairs.addAll(List.of(fields));
        JSONObject reply = post(pairs.toArray(new String[0]));
        assertNotNull(reply.optJSONObject("error"));
        return reply;
    }

    private static String buildDir() {
        return System.getProperty("build.dir", new File("target").getAbsolutePath()) + "/";
    }

    /** Creates MainActivity from the manifest, with the real TeltaLin_App, and waits for the songbook. */
    protected MainActivity start() {
        setDeviceId(Long.toHexString(new java.util.Random().nextLong()));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        waitFor("songbook loaded", () -> activity.mainApp.getJsArrUserSongs() != null
                && activity.findViewById(R.id.imgStartSplash).getVisibility() != View.VISIBLE);
        return activity;
    }

    /** The phone's ANDROID_ID (Robolectric's is null); the app registers the device under it. */
    protected static void setDeviceId(String id) {
        android.provider.Settings.Secure.putString(org.robolectric.RuntimeEnvironment.getApplication().getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID, id);
    }

    /** Runs the main looper (and its delayed posts) until the condition holds; real threads do the network. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) return;
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    protected static boolean shown(Fragment f) {
        return f != null && f.isAdded() && !f.isHidden() && f.getView() != null;
    }

    protected static void click(View root, int id) {
        View v = root.findViewById(id);
        assertTrue("no view " + id, v != null);
        assertTrue("view " + v + " is not clickable", v.performClick() || v.isClickable() || v.hasOnClickListeners());
        idle(100);
    }

    protected static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    /** The texts of the visible TextViews under v. */
    protected static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        collect(v, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }
}
