/*
 * Stand-in for the drone, a device that can't be had here: a plain UDP peer on 127.0.0.1. It answers each command
 * frame with a frame of the same serial and command (result 0, no content) to the address it came from, keeps the
 * commands it got for the test to read, and sends the cycle and telemetry frames a test or the example hands it to
 * the phone's port, once or periodically.
 */
package com.evralix.stubs;

import com.evralix.gdusocket.GduCommunication;
import com.evralix.gdusocketmodel.GduFrame;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class FakeDrone implements AutoCloseable {
    private final DatagramSocket socket;
    private final InetSocketAddress phone;
    private final List<GduFrame> commands = new ArrayList<>();
    private final Set<Byte> silent = ConcurrentHashMap.newKeySet();

    /** @param phonePort the port the phone's link receives on */
    public FakeDrone(int phonePort) throws SocketException {
        try {
            socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
            phone = new InetSocketAddress(InetAddress.getByName("127.0.0.1"), phonePort);
        } catch (IOException e) {
            throw new SocketException(e.toString());
        }
        Thread thread = new Thread(this::serve, "FakeDrone");
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    /** Leaves this command unanswered from now on. */
    public void silence(byte cmd) {
        silent.add(cmd);
    }

    /** Sends a telemetry or cycle frame to the phone. */
    public void send(byte cmd, byte[] content) throws IOException {
        send(cmd, (short) 0, content);
    }

    public void send(byte cmd, short serial, byte[] content) throws IOException {
        byte[] data = GduCommunication.pack(serial, cmd, (byte) 0, content);
        socket.send(new DatagramPacket(data, data.length, phone));
    }

    /** Sends this telemetry frame every so many milliseconds until closed, as a drone keeps its link up. */
    public void sendEvery(byte cmd, byte[] content, long millis) {
        Thread thread = new Thread(() -> {
            try {
                while (!socket.isClosed()) {
                    send(cmd, content);
                    Thread.sleep(millis);
                }
            } catch (IOException | InterruptedException e) {
                // closed
            }
        }, "FakeDrone-telemetry");
        thread.setDaemon(true);
        thread.start();
    }

    /** Waits up to 5 s for the next command frame with this command byte and takes it; null when none came. */
    public GduFrame awaitCommand(byte cmd) throws InterruptedException {
        return awaitCommand(cmd, 5000);
    }

    public synchronized GduFrame awaitCommand(byte cmd, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        for (long left = millis; left > 0; left = end - System.currentTimeMillis()) {
            for (GduFrame frame : commands) {
                if (frame.frame_CMD == cmd) {
                    commands.remove(frame);
                    return frame;
                }
            }
            wait(left);
        }
        return null;
    }

    private void serve() {
        byte[] buffer = new byte[2048];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
                GduFrame frame = GduCommunication.unpack(packet.getData(), 0, packet.getLength());
                if (frame == null) {
                    continue;
                }
                synchronized (this) {
                    commands.add(frame);
                    notifyAll();
                }
                if (!silent.contains(frame.frame_CMD)) {
                    byte[] reply = GduCommunication.pack(frame.frame_Serial, frame.frame_CMD, (byte) 0, new byte[0]);
                    socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                }
            } catch (IOException e) {
                // closed
            }
        }
    }

    @Override
    public void close() {
        socket.close();
    }
}
