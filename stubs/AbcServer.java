/*
 * Stand-in for the conversion server that the app posts its tunes to (the Demos menu item and the
 * PDF and MIDI buttons). It answers POST .../abcconvert2.php?action=pdf|midi|demos&filename=NAME,
 * with the abc file as the body, and converts for real with Debian's abcm2ps and ps2pdf (pdf) and
 * abc2midi (midi); demos are the .abc files of stubs/demos. A converted file comes back as a JSON
 * array of {name, type, body} with the body in base64; a failure comes back as plain text.
 *
 * Run from the project folder: java stubs/AbcServer.java PORT
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AbcServer {

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", AbcServer::handle);
        server.start();
        System.out.println("Conversion server stand-in on http://127.0.0.1:" + args[0] + "/");
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        byte[] body = exchange.getRequestBody().readAllBytes();
        String action = query.getOrDefault("action", "");
        // Only the last part of the name is used, so a file is never written outside the work folder.
        String name = new File(query.getOrDefault("filename", "tune.abc")).getName();
        String reply;
        String type = "application/json";
        try {
            switch (action) {
                case "pdf":
                    reply = convert(name, body, ".pdf", "application/pdf");
                    break;
                case "midi":
                    reply = convert(name, body, ".mid", "audio/midi");
                    break;
                case "demos":
                    reply = demos();
                    break;
                default:
                    reply = "Unknown action: " + action;
            }
        } catch (ConversionException e) {
            reply = e.getMessage();
        } catch (InterruptedException e) {
            reply = "Conversion interrupted";
        }
        if (!reply.startsWith("[")) {
            type = "text/plain; charset=utf-8";
        }
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    /** Converts the abc text to a file ending in ext, and returns it as a one-entry JSON array. */
    private static String convert(String name, byte[] abc, String ext, String mime)
            throws IOException, InterruptedException, ConversionException {
        Path dir = Files.createTempDirectory("abc");
        try {
            Path in = dir.resolve(name);
            Files.write(in, abc);
            Path out = dir.resolve("out" + ext);
            if (ext.equals(".pdf")) {
                Path ps = dir.resolve("out.ps");
                run(dir, ps, "abcm2ps", "-O", ps.toString(), in.toString());
                run(dir, out, "ps2pdf", ps.toString(), out.toString());
            } else {
                run(dir, out, "abc2midi", in.toString(), "-o", out.toString());
            }
            String base = name.endsWith(".abc") ? name.substring(0, name.length() - 4) : name;
            return "[" + entry(base + ext, mime, Files.readAllBytes(out)) + "]";
        } finally {
            try (var files = Files.walk(dir)) {
                files.sorted((a, b) -> b.compareTo(a)).forEach(p -> p.toFile().delete());
            }
        }
    }

    /** Runs a converter; fails with its output when it exits with an error or writes no file. */
    private static void run(Path dir, Path target, String... command)
            throws IOException, InterruptedException, ConversionException {
        Process p = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0 || !Files.exists(target)) {
            throw new ConversionException(command[0] + " failed:\n" + output);
        }
    }

    private static String demos() throws IOException {
        List<String> entries = new ArrayList<>();
        File[] files = new File("stubs/demos").listFiles((d, n) -> n.endsWith(".abc"));
        for (File f : files == null ? new File[0] : files) {
            entries.add(entry(f.getName(), "ext/vnd.abc", Files.readAllBytes(f.toPath())));
        }
        return "[" + String.join(",", entries) + "]";
    }

    private static String entry(String name, String type, byte[] data) {
        return "{\"name\":\"" + json(name) + "\",\"type\":\"" + type + "\",\"body\":\""
                + Base64.getEncoder().encodeToString(data) + "\"}";
    }

    private static String json(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                b.append('\\').append(c);
            } else if (c < ' ') {
                b.append(String.format("\\u%04x", (int) c));
            } else {
                b.append(c);
            }
        }
        return b.toString();
    }

    private static class ConversionException extends Exception {
        ConversionException(String message) {
            super(message);
        }
    }
}
