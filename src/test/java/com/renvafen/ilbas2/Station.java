package com.renvafen.ilbas2;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Runs the station stand-in (stubs/StationServer.java) on 127.0.0.1:8765 for the tests that start
 * the app, once per test run, as the README's start command runs it.
 */
final class Station {
    private static Process process;

    private Station() {
    }

    static synchronized void start() throws IOException, InterruptedException {
        if (process != null) return;
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        for (int attempt = 0; attempt < 240; attempt++) {
            Process station = new ProcessBuilder(java, "stubs/StationServer.java").redirectErrorStream(true).start();
            String line = new BufferedReader(new InputStreamReader(station.getInputStream())).readLine();
            if (line != null && line.startsWith("StationServer on")) {
                process = station;
                Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
                return;
            }
            // The port is still held by the station of another run: try again shortly.
            station.destroy();
            Thread.sleep(500);
        }
        throw new IOException("the station stand-in did not start");
    }

    /** Frees the port for a test that serves its own station data. */
    static synchronized void stop() throws InterruptedException {
        if (process != null) {
            process.destroy();
            process.waitFor();
            process = null;
        }
    }
}
