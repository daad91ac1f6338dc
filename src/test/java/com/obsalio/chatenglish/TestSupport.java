/*
 * Static helpers that every test class calls: resetServer before a test, operator for direct HTTPS
 * calls to the stub's control paths, idleUntil to pump the main looper while real network replies
 * arrive on other threads, and signIn, which builds on idleUntil to wait for the app's login
 * callback. Nothing here keeps state of its own; the stub server and the app's singletons hold it,
 * so the order of calls within a test decides what the app sees.
 */
package com.obsalio.chatenglish;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import app.api.UserManager;
import app.callbacks.ResponseCallback;

import com.obsalio.chatenglish.model.ApiResponse;
import com.obsalio.chatenglish.model.LoginData;
import com.obsalio.stub.StubServer;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

/**
 * What the tests share: the stub server (started once, reset by each test that calls reset), its
 * operator calls, waiting for network callbacks on the main looper, and signing in through the
 * app's own UserManager.
 */
public final class TestSupport {
    private TestSupport() {
    }

    /**
     * The Robolectric application, which is TestMyApp, used wherever the app's singletons need a
     * Context.
     */
    public static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the stub server if needed and restores its seed data. */
    public static void resetServer() {
        StubServer.ensureStarted();
        // The reset goes through operator, so a failed reset fails the test at once.
        operator("POST", "/stub/reset", "");
    }

    /** An operator call on the stub server; returns the reply body. */
    public static String operator(String method, String path, String body) {
        try {
            // Operator paths use the same host as the app's API, so the caller relies on the stub
            // server already running, as resetServer and TestMyApp.onCreate make sure.
            HttpsURLConnection connection = (HttpsURLConnection) new URL("https://api.service.example" + path).openConnection();
            connection.setRequestMethod(method);
            // An empty body means no request body is sent at all; setDoOutput must come before
            // getOutputStream.
            if (!body.isEmpty()) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            // getInputStream throws for an error status, so only successful replies return a body.
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                in.transferTo(bytes);
                return bytes.toString(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            // Any I/O or HTTP error fails the calling test rather than being handled.
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper, its clock following real time, until done is true (at most 15 s). */
    public static void idleUntil(BooleanSupplier done) {
        // The limit is measured in wall-clock time, not looper time, because the replies come from
        // real threads.
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // Each turn moves the looper clock 10 ms forward and runs what is due, then sleeps 10
            // ms so network threads can post their results. Together the two keep the looper clock
            // close to real time, so delayed posts fire about when they would on a device.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A last idle runs whatever the step that made done true posted; this is why idleUntil(()
        // -> true) serves as a plain idle.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Signs in with a Google account id through the app's UserManager, as LogInActivity does. */
    public static LoginData signIn(String googleId) {
        // Holds the LoginData or the ResponseError, whichever callback runs first; null means no
        // reply yet.
        AtomicReference<Object> result = new AtomicReference<>();
        // The session is stored by the app's own UserManager, so screens built afterwards see this
        // user as signed in. Signing in again switches the stored user, which tests use to choose
        // the current account.
        UserManager.getInstance(app()).login(app(), new UserManager.LoginCredentials(googleId, 0, "auth-code"),
                new ResponseCallback<LoginData>() {
                    @Override
                    public void onSuccess(LoginData data) {
                        result.set(data);
                    }

                    @Override
                    public void onError(ApiResponse.ResponseError error) {
                        result.set(error);
                    }
                });
        idleUntil(() -> result.get() != null);
        // An error reply fails the test with the server's detail text instead of returning null.
        if (!(result.get() instanceof LoginData)) {
            fail("sign-in failed: " + ((ApiResponse.ResponseError) result.get()).getDetail());
        }
        return (LoginData) result.get();
    }
}
