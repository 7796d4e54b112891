/*
 * Stand-in for NCBI's E-utilities efetch service (taxonomy database), which cannot be reached
 * from here. It answers GET /efetch.fcgi?db=taxonomy&id=ID,ID,... by looking each id up in a
 * folder of taxonomy XML records, one file ID.xml per id, and returns a TaxaSet holding the Taxon
 * elements of the ids it found. Ids without a record are left out, as NCBI does.
 *
 * Start: java stubs/NcbiEfetchStub.java PORT RECORDS_DIR   (PORT 0 picks a free port)
 * It prints "listening on port N" and serves on 127.0.0.1 until it is stopped. Point the code at
 * it with -Dncbi.eutils.url=http://127.0.0.1:N
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class NcbiEfetchStub {
    public static void main(final String[] args) throws IOException {
        final int port = Integer.parseInt(args[0]);
        final Path records = Paths.get(args[1]);
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/efetch.fcgi", exchange -> answer(exchange, records));
        server.start();
        System.out.println("listening on port " + server.getAddress().getPort());
        System.out.flush();
    }

    private static void answer(final HttpExchange exchange, final Path records) throws IOException {
        final Map<String, String> query = new HashMap<>();
        final String rawQuery = exchange.getRequestURI().getRawQuery();
        if (rawQuery != null) {
            for (final String pair : rawQuery.split("&")) {
                final int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        int status = 200;
        final StringBuilder body = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        if (!"taxonomy".equals(query.get("db")) || query.get("id") == null) {
            status = 400;
            body.append("<eFetchResult><ERROR>db=taxonomy and id are required</ERROR></eFetchResult>\n");
        } else {
            body.append("<TaxaSet>");
            for (final String id : query.get("id").split(",")) {
                final String trimmed = id.trim();
                final Path record = records.resolve(trimmed + ".xml");
                if (trimmed.matches("\\d+") && Files.isRegularFile(record)) {
                    body.append(taxonElement(Files.readString(record, StandardCharsets.UTF_8)));
                }
            }
            body.append("</TaxaSet>\n");
        }
        final byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The outermost Taxon element of a record. */
    private static String taxonElement(final String record) {
        final int start = record.indexOf("<Taxon>");
        final int end = record.lastIndexOf("</Taxon>");
        return start < 0 || end < start ? "" : record.substring(start, end + "</Taxon>".length());
    }
}
