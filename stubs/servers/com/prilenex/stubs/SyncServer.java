/*
 * Stand-in for the Beatsync sync server (BeatSyncServiceManager.syncBaseUrl(), production
 * https://api.remote-service.example/): an HTTP server on 127.0.0.1 that stores sync infos by key
 * and their entries by path, and answers the app's two requests from what it stores.
 *
 *   GET /?syncKey=KEY  -> 200 {"syncType": ..., "syncPath": ...}, 404 for an unknown key
 *   GET /PATH          -> 200 the entries stored at PATH, {"syncDataList": [{"sync": ms, "data": hex}, ...]},
 *                         404 for an unknown path
 *   PUT /?syncKey=KEY  body {"syncType": ..., "syncPath": ..., "syncDataList": [...]} stores a track
 *   PUT /PATH          body stored as is as the entries at PATH
 *
 * A data folder holds one track per JSON file: {"syncKey": ..., "syncType": ..., "syncPath": ...,
 * "syncDataList": [...]}. Standalone: java -cp CLASSES:GSON_JAR com.prilenex.stubs.SyncServer PORT [FOLDER]
 */
package com.prilenex.stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SyncServer extends LoopbackServer {
    private final Map<String, String> infos = new ConcurrentHashMap<>();
    private final Map<String, String> entries = new ConcurrentHashMap<>();

    public SyncServer(int port) throws IOException {
        super(port);
    }

    /** Stores every *.json track file of the folder. */
    public void loadFolder(Path folder) throws IOException {
        try (DirectoryStream<Path> files = Files.newDirectoryStream(folder, "*.json")) {
            for (Path file : files) {
                JsonObject track = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
                putTrack(track.get("syncKey").getAsString(), track);
            }
        }
    }

    private void putTrack(String key, JsonObject track) {
        String path = strip(track.get("syncPath").getAsString());
        JsonObject info = new JsonObject();
        info.add("syncType", track.get("syncType"));
        info.addProperty("syncPath", path);
        JsonObject list = new JsonObject();
        list.add("syncDataList", track.get("syncDataList"));
        infos.put(key, info.toString());
        entries.put(path, list.toString());
    }

    private static String strip(String path) {
        return path.replaceFirst("^/+", "");
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        String path = strip(exchange.getRequestURI().getPath());
        String key = query(exchange).get("syncKey");
        int status = 200;
        String body = "";
        try {
            if (exchange.getRequestMethod().equals("PUT")) {
                String sent = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                if (path.isEmpty() && key != null) {
                    putTrack(key, JsonParser.parseString(sent).getAsJsonObject());
                } else {
                    entries.put(path, sent);
                }
            } else {
                body = path.isEmpty() ? (key == null ? null : infos.get(key)) : entries.get(path);
                if (body == null) {
                    status = 404;
                    body = "{\"error\": \"" + (path.isEmpty() ? "unknown syncKey" : "unknown path") + "\"}";
                }
            }
        } catch (RuntimeException e) {
            status = 400;
            body = "{\"error\": \"unreadable track\"}";
        }
        answer(exchange, status, "application/json", body);
    }

    public static void main(String[] args) throws IOException {
        SyncServer server = new SyncServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        if (args.length > 1) {
            server.loadFolder(Paths.get(args[1]));
        }
        server.start();
        System.out.println("Sync server at " + server.baseUrl());
    }
}
