/*
 * Stand-in for the camera's media service, a server that can't be had here: two TCP servers on
 * 127.0.0.1 (ephemeral ports), a control port that answers the JSON messages MediaManager sends and
 * a data port the file bytes go out on, over a folder of real files. The folder stands for the
 * camera's /tmp/SD0/DCIM/: Photo/ and Movie/ hold the files, Thumb/ the thumbnails of the photos.
 * 257 starts a session, 1282 lists a folder, 261 binds the next data connection, 1025 (thumbnail)
 * and 1285 (file) answer {"rval":0,"size":N} and then send the N bytes on the data connection
 * (a missing file gets {"rval":-1}); public switches make it refuse, reorder or overrun.
 */
package com.evralix.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.Strictness;
import com.google.gson.stream.JsonReader;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class FakeCamera implements Closeable {
    private static final String DCIM = "/tmp/SD0/DCIM/";
    /** MediaManager reads the size reply and the data on two threads: a short pause keeps their order. */
    private static final long PAUSE_MS = 100;

    private final File root;
    private final ServerSocket control;
    private final ServerSocket data;
    private final BlockingQueue<Socket> dataConnections = new LinkedBlockingQueue<>();
    private final List<Closeable> open = new CopyOnWriteArrayList<>();
    private volatile CountDownLatch hold;
    /** When true, each listing goes out in two writes. */
    public volatile boolean splitListing;
    /** When true, the session start (257) and the data connection (261) are refused with rval -1. */
    public volatile boolean refuse;
    /** When true, each transfer sends its bytes before the size reply. */
    public volatile boolean dataFirst;
    /** Each transfer reports this many bytes fewer than it sends. */
    public volatile int extraBytes;
    /** The msg_id of every message received, in order. */
    public final List<Integer> received = new CopyOnWriteArrayList<>();

    public FakeCamera(File root) throws IOException {
        this.root = root;
        control = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        data = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        open.add(control);
        open.add(data);
        daemon(() -> {
            while (true) {
                Socket s = data.accept();
                open.add(s);
                dataConnections.add(s);
            }
        });
        daemon(() -> {
            while (true) {
                Socket s = control.accept();
                open.add(s);
                daemon(() -> serve(s));
            }
        });
    }

    public int controlPort() {
        return control.getLocalPort();
    }

    public int dataPort() {
        return data.getLocalPort();
    }

    /** The next transfer stops after half its bytes until {@link #release()}. */
    public void holdHalfway() {
        hold = new CountDownLatch(1);
    }

    public void release() {
        hold.countDown();
    }

    private void serve(Socket s) throws Exception {
        JsonReader reader = new JsonReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
        reader.setStrictness(Strictness.LENIENT);
        OutputStream out = s.getOutputStream();
        Socket dataSocket = null;
        while (true) {
            JsonElement element = JsonParser.parseReader(reader);
            if (!element.isJsonObject()) {
                return;
            }
            JsonObject msg = element.getAsJsonObject();
            int id = msg.get("msg_id").getAsInt();
            received.add(id);
            String param = msg.has("param") ? msg.get("param").getAsString() : "";
            if (id == 257) {
                write(out, refuse ? "{\"rval\":-1}" : "{\"rval\":0}");
            } else if (id == 1282) {
                String reply = listing(file(param.split(" ")[0]));
                if (splitListing) {
                    write(out, reply.substring(0, reply.length() / 2));
                    Thread.sleep(PAUSE_MS);
                    write(out, reply.substring(reply.length() / 2));
                } else {
                    write(out, reply);
                }
            } else if (id == 261) {
                dataSocket = dataConnections.poll(5, TimeUnit.SECONDS);
                if (refuse) {
                    dataSocket = null;
                }
                write(out, dataSocket != null ? "{\"rval\":0}" : "{\"rval\":-1}");
            } else if (id == 1025 || id == 1285) {
                File f = file(param);
                if (id == 1025) {
                    f = new File(new File(root, "Thumb"), f.getName());
                }
                if (!f.isFile() || dataSocket == null) {
                    write(out, "{\"rval\":-1}");
                    continue;
                }
                byte[] bytes = Files.readAllBytes(f.toPath());
                String reply = "{\"rval\":0,\"size\":" + (bytes.length - extraBytes) + "}";
                OutputStream dataOut = dataSocket.getOutputStream();
                if (dataFirst) {
                    dataOut.write(bytes);
                    dataOut.flush();
                    Thread.sleep(PAUSE_MS);
                    write(out, reply);
                    continue;
                }
                write(out, reply);
                Thread.sleep(PAUSE_MS);
                dataOut.write(bytes, 0, bytes.length / 2);
                dataOut.flush();
                CountDownLatch latch = hold;
                if (latch != null) {
                    latch.await();
                    hold = null;
                }
                dataOut.write(bytes, bytes.length / 2, bytes.length - bytes.length / 2);
                dataOut.flush();
            }
        }
    }

    private File file(String cameraPath) {
        return new File(root, cameraPath.substring(DCIM.length()));
    }

    private static String listing(File folder) {
        JsonArray items = new JsonArray();
        File[] files = folder.listFiles(File::isFile);
        Arrays.sort(files);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        for (File f : files) {
            JsonObject item = new JsonObject();
            item.addProperty(f.getName(), f.length() + " B|" + format.format(new Date(f.lastModified())));
            items.add(item);
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("rval", 0);
        reply.add("listing", items);
        return reply.toString();
    }

    private static void write(OutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private static void daemon(Task task) {
        Thread t = new Thread(() -> {
            try {
                task.run();
            } catch (Exception e) {
                // socket closed by close() or the client
            }
        });
        t.setDaemon(true);
        t.start();
    }

    private interface Task {
        void run() throws Exception;
    }

    @Override
    public void close() throws IOException {
        if (hold != null) {
            hold.countDown();
        }
        for (Closeable c : open) {
            c.close();
        }
    }
}
