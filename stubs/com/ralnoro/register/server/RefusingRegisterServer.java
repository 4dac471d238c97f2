/*
 * Stand-in for the online register server (a licence server outside the project; RegisterActivity
 * posts to the register config's regUrl, default http://www.register.example/reg_apkregister3/
 * work/index.php). It ALWAYS REFUSES: it never answers "NONE" (success) and sends no key.
 *   POST <any path>, form field EncObject = {"Command":"KEY_QUERY"|"KEY_INSERT",..}
 *     KEY_QUERY    -> {"Error":"NOT_REGISTERED","Key":""}  (the screen shows its form)
 *     anything else -> {"Error":"<refusal>","Key":""}      (refusal: ORDER_INVALID unless set to
 *                      ORDER_OVERNUMBER, ORDER_OVERDUE, CARD_INVALID, CARD_REPEAT or any other
 *                      refusing code; "NONE" is not accepted)
 * Tests start it on 127.0.0.1, port 0. By hand: main with a port (and a refusal), then put
 * http://<this machine>:<port>/reg_apkregister3/work/index.php in the register config's regUrl.
 */
package com.ralnoro.register.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ralnoro.server.StandInServer;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class RefusingRegisterServer extends StandInServer {

    public static final String PATH = "/reg_apkregister3/work/index.php";

    private volatile String refusal = "ORDER_INVALID";
    private volatile JSONObject lastRequest;

    /** Starts serving on the host and port (0 = any free port); returns the register address. */
    public String start(String host, int port) throws IOException {
        return serve(host, port) + PATH;
    }

    /** The error answered to every request that is not a query; never "NONE". */
    public void setRefusal(String error) {
        if ("NONE".equals(error)) {
            throw new IllegalArgumentException("this stand-in never answers success");
        }
        refusal = error;
    }

    /** The EncObject of the last request, or null. */
    public JSONObject getLastRequest() {
        return lastRequest;
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        JSONObject request = null;
        for (String field : readBody(exchange.getRequestBody()).split("&")) {
            if (field.startsWith("EncObject=")) {
                request = JSON.parseObject(URLDecoder.decode(field.substring(10), "UTF-8"));
            }
        }
        lastRequest = request;
        String command = request == null ? "" : request.getString("Command");
        JSONObject reply = new JSONObject();
        reply.put("Error", "KEY_QUERY".equals(command) ? "NOT_REGISTERED" : refusal);
        reply.put("Key", "");
        answer(exchange, 200, "text/html; charset=utf-8",
                reply.toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, n);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1 || args.length > 2) {
            System.err.println("usage: RefusingRegisterServer <port> [refusal, e.g. ORDER_OVERDUE]");
            System.exit(2);
        }
        RefusingRegisterServer register = new RefusingRegisterServer();
        if (args.length == 2) {
            register.setRefusal(args[1]);
        }
        String url = register.start("0.0.0.0", Integer.parseInt(args[0]));
        System.out.println("Refusing every registration; regUrl: " + url.replace("0.0.0.0", "<this machine>")
                + " (10.0.2.2 from an emulator)");
    }
}
