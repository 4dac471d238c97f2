/*
 * Stand-in for the app's update server outside the project. UpdateManager posts to
 * http://updates.example/update/update.php and the Parent Settings version row to
 * http://updates.example/home/update/update.php (the default shared preferences
 * "appupdater_update_url" and "parent_settings_update_url" point them at this machine).
 * It offers one update file, given with the version it holds:
 *   POST /update/update.php, POST /home/update/update.php (the body ver=..&lang=.. is not read)
 *       -> {"versionCode":N,"versionName":"..","fileSize":<size of the file in bytes>,
 *           "downloadUrl":"http://<host the request named>/<file name>"}
 *   GET /<file name> -> the file; anything else answers 404.
 * Tests start it on 127.0.0.1, port 0. By hand: main with a port, the APK and its version code
 * and name, then set the two preferences to the addresses it prints.
 */
package com.ralnoro.appupdater.server;

import com.alibaba.fastjson.JSONObject;
import com.ralnoro.server.StandInServer;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

public class UpdateServer extends StandInServer {

    public static final String UPDATER_PATH = "/update/update.php";
    public static final String SETTINGS_PATH = "/home/update/update.php";

    private final File file;
    private volatile int versionCode;
    private volatile String versionName;
    private final AtomicInteger checks = new AtomicInteger();

    public UpdateServer(File file, int versionCode, String versionName) {
        this.file = file;
        setVersion(versionCode, versionName);
    }

    /** The version the update file is said to hold from now on. */
    public void setVersion(int versionCode, String versionName) {
        this.versionCode = versionCode;
        this.versionName = versionName;
    }

    /** How many version infos it has answered. */
    public int getChecks() {
        return checks.get();
    }

    /** Starts serving on the host and port (0 = any free port); returns http://host:port. */
    public String start(String host, int port) throws IOException {
        return serve(host, port);
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        int status = 200;
        if (path.equals(UPDATER_PATH) || path.equals(SETTINGS_PATH)) {
            checks.incrementAndGet();
            JSONObject info = new JSONObject();
            info.put("versionCode", versionCode);
            info.put("versionName", versionName);
            info.put("fileSize", file.length());
            info.put("downloadUrl", addressOf(exchange, file.getName()));
            body = info.toJSONString().getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("/" + file.getName())) {
            body = Files.readAllBytes(file.toPath());
        } else {
            status = 404;
            body = "not found".getBytes(StandardCharsets.UTF_8);
        }
        answer(exchange, status, null, body);
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 4) {
            System.err.println("usage: UpdateServer <port> <apk file> <versionCode> <versionName>");
            System.exit(2);
        }
        UpdateServer updates = new UpdateServer(new File(args[1]), Integer.parseInt(args[2]), args[3]);
        String base = updates.start("0.0.0.0", Integer.parseInt(args[0]))
                .replace("0.0.0.0", "<this machine>");
        System.out.println("appupdater_update_url: " + base + UPDATER_PATH
                + "\nparent_settings_update_url: " + base + SETTINGS_PATH
                + "\n(10.0.2.2 from an emulator)");
    }
}
