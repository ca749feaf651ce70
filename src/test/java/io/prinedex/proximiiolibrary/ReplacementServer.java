/*
 * Runs the node script as a child process and copies its combined output into LINES on a daemon
 * thread, so start can wait for the READY line and tests can later search for the STORED lines the
 * script prints. start is synchronized and guarded by started, so the call in each test's setUp
 * does nothing after the first. rest builds its URLs from the prinedex.url property that start
 * sets, so start must have run first.
 */
package io.prinedex.proximiiolibrary;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Starts the replacement server of stubs/server once per JVM on free loopback ports, points the SDK
 * at it (the prinedex.url and prinedex.authUrl properties) and keeps every line it prints.
 */
public final class ReplacementServer {
    /**
     * Kept for the whole JVM and never cleared, so lines also returns matches from earlier tests;
     * callers filter by id or count from a baseline.
     */
    private static final List<String> LINES = Collections.synchronizedList(new ArrayList<>());
    /**
     * Set only after the properties are in place; read and written under the class lock of start.
     */
    private static boolean started;

    private ReplacementServer() {
    }

    public static synchronized void start() throws Exception {
        if (started)
            return;
        // One port for REST and one for the realtime channel, both passed to the script.
        int rest = freePort(), bus = freePort();
        Process process = new ProcessBuilder("node", new File("stubs/server/server.js").getAbsolutePath(),
                "--rest-port", String.valueOf(rest), "--bus-port", String.valueOf(bus))
                .redirectErrorStream(true).start();
        // The node process is killed when the JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        CountDownLatch ready = new CountDownLatch(1);
        // The reader keeps going after READY, so request lines printed later are kept too.
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String line; (line = in.readLine()) != null; ) {
                    LINES.add(line);
                    System.out.println("server: " + line);
                    if (line.startsWith("READY"))
                        ready.countDown();
                }
            } catch (Exception ignored) {
            }
        });
        // A daemon thread, so reading never keeps the JVM alive.
        reader.setDaemon(true);
        reader.start();
        // Waits at most 30 s; on failure the message lists every line printed so far.
        if (!ready.await(30, TimeUnit.SECONDS))
            throw new IllegalStateException("The replacement server did not start: " + LINES);
        System.setProperty("prinedex.url", "http://127.0.0.1:" + rest + "/core/");
        System.setProperty("prinedex.authUrl", "http://127.0.0.1:" + rest + "/core_auth/");
        started = true;
    }

    /**
     * The lines printed so far that contain text.
     */
    public static List<String> lines(String text) {
        // Returns a copy, so callers can stream or iterate it without the lock.
        List<String> found = new ArrayList<>();
        synchronized (LINES) {
            for (String line : LINES)
                if (line.contains(text))
                    found.add(line);
        }
        return found;
    }

    /**
     * Sends a REST request to the server as another client of the organisation would (the seeded
     * token) and returns the response body; path is under /core/, such as "floors/floor-3". An
     * error answer throws.
     */
    public static String rest(String method, String path, String json) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("prinedex.url") + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Authorization", "Bearer " + Host.TOKEN);
        // A null json sends no body, as the GET and DELETE calls do.
        if (json != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = connection.getResponseCode();
        // For status 400 and up the body comes from the error stream, then the call throws with
        // it.
        try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            if (status >= 400)
                throw new IllegalStateException(method + " " + path + ": " + status + " " + body);
            return body;
        }
    }

    private static int freePort() throws Exception {
        // Port 0 lets the system pick a free port, which is read and then released.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
