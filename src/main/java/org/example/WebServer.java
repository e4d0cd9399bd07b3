/*
 * Starts the JDK's built-in HTTP server, which answers every request with status 200 and a fixed
 * text so that the host can see the process is alive.
 */
package org.example;

import java.io.IOException;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpServer;

public class WebServer {

    // Keep-alive page of the hosted bot, on the port in PORT.
    public static void start() {
        try {
            // When PORT is unset, the server listens on 8080. A backlog of 0 leaves the queue
            // length to the system default.
            HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(System.getenv().getOrDefault("PORT", "8080"))), 0);
            server.createContext("/", exchange -> {
                byte[] body = "Le bot est en ligne.".getBytes();
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            server.start();
        } catch (IOException e) {
            // A bind failure is only printed, and start still returns normally.
            e.printStackTrace();
        }
    }
}
