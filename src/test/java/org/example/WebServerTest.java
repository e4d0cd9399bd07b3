/*
 * Starts the keep-alive server for real and reads the page over HTTP. This relies on PORT being
 * unset, so the server uses 8080, and the server is never stopped.
 */
package org.example;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URI;
import java.net.URLConnection;

import org.junit.jupiter.api.Test;

class WebServerTest {

    @Test
    void startServesTheKeepAlivePage() throws Exception {
        WebServer.start();
        URLConnection page = URI.create("http://127.0.0.1:8080/").toURL().openConnection();
        page.setReadTimeout(5000);
        assertEquals("Le bot est en ligne.", new String(page.getInputStream().readAllBytes()));
    }
}
