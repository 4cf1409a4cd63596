/*
 * Stand-in for the Cue research server, for running the app and its tests on this machine; it is
 * not the real server. Plain JDK, run as a single source file:
 *
 *   java stubs/ResearchServer.java PORT FOLDER USER:PASSWORD [USER:PASSWORD ...]
 *
 * It listens on the loopback address only. Every request carries an account as HTTP Basic
 * authorization; an account that is not one of those given is refused with 401.
 *   <base>/check      200 for a known account (the app's account check, Cue.ConnectTask)
 *   POST <base>/sessions  stores the body as FOLDER/<base>/session-*.txt and answers 200
 * <base> is the first part of the path: the app uses "research", and "test" for test subjects.
 */
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public class ResearchServer {

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        Path folder = Paths.get(args[1]);
        Map<String, String> accounts = new HashMap<>();
        for (int i = 2; i < args.length; i++) {
            String[] account = args[i].split(":", 2);
            accounts.put(account[0], account[1]);
        }

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String[] path = exchange.getRequestURI().getPath().split("/");
            String user = user(exchange.getRequestHeaders().getFirst("Authorization"), accounts);
            int status;
            if (path.length != 3 || !path[1].matches("\\w+")) {
                status = 404;
            } else if (user == null) {
                status = 401;
            } else if (path[2].equals("check")) {
                status = 200;
            } else if (path[2].equals("sessions") && exchange.getRequestMethod().equals("POST")) {
                Path sessions = Files.createDirectories(folder.resolve(path[1]));
                Files.write(Files.createTempFile(sessions, "session-", ".txt"), exchange.getRequestBody().readAllBytes());
                System.out.println("Session stored for " + user + " in " + sessions);
                status = 200;
            } else {
                status = 404;
            }
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        System.out.println("Research server stand-in on port " + port + ", sessions in " + folder);
    }

    /** The user named by a Basic authorization header, when its password matches; else null. */
    static String user(String authorization, Map<String, String> accounts) {
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return null;
        }
        String[] account = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8).split(":", 2);
        return account.length == 2 && account[1].equals(accounts.get(account[0])) ? account[0] : null;
    }
}
