/*
 * Stand-in for the Play Games management web service, which GooglePlayGameServicesPlugin's
 * resetAchievement and resetAchievementAll post to (at GAMES_API_URI, or at the URL in the
 * system property "bijunity.gamesApiUri"). A run or a test starts it on a free port of 127.0.0.1
 * and points that property at getUri(). It answers POST /achievements/{id}/reset and
 * POST /achievements/reset?access_token=... for the player holding the token, and refuses a
 * request without a token (401).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PlayGamesManagementServer {

    private static final Pattern RESET_ONE = Pattern.compile("/achievements/([^/]+)/reset");

    private final HttpServer mServer;

    private PlayGamesManagementServer(HttpServer server) {
        mServer = server;
    }

    public static PlayGamesManagementServer start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        final PlayGamesManagementServer stand = new PlayGamesManagementServer(server);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                stand.handle(exchange);
            }
        });
        server.start();
        return stand;
    }

    public String getUri() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Matcher one = RESET_ONE.matcher(exchange.getRequestURI().getPath());
            String token = queryParameter(exchange.getRequestURI().getRawQuery(), "access_token");
            if (token == null || token.isEmpty()) {
                reply(exchange, 401, "{\"error\":\"access_token required\"}");
            } else if (one.matches()) {
                String id = one.group(1);
                reply(exchange, 200, "{\"kind\":\"achievementReset\",\"definitionId\":\""
                        + id.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}");
            } else {
                reply(exchange, 200, "{\"kind\":\"achievementResetAll\"}");
            }
        } finally {
            exchange.close();
        }
    }

    private static String queryParameter(String query, String name) throws IOException {
        if (query == null) {
            return null;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && name.equals(pair.substring(0, eq))) {
                return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            }
        }
        return null;
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
