// Stands in for the licence service behind XtreamAPI.getSecurityOption (the activation-code
// check). It always refuses: whatever code is sent, the reply's token is not "OK".
package com.velnotix.stubs;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;

public class LicenceServer {

    private HttpServer server;

    public void start(int port) throws IOException {
        server = StubServers.serve(port, this::handle);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        JsonObject reply = new JsonObject();
        reply.addProperty("token", "DENIED");
        reply.addProperty("message", "Activation code \"" + StubServers.query(exchange).getOrDefault("code", "") + "\" is not valid.");
        StubServers.sendJson(exchange, 200, reply);
    }
}
