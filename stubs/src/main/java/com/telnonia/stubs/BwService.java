// Stand-in for an outside web service (not yet written).
package com.telnonia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

public class BwService implements HttpHandler {

    public void handle(HttpExchange ex) throws IOException {
        WebStubs.reply(ex, 404, "");
    }
}
