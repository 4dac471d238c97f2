/*
 * Stand-in for the recommended-apps catalogue server outside the project (the code's default
 * address is https://api.example/home/app/v0/ages; AppListFragment reads it from the default shared
 * preference "iwawaapps_ages_url"). It runs on the development machine, not on the device, and
 * serves files from a folder:
 *   GET /home/app/v0/ages?lang=..  -> <folder>/ages.json, the age groups
 *       [{"id":"g3","ageRange":{"startAge":3,"endAge":5},"categories":[..],"appsUrl":"apps/g3.json"}];
 *       an appsUrl that is not absolute is sent as an address on this server, with the host
 *       the request named (127.0.0.1 in tests, 10.0.2.2 from an emulator).
 *   GET /<path>                    -> <folder>/<path>, e.g. a group's apps
 *       [{"id":"<package>","name":"..","iconUrl":"..","age":"g3","category":"edu","addDate":"2016-05-01"}]
 * A missing file answers 404. Tests start it on 127.0.0.1, port 0. By hand: main with a port and
 * a folder (e.g. this package's catalogue/ folder), then point "iwawaapps_ages_url" at the ages
 * address on this machine (see the README).
 */
package com.ralnoro.iwawa.iwawaapps.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ralnoro.server.StandInServer;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class AppCatalogueServer extends StandInServer {

    public static final String AGES_PATH = "/home/app/v0/ages";

    private final File folder;

    public AppCatalogueServer(File folder) {
        this.folder = folder;
    }

    /** Starts serving on the host and port (0 = any free port); returns the ages address. */
    public String start(String host, int port) throws IOException {
        return serve(host, port) + AGES_PATH;
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        boolean ages = path.equals(AGES_PATH);
        File file = new File(folder, ages ? "ages.json" : path);
        byte[] body;
        int status = 200;
        if (path.contains("..") || !file.isFile()) {
            status = 404;
            body = "not found".getBytes(StandardCharsets.UTF_8);
        } else if (ages) {
            JSONArray groups = JSON.parseArray(new String(Files.readAllBytes(file.toPath()),
                    StandardCharsets.UTF_8));
            for (int i = 0; i < groups.size(); i++) {
                JSONObject group = groups.getJSONObject(i);
                String appsUrl = group.getString("appsUrl");
                if (appsUrl != null && !appsUrl.contains("://")) {
                    group.put("appsUrl", addressOf(exchange, appsUrl));
                }
            }
            body = groups.toJSONString().getBytes(StandardCharsets.UTF_8);
        } else {
            body = Files.readAllBytes(file.toPath());
        }
        answer(exchange, status, "application/json; charset=utf-8", body);
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: AppCatalogueServer <port> <folder>");
            System.exit(2);
        }
        AppCatalogueServer catalogue = new AppCatalogueServer(new File(args[1]));
        catalogue.start("0.0.0.0", Integer.parseInt(args[0]));
        System.out.println("Serving " + args[1] + "; iwawaapps_ages_url: http://<this machine>:"
                + catalogue.getPort() + AGES_PATH + " (10.0.2.2 from an emulator)");
    }
}
