/*
 * Stand-in for the NTRIP caster, a server that can't be had here: a TCP server on 127.0.0.1 (ephemeral port). It
 * reads each client's request, checks the mount point and the HTTP basic account it was given and answers
 * "ICY 200 OK" (NTRIP 1.0), "HTTP/1.0 401 Unauthorized" for a wrong account or "HTTP/1.0 404 Not Found" for an
 * unknown mount point. To the accepted clients it relays the RTCM bytes a test hands it, and it records the GGA
 * sentences they send.
 */
package com.evralix.stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FakeCaster implements AutoCloseable {
    private final String mountPoint;
    private final String account;
    private final ServerSocket server;
    private final List<Socket> clients = new CopyOnWriteArrayList<>();
    /** The GGA sentences received, without their line ends. */
    public final List<String> ggas = new CopyOnWriteArrayList<>();

    public FakeCaster(String mountPoint, String id, String password) throws IOException {
        this.mountPoint = mountPoint;
        this.account = id + ":" + password;
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        daemon(() -> {
            while (!server.isClosed()) {
                Socket client = server.accept();
                daemon(() -> serve(client));
            }
        });
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** Relays RTCM bytes to every accepted client. */
    public void sendRTCM(byte[] rtcm) throws IOException {
        for (Socket client : clients) {
            client.getOutputStream().write(rtcm);
            client.getOutputStream().flush();
        }
    }

    private void serve(Socket client) throws IOException {
        try (Socket c = client) {
            BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.US_ASCII));
            String[] request = in.readLine().split(" ");
            String auth = null;
            for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                if (line.regionMatches(true, 0, "Authorization: Basic ", 0, 21)) {
                    auth = new String(Base64.getDecoder().decode(line.substring(21).trim()), StandardCharsets.UTF_8);
                }
            }
            OutputStream out = c.getOutputStream();
            // A GET for the root gets 404 here like any other unknown mount point, whereas an
            // NTRIP caster answers it with its sourcetable.
            if (!request[0].equals("GET") || !request[1].equals("/" + mountPoint)) {
                out.write("HTTP/1.0 404 Not Found\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            if (!account.equals(auth)) {
                out.write("HTTP/1.0 401 Unauthorized\r\nWWW-Authenticate: Basic realm=\"NTRIP\"\r\n\r\n"
                        .getBytes(StandardCharsets.US_ASCII));
                return;
            }
            clients.add(c);
            out.write("ICY 200 OK\r\n".getBytes(StandardCharsets.US_ASCII));
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                if (line.startsWith("$")) {
                    ggas.add(line);
                }
            }
        } finally {
            clients.remove(client);
        }
    }

    private interface IORunnable {
        void run() throws IOException;
    }

    private static void daemon(IORunnable body) {
        Thread thread = new Thread(() -> {
            try {
                body.run();
            } catch (IOException e) {
                // closed
            }
        }, "FakeCaster");
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void close() throws IOException {
        server.close();
        for (Socket client : clients) {
            client.close();
        }
    }
}
