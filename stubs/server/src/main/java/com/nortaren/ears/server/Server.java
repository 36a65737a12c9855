/*
 * Stand-in for the maker's identification server and its redirector, which can't be had.
 * Started as "<port> <folder>"; see the README.
 */
package com.nortaren.ears.server;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import javax.net.ssl.SSLContext;

public class Server {
    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]), new File(args[1]));
    }

    public static HttpServer start(int port, File folder) throws Exception {
        Map<String, int[]> references = new HashMap<>();
        for (File file : folder.listFiles()) {
            ByteBuffer signature = ByteBuffer.wrap(Files.readAllBytes(file.toPath()));
            references.put(id(signature), frames(signature));
        }
        HttpServer server;
        if (System.getProperty("javax.net.ssl.keyStore") != null) {
            HttpsServer https = HttpsServer.create(new InetSocketAddress(port), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
            server = https;
        } else {
            server = HttpServer.create(new InetSocketAddress(port), 0);
        }
        server.createContext("/", exchange -> {
            String answer = exchange.getRequestHeaders().getFirst("Host");
            if (exchange.getRequestMethod().equals("POST")) {
                long results = Long.parseLong(exchange.getRequestURI().getQuery().replace("results=", ""));
                int[] query = frames(ByteBuffer.wrap(exchange.getRequestBody().readAllBytes()));
                answer = references.entrySet().stream()
                        .map(reference -> Map.entry(reference.getKey(), score(query, reference.getValue())))
                        .filter(match -> match.getValue() >= 80)
                        .sorted(Map.Entry.comparingByValue(Comparator.reverseOrder()))
                        .limit(results)
                        .map(match -> match.getKey() + "\t" + match.getValue() + "\n")
                        .collect(Collectors.joining());
            }
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    private static String id(ByteBuffer signature) {
        return new String(signature.array(), 16, signature.getInt(12), StandardCharsets.UTF_8);
    }

    private static int[] frames(ByteBuffer signature) {
        signature.position(16 + signature.getInt(12));
        int[] frames = new int[signature.getInt()];
        signature.asIntBuffer().get(frames);
        return frames;
    }

    /** Slides the shorter frame list along the longer: the percentage of equal bits at the best position. */
    private static int score(int[] a, int[] b) {
        if (a.length > b.length) {
            return score(b, a);
        }
        long best = 0;
        for (int offset = 0; offset + a.length <= b.length; offset++) {
            long equal = 0;
            for (int i = 0; i < a.length; i++) {
                equal += 32 - Integer.bitCount(a[i] ^ b[offset + i]);
            }
            best = Math.max(best, equal);
        }
        return a.length == 0 ? 0 : (int) (best * 100 / (32L * a.length));
    }
}
