package io.prinedex.proximiiolibrary;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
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
    private static final List<String> LINES = Collections.synchronizedList(new ArrayList<>());
    private static boolean started;

    private ReplacementServer() {
    }

    public static synchronized void start() throws Exception {
        if (started)
            return;
        int rest = freePort(), bus = freePort();
        Process process = new ProcessBuilder("node", new File("stubs/server/server.js").getAbsolutePath(),
                "--rest-port", String.valueOf(rest), "--bus-port", String.valueOf(bus))
                .redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        CountDownLatch ready = new CountDownLatch(1);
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
        reader.setDaemon(true);
        reader.start();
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
        List<String> found = new ArrayList<>();
        synchronized (LINES) {
            for (String line : LINES)
                if (line.contains(text))
                    found.add(line);
        }
        return found;
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
