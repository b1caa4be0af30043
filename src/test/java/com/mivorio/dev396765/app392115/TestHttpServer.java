package com.mivorio.dev396765.app392115;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Callable;

/**
 * A server on this machine that answers each path with the body a test gives it. It listens on the address that the
 * tests' hosts file gives the stations' placeholder host (127.0.0.1).
 */
final class TestHttpServer implements AutoCloseable {
    private final HttpServer server;
    /** Runs on the server's thread before each answer: a test holds an answer back with it. */
    volatile Callable<?> beforeAnswer;

    TestHttpServer() throws IOException {
        this(0);
    }

    /** On a given port: the stations' arrays name the placeholder host on port 80. */
    TestHttpServer(int port) throws IOException {
        // Binds to the address the placeholder host resolves to; a backlog of 0 takes the system
        // default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("radio.mivorio.test"), port), 0);
        server.start();
    }

    TestHttpServer serve(String path, int status, String contentType, byte[] body) {
        server.createContext(path, exchange -> {
            try {
                if (beforeAnswer != null) {
                    beforeAnswer.call();
                }
            } catch (Exception e) {
                // The handler may only throw IOException, so a failing hook is wrapped in one.
                throw new IOException(e);
            }
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // A length of -1 sends no body; 0 would mean a chunked body of any length.
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        return this;
    }

    /** The URL of a path on the stations' placeholder host, which the tests' hosts file points here. */
    String url(String path) {
        // The bound port, so port 0 gives the one the system chose.
        return "http://radio.mivorio.test:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
