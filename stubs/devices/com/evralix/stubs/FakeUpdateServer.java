/*
 * Stand-in for the firmware update server, a server that can't be had here: a small HTTP server on 127.0.0.1
 * (JDK com.sun.net.httpserver, ephemeral port) over the real firmware files a test gives it, each for a project
 * (FirmwareUpgrade.getProjectByPlanType), a type (FirmwareType key), a version and a flag.
 * POST /api/other/file_update with the form fields project and type answers {"error":0,"data":{...}}: the newest
 * file's version, flag, version_log, download_file (a URL on this server) and md5 (computed from the file), plus
 * update_array with every file when there are several for that project and type; {"error":1,...} when there are none.
 * GET and HEAD /files/N serve file N with its length.
 */
package com.evralix.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class FakeUpdateServer implements Closeable {
    private final HttpServer server;
    private final List<Firmware> firmwares = new CopyOnWriteArrayList<>();

    private static class Firmware {
        int project, type;
        String version, flag;
        File file;
    }

    public FakeUpdateServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/api/other/file_update", this::fileUpdate);
        server.createContext("/files/", this::file);
        server.start();
    }

    /** The address to put in WebUrlConfig.BASEURL. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Offers this file as firmware of the given project and type; flag "1" marks a forced upgrade. */
    public void addFirmware(int project, int type, String version, String flag, File file) {
        Firmware firmware = new Firmware();
        firmware.project = project;
        firmware.type = type;
        firmware.version = version;
        firmware.flag = flag;
        firmware.file = file;
        firmwares.add(firmware);
    }

    private void fileUpdate(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        List<Firmware> found = new ArrayList<>();
        for (Firmware firmware : firmwares) {
            if (String.valueOf(firmware.project).equals(form.get("project")) && String.valueOf(firmware.type).equals(form.get("type"))) {
                found.add(firmware);
            }
        }
        JsonObject answer = new JsonObject();
        if (found.isEmpty()) {
            answer.addProperty("error", 1);
            answer.addProperty("msg", "no firmware");
        } else {
            Firmware newest = found.get(0);
            for (Firmware firmware : found) {
                if (compareVersions(firmware.version, newest.version) > 0) {
                    newest = firmware;
                }
            }
            JsonObject data = describe(newest);
            if (found.size() > 1) {
                JsonArray array = new JsonArray();
                for (Firmware firmware : found) {
                    array.add(describe(firmware));
                }
                data.add("update_array", array);
            }
            answer.addProperty("error", 0);
            answer.add("data", data);
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonObject describe(Firmware firmware) throws IOException {
        JsonObject item = new JsonObject();
        item.addProperty("version", firmware.version);
        item.addProperty("flag", firmware.flag);
        item.addProperty("version_log", "Version " + firmware.version + "<br>" + firmware.file.getName());
        item.addProperty("download_file", getBaseUrl() + "/files/" + firmwares.indexOf(firmware));
        item.addProperty("md5", md5(Files.readAllBytes(firmware.file.toPath())));
        return item;
    }

    private void file(HttpExchange exchange) throws IOException {
        Firmware firmware = null;
        try {
            firmware = firmwares.get(Integer.parseInt(exchange.getRequestURI().getPath().substring("/files/".length())));
        } catch (RuntimeException e) {
            // not a file of ours
        }
        if (firmware == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] bytes = Files.readAllBytes(firmware.file.toPath());
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(bytes.length));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Compares dotted versions part by part as numbers ("2.16" is after "2.9"). */
    private static int compareVersions(String a, String b) {
        String[] pa = a.split("\\."), pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            long x = i < pa.length ? Long.parseLong(pa[i]) : 0, y = i < pb.length ? Long.parseLong(pb[i]) : 0;
            if (x != y) {
                return Long.compare(x, y);
            }
        }
        return 0;
    }

    private static String md5(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                hex.append(String.format("%02x", b & 0xFF));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
