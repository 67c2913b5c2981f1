package com.calbera.turkvod;

import java.io.File;
import java.io.IOException;
import java.net.Socket;

/**
 * Runs the stand-in of stubs/ (the portal and the video sites) for the tests: {@code java -cp target/stubs Stub PORT}
 * in its own process, stopped when the test JVM ends. The port check keeps Robolectric's sandboxes, which each load
 * this class anew, from starting it twice. The app reaches it through the proxy settings the pom passes.
 */
public final class StubServer {
    public static final int PORT = 18080;

    private StubServer() {
    }

    public static void ensure() {
        ensure(PORT);
    }

    /** Starts a stand-in on {@code port} unless one answers there; env entries such as "STUB_VERSION=300" reach it. */
    public static synchronized void ensure(int port, String... env) {
        if (listening(port)) {
            return;
        }
        try {
            ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", "target/stubs",
                    "Stub", String.valueOf(port), new File("target/stub.p12").getAbsolutePath());
            for (String e : env) {
                pb.environment().put(e.substring(0, e.indexOf('=')), e.substring(e.indexOf('=') + 1));
            }
            Process p = pb.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(new File("target/stub.log"))).start();
            Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
            for (int i = 0; i < 200 && !listening(port); i++) {
                Thread.sleep(50);
            }
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException("stand-in did not start", e);
        }
    }

    private static boolean listening(int port) {
        try (Socket s = new Socket("127.0.0.1", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
