/*
 * Stand-in for the remote configuration server (the CDN in front of the S3 bucket): a small static
 * file server on this machine that serves a folder, answering 404 for a missing file. The config key
 * s3CloudFrontDomain points S3Service at it.
 */
package com.privotec.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;

public final class RemoteConfigServer {

    public static final File FOLDER = new File("stubs/remote");
    // the port of config.json's s3CloudFrontDomain
    public static final int PORT = 8347;

    private final HttpServer server;

    public RemoteConfigServer(final File folder, int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            File file = new File(folder, URI.create(exchange.getRequestURI().getPath()).getPath());
            boolean found = file.isFile() && file.getCanonicalPath().startsWith(folder.getCanonicalPath());
            byte[] body = found ? Files.readAllBytes(file.toPath()) : new byte[0];
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    // Where the server answers, for config key s3CloudFrontDomain
    public String url() {
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }
}
