/*
 * Stand-in for the web servers the app talks to, on this machine's loopback address only: a host
 * of song files and a SHOUTcast station that reports what it is given.
 */
package com.alromex.songandlrics.wahyudev;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public final class LoopbackServer implements AutoCloseable {

    private final HttpServer server;

    public LoopbackServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public String url(String path) {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + path;
    }

    /** Serves body at path; with a gate, the second half waits until the gate opens. */
    public void serve(String path, final byte[] body, final String type, final CountDownLatch gate) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            if (exchange.getRequestMethod().equals("HEAD")) {
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
                return;
            }
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body, 0, body.length / 2);
                out.flush();
                if (gate != null)
                    gate.await(30, TimeUnit.SECONDS);
                out.write(body, body.length / 2, body.length - body.length / 2);
            } catch (InterruptedException | IOException e) {
                exchange.close();
            }
        });
    }

    /** Answers every request at path with an HTTP error status. */
    public void fail(String path, final int status) {
        server.createContext(path, exchange -> {
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
    }

    /** A station at path: its stream names it, and /7.html reports these figures. */
    public void station(String path, final String name, int online, int current, int unique, int peak, int max, int bitrate) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("icy-name", name);
            send(exchange, "audio/mpeg", "ICY stream");
        });
        final String status = "<html><body>" + current + "," + online + "," + peak + "," + max + "," + unique + "," + bitrate
                + ",Now playing</body></html>";
        server.createContext("/7.html", exchange -> send(exchange, "text/html", status));
    }

    private static void send(HttpExchange exchange, String type, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
