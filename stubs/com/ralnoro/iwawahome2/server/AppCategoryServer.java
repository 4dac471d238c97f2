/*
 * Stand-in for the app category server outside the project (AppCategoryUpdater reads
 * http://apps.example/home/app/info/file_list.json; the default shared preference
 * "app_category_list_url" points it at this machine). It serves the categories of a list file,
 * one "<package> <category>" a line (blank lines and lines starting with # are skipped):
 *   GET /home/app/info/file_list.json
 *       -> {"appJsonList":["categories-<hash of the list>.json"],
 *           "baseAddr":"http://<host the request named>/home/app/info"}
 *   GET /home/app/info/categories-<hash>.json
 *       -> {"addAppList":[{"packageName":"..","category":".."},..]}
 * The list is read on each request, and an edited list gets a new file name, so the app, which
 * skips the files it has already applied, fetches it again. Anything else answers 404.
 * Tests start it on 127.0.0.1, port 0. By hand: main with a port and the list file.
 */
package com.ralnoro.iwawahome2.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ralnoro.server.StandInServer;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class AppCategoryServer extends StandInServer {

    public static final String BASE_PATH = "/home/app/info";
    public static final String LIST_PATH = BASE_PATH + "/file_list.json";

    private final File list;

    public AppCategoryServer(File list) {
        this.list = list;
    }

    /** Starts serving on the host and port (0 = any free port); returns the file list address. */
    public String start(String host, int port) throws IOException {
        return serve(host, port) + LIST_PATH;
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        JSONArray apps = new JSONArray();
        for (String line : Files.readAllLines(list.toPath(), StandardCharsets.UTF_8)) {
            String[] parts = line.trim().split("\\s+");
            if (parts.length == 2 && !parts[0].startsWith("#")) {
                JSONObject app = new JSONObject();
                app.put("packageName", parts[0]);
                app.put("category", parts[1]);
                apps.add(app);
            }
        }
        String fileName = "categories-" + Integer.toHexString(apps.toJSONString().hashCode()) + ".json";
        JSONObject reply = new JSONObject();
        if (path.equals(LIST_PATH)) {
            JSONArray files = new JSONArray();
            files.add(fileName);
            reply.put("appJsonList", files);
            reply.put("baseAddr", addressOf(exchange, BASE_PATH));
        } else if (path.equals(BASE_PATH + "/" + fileName)) {
            reply.put("addAppList", apps);
        } else {
            reply = null;
        }
        answer(exchange, reply == null ? 404 : 200, "application/json; charset=utf-8",
                (reply == null ? "not found" : reply.toJSONString()).getBytes(StandardCharsets.UTF_8));
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: AppCategoryServer <port> <list file>");
            System.exit(2);
        }
        String url = new AppCategoryServer(new File(args[1])).start("0.0.0.0", Integer.parseInt(args[0]));
        System.out.println("Serving " + args[1] + "; app_category_list_url: "
                + url.replace("0.0.0.0", "<this machine>") + " (10.0.2.2 from an emulator)");
    }
}
