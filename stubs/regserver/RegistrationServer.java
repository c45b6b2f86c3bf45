/*
 * Stand-in for the registration server, which cannot be had here. Being a licence server, it
 * always refuses: every request gets the answer "1" (a wrong CD key). It prints each request.
 *
 * Start (loopback only, port 8099 unless given):  java stubs/regserver/RegistrationServer.java [port]
 * The MIDlet's own URL stays as it is: MicroEmulator reaches this server through the JVM's proxy
 * settings, -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port> (README).
 */
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpServer;

public class RegistrationServer {

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            System.out.println("registration request: " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
            byte[] refusal = { '1' };
            exchange.sendResponseHeaders(200, refusal.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(refusal);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8099;
        start(port);
        System.out.println("registration stand-in on 127.0.0.1:" + port + ": it refuses every key");
    }
}
