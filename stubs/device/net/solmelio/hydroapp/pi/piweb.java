// Part of the Raspberry Pi stand-in (see raspberrypi): the device's web server, on its address
// and port 5000. "/" answers the app's probe; /plantgraphs, /settingsform and /setlampstatus are
// the pages the device screen opens, as plain HTML. A POST of lamp=on or lamp=off to
// /setlampstatus switches the lamp.
package net.solmelio.hydroapp.pi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

class piweb {
    private final raspberrypi pi;
    private final HttpServer server;

    piweb(raspberrypi pi) throws IOException {
        this.pi = pi;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(pi.address), raspberrypi.PORT), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String page;
        synchronized (pi) {
            switch (exchange.getRequestURI().getPath()) {
                case "/":
                    page = page("raspberrypi", "<ul><li><a href=\"/plantgraphs\">Plant growth</a></li>"
                            + "<li><a href=\"/settingsform\">Settings</a></li>"
                            + "<li><a href=\"/setlampstatus\">Lamp</a></li></ul>");
                    break;
                case "/plantgraphs":
                    page = page("Plant growth", "<p>No sensor readings yet.</p>");
                    break;
                case "/settingsform":
                    page = page("Settings", "<table>"
                            + "<tr><td>Wi-Fi network</td><td>" + text(pi.wifiname) + "</td></tr>"
                            + "<tr><td>Address</td><td>" + pi.address + ":" + raspberrypi.PORT + "</td></tr>"
                            + "<tr><td>Position</td><td>" + text(pi.position) + "</td></tr></table>");
                    break;
                case "/setlampstatus":
                    if (exchange.getRequestMethod().equals("POST")) {
                        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.US_ASCII);
                        if (body.equals("lamp=on")) pi.lamp = true;
                        else if (body.equals("lamp=off")) pi.lamp = false;
                    }
                    page = page("Lamp", "<p>The lamp is " + (pi.lamp ? "on" : "off") + ".</p>"
                            + "<form method=\"post\"><button name=\"lamp\" value=\"on\">On</button>"
                            + "<button name=\"lamp\" value=\"off\">Off</button></form>");
                    break;
                default:
                    page = null;
            }
        }
        byte[] body = (page == null ? page("Not found", "") : page).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        boolean head = exchange.getRequestMethod().equals("HEAD");
        exchange.sendResponseHeaders(page == null ? 404 : 200, head ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (!head) out.write(body);
        }
    }

    private static String page(String title, String content) {
        return "<!DOCTYPE html><html><head><title>" + title + "</title></head><body><h1>" + title + "</h1>"
                + content + "</body></html>";
    }

    private static String text(String value) {
        if (value == null) return "-";
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\t", ", ");
    }
}
