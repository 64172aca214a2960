/*
 * Checks how CellRequest builds its URLs and judges responses, with the server taken from the
 * process-wide "opencellid.url" property. request fills one fixed set of cell fields, so whole
 * URLs can be compared literally. valid runs a local HttpServer whose body is the request's own
 * key, which lets each case choose the exact response text.
 */
package com.braroto.cellspycatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import org.junit.Test;

public class CellRequestTest {

    /**
     * The rating 4.7 shows up as "rating=4" in the contribution URL.
     */
    private static CellRequest request(String key, int type) {
        CellRequest request = new CellRequest(key, type);
        request.setMcc("001");
        request.setMnc("01");
        request.setLac(5);
        request.setCellId(7);
        request.setRadio("LTE");
        request.setLatitude(1.5);
        request.setLongitude(2.5);
        request.setRating(4.7);
        request.setAction("LTE");
        return request;
    }

    @Test
    public void eachTypeBuildsItsUrlOnTheConfiguredServer() {
        // With the property cleared, the default opencellid.org server is used; the property set
        // next applies to every later request in the JVM.
        System.clearProperty("opencellid.url");
        CellRequest lookup = request("k", 2);
        lookup.buildUrl();
        assertEquals("https://www.opencellid.org/cell/get?key=k&mcc=001&mnc=01&cellid=7&lac=5&radio=LTE&fmt=txt",
                lookup.getUrl());
        System.setProperty("opencellid.url", "http://127.0.0.1:8089");
        CellRequest contribution = request("k", 1);
        contribution.buildUrl();
        assertEquals("http://127.0.0.1:8089/measure/add?key=k&lat=1.5&lon=2.5&mcc=001&mnc=01&lac=5&cellid=7&rating=4&act=LTE",
                contribution.getUrl());
        // A type other than 1 or 2 builds no URL.
        CellRequest other = request("k", 3);
        other.buildUrl();
        assertNull(other.getUrl());
    }

    /** Answers with a server that says back the key, so that each response can be chosen. */
    private static boolean valid(String answer, int type) throws Exception {
        // Port 0 takes a free port, which is read back when the property is set.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            // Assumes the query starts with "key=" and has a later parameter; for
            // "key=Added&mcc=..." the body is "Added".
            byte[] body = query.substring(4, query.indexOf('&')).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            System.setProperty("opencellid.url", "http://127.0.0.1:" + server.getAddress().getPort());
            CellRequest request = request(answer, type);
            request.fetch();
            return request.isValid();
        } finally {
            // stop(0) closes at once, so the next call can bind a new server.
            server.stop(0);
        }
    }

    @Test
    public void errAlwaysFailsAndALookupNeedsLatAndLon() throws Exception {
        // A contribution passes on any body without "Err". A lookup fails on "lat=52.0;Err" even
        // though it holds a lat, and on "Nothing".
        assertTrue(valid("Added", 1));
        assertFalse(valid("Err:bad", 1));
        assertTrue(valid("lat=52.0;lon=4.0", 2));
        assertFalse(valid("lat=52.0;Err", 2));
        assertFalse(valid("Nothing", 2));
    }
}
