package com.calvodex.dmfs.startup.util;

import com.calvodex.dmfs.testsupport.TestHome;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Requests sent through HTTPSRequest to a plain HTTP server on 127.0.0.1.
 */
class HTTPSRequestTest {

    private static final Path HOME = TestHome.create();
    private static HttpServer server;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the OS choose; the backlog allows 10 pending connections.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 10);
        // The "/" context matches every path, /status included.
        server.createContext("/", exchange -> {
            byte[] body = "answered".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @AfterAll
    static void stop() {
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }

    @Test
    void plainHttpRequestIsAnswered() {
        HTTPSRequest.HTTPResponse response = new HTTPSRequest.Builder().hostName("127.0.0.1").port(server.getAddress().getPort())
                .url("/status").protocol(HTTPSRequest.Protocol.HTTP).method(HTTPSRequest.Method.GET).build().send();

        assertEquals(200, response.getStatusCode(), response.toString());
        assertEquals("answered", response.getResponseMessage());
    }

    @Test
    void refusedPrimaryFailsOverToTheBackup() {
        // nothing listens on 127.0.0.2
        ServerDetailsMeta meta = new ServerDetailsMeta();
        // The primary gets no answer, and the backup is reached on the same port;
        // lastContactServerIP must then name the backup.
        meta.serverName = "127.0.0.2";
        meta.httpsPort = server.getAddress().getPort();
        meta.isFosEnabled = true;
        meta.backupServer = List.of("127.0.0.1");
        HTTPSRequest.HTTPResponse response = new HTTPSRequest.Builder().serverDetailsMeta(meta)
                .url("/status").protocol(HTTPSRequest.Protocol.HTTP).method(HTTPSRequest.Method.GET).build().send();

        assertEquals(200, response.getStatusCode(), response.toString());
        assertEquals("127.0.0.1", meta.lastContactServerIP);
    }
}
