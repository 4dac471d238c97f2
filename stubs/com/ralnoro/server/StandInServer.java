/*
 * The shared part of the stand-in servers in stubs/ (the refusing register server, the update
 * server, the app category server and the app and game catalogues, which stand in for servers
 * outside the project): an HTTP
 * server on a host and port of this machine that hands each request to the stand-in.
 */
package com.ralnoro.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

public abstract class StandInServer {

    private HttpServer server;

    /** Starts serving on the host and port (0 = any free port); returns http://host:port. */
    protected String serve(String host, int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.createContext("/", this::handle);
        server.start();
        return "http://" + host + ":" + getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    protected abstract void handle(HttpExchange exchange) throws IOException;

    /** The address of path on this server, with the host that the request named. */
    protected static String addressOf(HttpExchange exchange, String path) {
        return "http://" + exchange.getRequestHeaders().getFirst("Host") + "/"
                + (path.startsWith("/") ? path.substring(1) : path);
    }

    protected static void answer(HttpExchange exchange, int status, String contentType, byte[] body)
            throws IOException {
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
