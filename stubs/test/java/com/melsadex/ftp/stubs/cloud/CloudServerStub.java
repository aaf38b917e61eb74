// Stands in for the cloud photo server that CloudUploader posts to: it takes the multipart/form-data
// POST (part "file") at /api/upload on 127.0.0.1, keeps the file in a folder, answers with the
// file's URL as JSON and serves the kept file back at that URL (/files/<name>).
package com.melsadex.ftp.stubs.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Listens on loopback only. upload reads the whole body as ISO-8859-1, walks the parts between
 * boundary delimiters up to the closing one, and stores the first part whose headers name field
 * "file" with a filename under its base name, so any path in it is dropped and an existing file is
 * overwritten; without such a part it answers 400.
 */
public final class CloudServerStub {
    private static final Pattern FILE_PART =
            Pattern.compile("name=\"file\"; filename=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
    private final HttpServer server;
    public final File folder;

    /** Usage: CloudServerStub PORT FOLDER (port 0 picks a free one). */
    public static void main(String[] args) throws IOException {
        CloudServerStub stub = new CloudServerStub(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Cloud server stand-in at " + stub.url() + "/api/upload, keeping files in " + stub.folder);
    }

    public CloudServerStub(int port, File folder) throws IOException {
        this.folder = folder;
        folder.mkdirs();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/upload", this::upload);
        server.createContext("/files/", ex -> {
            File f = new File(folder, new File(ex.getRequestURI().getPath()).getName());
            reply(ex, f.isFile() ? 200 : 404, f.isFile() ? Files.readAllBytes(f.toPath()) : new byte[0]);
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void upload(HttpExchange ex) throws IOException {
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        int b = type.indexOf("boundary=");
        if (!"POST".equals(ex.getRequestMethod()) || b < 0) {
            reply(ex, 400, "multipart POST expected".getBytes(UTF_8));
            return;
        }
        // Bytes as ISO-8859-1 chars keep string offsets equal to byte offsets.
        String body = "\r\n" + new String(ex.getRequestBody().readAllBytes(), ISO_8859_1);
        String delim = "\r\n--" + type.substring(b + 9).replace("\"", "");
        for (int at = body.indexOf(delim); at >= 0 && !body.startsWith("--", at + delim.length()); ) {
            int head = at + delim.length() + 2;
            int data = body.indexOf("\r\n\r\n", head) + 4;
            int next = body.indexOf(delim, data);
            if (data < 4 || next < 0) break;
            Matcher m = FILE_PART.matcher(body.substring(head, data));
            if (m.find()) {
                String name = new File(new String(m.group(1).getBytes(ISO_8859_1), UTF_8)).getName();
                Files.write(new File(folder, name).toPath(), body.substring(data, next).getBytes(ISO_8859_1));
                String url = url() + "/files/" + URLEncoder.encode(name, UTF_8).replace("+", "%20");
                reply(ex, 200, ("{\"url\":\"" + url + "\"}").getBytes(UTF_8));
                return;
            }
            at = next;
        }
        reply(ex, 400, "no file part".getBytes(UTF_8));
    }

    private static void reply(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
