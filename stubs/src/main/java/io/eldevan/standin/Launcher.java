// Stand-in for the Paper server API: the start; loads the plug-in jar, ticks 20 times a second, runs console lines.
package io.eldevan.standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * java -jar paper-stand-in-1.0-server.jar PLUGIN.jar [SERVER_DIR (default ./server)]. Each console line is a
 * command run as the console on the tick thread; "join NAME" adds a player (there is no network);
 * "stop" or the end of input disables the plug-in and exits.
 */
public final class Launcher {
    private Launcher() {
    }

    public static void main(String[] args) throws InterruptedException {
        if (args.length < 1) {
            System.err.println("Usage: java -jar paper-stand-in-1.0-server.jar PLUGIN.jar [SERVER_DIR]");
            System.exit(2);
        }
        StandInServer server = StandInServer.start(Path.of(args[0]), Path.of(args.length > 1 ? args[1] : "server"));
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (IOException e) {
                // end of input
            }
            lines.add("stop");
        }, "console");
        reader.setDaemon(true);
        reader.start();
        long next = System.nanoTime();
        while (true) {
            for (String line; (line = lines.poll()) != null; ) {
                line = line.strip();
                if (line.equals("stop")) {
                    server.stop();
                    System.exit(0);
                } else if (line.startsWith("join ")) {
                    server.addPlayer(line.substring(5).strip(), false);
                } else if (!line.isEmpty()) {
                    server.dispatchCommand(server.console(), line);
                }
            }
            server.tick(1);
            next += 50_000_000L;
            long sleep = next - System.nanoTime();
            if (sleep > 0) {
                Thread.sleep(sleep / 1_000_000L, (int) (sleep % 1_000_000L));
            }
        }
    }
}
