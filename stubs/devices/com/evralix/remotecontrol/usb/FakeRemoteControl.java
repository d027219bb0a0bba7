/*
 * Stand-in for the remote controller (RC), a device that can't be had here: it attaches a USB accessory of the given
 * model to Robolectric's UsbManager, whose openAccessory opens a plain file as the accessory. The stand-in reads the
 * frames the phone writes to that file and answers through the accessory's read path (parseUsbData), as the RC's
 * bytes would arrive. Saga: command frames 0xFF 0x5A (see _SagaAccessory); it relays the drone-link data (133, 135)
 * to the drone stand-in over UDP and the drone's datagrams back in 133 frames, answers the version (0) and sky-model
 * status (25) requests, acks (1) each firmware packet (2) (one ack may be dropped or late), and records the ids of
 * the other command frames and the file data (134, 135) it gets. Z4B: 8-byte UDP headers, data port 7088 both ways.
 * It lives in BaseAccessory's package to reach the protected parseUsbData.
 */
package com.evralix.remotecontrol.usb;

import android.content.Context;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;

import com.evralix.remotecontrol.usb.saga._SagaAccessory;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowUsbManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FakeRemoteControl implements AutoCloseable {
    private final boolean z4b;
    private final File file;
    private final DatagramSocket droneSocket;
    private final InetSocketAddress drone;
    private volatile BaseAccessory accessory;
    private volatile boolean closed;

    /** What the RC answers to the version and sky-model status requests. */
    public volatile String version = "";
    public volatile byte[] skyStatus = {0};
    /** Hands each frame to the phone in two reads. */
    public volatile boolean splitReads;
    /** The firmware packet whose first ack is lost, -1 for none. */
    public volatile int dropAckOf = -1;
    /** The firmware packet whose first ack comes 300 ms late (the RC reads nothing meanwhile), -1 for none. */
    public volatile int lateAckOf = -1;
    /** The index of every firmware packet received, resends included, and the data of each packet once. */
    public final List<Integer> fwPackets = new CopyOnWriteArrayList<>();
    public final ByteArrayOutputStream firmware = new ByteArrayOutputStream();
    /** The id of every command frame but the drone-link data (133), and the file data of the 134 and 135 frames. */
    public final List<Integer> commands = new CopyOnWriteArrayList<>();
    public final List<byte[]> fileData = new CopyOnWriteArrayList<>();
    public final ByteArrayOutputStream fileData2 = new ByteArrayOutputStream();
    private int stored;
    private int acked;

    /**
     * Attaches an RC of this model ("Saga", "Z4B", ...), with the app's permission or not, that relays the drone
     * link to the drone stand-in on this port.
     */
    public FakeRemoteControl(Context context, String model, boolean granted, int dronePort) throws IOException {
        z4b = "Z4B".equals(model);
        file = new File(RuntimeEnvironment.getTempDirectory().createIfNotExists("usb-accessory").toFile(), "usb-accessory-file");
        new FileOutputStream(file).close(); // a fresh device: nothing written yet
        UsbAccessory usbAccessory = new UsbAccessory("Evralix", model, "RC", "1.0", null, "0001");
        ShadowUsbManager usb = Shadows.shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE));
        usb.setAttachedUsbAccessory(usbAccessory);
        if (granted) {
            usb.grantPermission(usbAccessory);
        } else {
            usb.revokePermission(usbAccessory, context.getPackageName());
        }
        droneSocket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        drone = new InetSocketAddress("127.0.0.1", dronePort);
        start(this::readPhone, "FakeRC-usb");
        start(this::readDrone, "FakeRC-drone");
    }

    /** The phone's accessory object, whose read path gets the RC's bytes. */
    public void setAccessory(BaseAccessory accessory) {
        this.accessory = accessory;
    }

    /** Sends a command frame to the phone (Saga). */
    public void send(int msgId, byte[] payload) {
        deliver(_SagaAccessory.packCmd((short) msgId, payload, payload.length));
    }

    /** Hands these bytes to the phone as read from the USB. */
    public synchronized void deliver(byte[] data) {
        if (accessory == null) {
            return;
        }
        int half = splitReads ? data.length / 2 : data.length;
        accessory.parseUsbData(Arrays.copyOf(data, half), half);
        if (half < data.length) {
            byte[] rest = Arrays.copyOfRange(data, half, data.length);
            accessory.parseUsbData(rest, rest.length);
        }
    }

    private static void start(Runnable runnable, String name) {
        Thread thread = new Thread(runnable, name);
        thread.setDaemon(true);
        thread.start();
    }

    /** Reads what the phone writes to the accessory file, from its own offset. */
    private void readPhone() {
        byte[] pending = new byte[0];
        long offset = 0;
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            while (!closed) {
                if (in.length() <= offset) {
                    Thread.sleep(2);
                    continue;
                }
                byte[] data = new byte[(int) (in.length() - offset)];
                in.seek(offset);
                in.readFully(data);
                offset += data.length;
                pending = Arrays.copyOf(pending, pending.length + data.length);
                System.arraycopy(data, 0, pending, pending.length - data.length, data.length);
                pending = z4b ? parseZ4b(pending) : parseSaga(pending);
            }
        } catch (IOException | InterruptedException e) {
            // closed
        }
    }

    /** Handles the whole frames in data; returns the bytes left. */
    private byte[] parseSaga(byte[] data) {
        int i = 0;
        while (i + 10 <= data.length) {
            if ((data[i] & 0xff) != 0xFF || data[i + 1] != 0x5A) {
                i++;
                continue;
            }
            int length = u16(data, i + 6);
            if (i + 10 + length > data.length) {
                break;
            }
            onCommand(u16(data, i + 2), Arrays.copyOfRange(data, i + 10, i + 10 + length));
            i += 10 + length;
        }
        return Arrays.copyOfRange(data, i, data.length);
    }

    private byte[] parseZ4b(byte[] data) {
        int i = 0;
        while (i < data.length && data[i] == 0) {
            i++; // the phone's probe byte
        }
        while (i + 8 <= data.length) {
            int length = u16(data, i + 6);
            if (i + 8 + length > data.length) {
                break;
            }
            toDrone(Arrays.copyOfRange(data, i + 8, i + 8 + length));
            i += 8 + length;
        }
        return Arrays.copyOfRange(data, i, data.length);
    }

    private void onCommand(int msgId, byte[] payload) {
        if (msgId != 133) {
            commands.add(msgId);
        }
        switch (msgId) {
            case 0:
                send(0, version.getBytes());
                break;
            case 25:
                send(25, skyStatus);
                break;
            case 134:
                fileData.add(payload);
                break;
            case 135:
                fileData2.write(payload, 0, payload.length);
                toDrone(payload);
                break;
            case 133:
                toDrone(payload);
                break;
            case 2: {
                int index = u16(payload, 2);
                fwPackets.add(index);
                if (index == 0 && stored > 0) {
                    stored = 0;
                    acked = 0;
                    firmware.reset();
                }
                if (index == stored) {
                    stored++;
                    firmware.write(payload, 6, payload.length - 6);
                }
                if (index == acked) {
                    if (dropAckOf == index) {
                        dropAckOf = -1;
                    } else {
                        if (lateAckOf == index) {
                            lateAckOf = -1;
                            pause(300);
                        }
                        acked++;
                        send(1, new byte[]{payload[2], payload[3]});
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void toDrone(byte[] data) {
        try {
            droneSocket.send(new DatagramPacket(data, data.length, drone));
        } catch (IOException e) {
            // closed
        }
    }

    /** Hands the drone's datagrams to the phone: in 133 frames (Saga) or on the data port (Z4B). */
    private void readDrone() {
        byte[] buffer = new byte[2048];
        while (!droneSocket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                droneSocket.receive(packet);
            } catch (IOException e) {
                continue;
            }
            byte[] data = Arrays.copyOf(packet.getData(), packet.getLength());
            if (z4b) {
                byte[] usb = new byte[data.length + 8];
                usb[0] = 1;
                usb[2] = usb[4] = (byte) 7088;
                usb[3] = usb[5] = (byte) (7088 >> 8);
                usb[6] = (byte) data.length;
                usb[7] = (byte) (data.length >> 8);
                System.arraycopy(data, 0, usb, 8, data.length);
                deliver(usb);
            } else {
                send(133, data);
            }
        }
    }

    private static int u16(byte[] data, int index) {
        return (data[index] & 0xff) | (data[index + 1] & 0xff) << 8;
    }

    @Override
    public void close() {
        closed = true;
        droneSocket.close();
    }
}
