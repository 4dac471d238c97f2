/*
 * Stand-in for the online games server outside the project: the games catalogue (the code's
 * default address is https://api.kidsgames.example/home/game/v0/games; IWawaGameActivity reads it
 * from the default shared preference "iwawagames_games_url") and the host of the game zips and
 * icons. It runs on the development machine, not on the device, and serves files from a folder:
 *   GET /home/game/v0/games?lang=..&platform=android&versionCode=3 -> <folder>/games.json, an array
 *       of DownloadInfo entries; for each entry whose downloadUrl names a zip in the folder, md5
 *       and fileSize are computed from that zip as it is at the time of the request, and a
 *       downloadUrl or iconUrl that is not absolute is sent as an address on this server, with
 *       the host the request named (127.0.0.1 in tests, 10.0.2.2 from an emulator).
 *   GET /<path> -> <folder>/<path>, e.g. a game zip or an icon.
 * A missing file answers 404. Tests start it on 127.0.0.1, port 0. By hand: main with a port and
 * a folder (e.g. this package's catalogue/ folder), then point "iwawagames_games_url" at the games
 * address on this machine (see the README).
 */
package com.ralnoro.iwawa.iwawagames.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ralnoro.appupdater.ChecksumUtils;
import com.ralnoro.server.StandInServer;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class GameCatalogueServer extends StandInServer {

    public static final String GAMES_PATH = "/home/game/v0/games";

    private final File folder;

    public GameCatalogueServer(File folder) {
        this.folder = folder;
    }

    /** Starts serving on the host and port (0 = any free port); returns the games address. */
    public String start(String host, int port) throws IOException {
        return serve(host, port) + GAMES_PATH;
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        boolean games = path.equals(GAMES_PATH);
        File file = new File(folder, games ? "games.json" : path);
        byte[] body;
        int status = 200;
        String type = path.endsWith(".zip") ? "application/zip"
                : path.endsWith(".png") ? "image/png" : "application/json; charset=utf-8";
        if (path.contains("..") || !file.isFile()) {
            status = 404;
            type = "text/plain";
            body = "not found".getBytes(StandardCharsets.UTF_8);
        } else if (games) {
            JSONArray list = JSON.parseArray(new String(Files.readAllBytes(file.toPath()),
                    StandardCharsets.UTF_8));
            for (int i = 0; i < list.size(); i++) {
                JSONObject game = list.getJSONObject(i);
                String downloadUrl = game.getString("downloadUrl");
                File zip = downloadUrl == null ? null : new File(folder, downloadUrl);
                if (zip != null && zip.isFile()) {
                    game.put("md5", ChecksumUtils.makeMD5Hex(zip.getPath()));
                    game.put("fileSize", zip.length());
                }
                for (String key : new String[]{"downloadUrl", "iconUrl"}) {
                    String url = game.getString(key);
                    if (url != null && !url.contains("://")) {
                        game.put(key, addressOf(exchange, url));
                    }
                }
            }
            body = list.toJSONString().getBytes(StandardCharsets.UTF_8);
        } else {
            body = Files.readAllBytes(file.toPath());
        }
        answer(exchange, status, type, body);
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: GameCatalogueServer <port> <folder>");
            System.exit(2);
        }
        GameCatalogueServer catalogue = new GameCatalogueServer(new File(args[1]));
        catalogue.start("0.0.0.0", Integer.parseInt(args[0]));
        System.out.println("Serving " + args[1] + "; iwawagames_games_url: http://<this machine>:"
                + catalogue.getPort() + GAMES_PATH + " (10.0.2.2 from an emulator)");
    }
}
