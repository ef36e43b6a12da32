package com.renvafen.ilbas2;

import java.io.File;
import java.io.IOException;
import java.net.Socket;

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
        process = new ProcessBuilder(java, "stubs/StationServer.java").inheritIO().start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        for (int i = 0; i < 300; i++) {
            try (Socket socket = new Socket("127.0.0.1", 8765)) {
                return;
            } catch (IOException notYet) {
                Thread.sleep(100);
            }
        }
        throw new IOException("the station stand-in did not start");
    }
}
