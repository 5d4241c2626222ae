/*
 * Stand-in for the session manager's OAuth 2 token server (outside this project): the client-credentials grant on
 * POST /oauth2/token (grant_type=client_credentials in the query or the form body, client id and secret as HTTP
 * Basic credentials) for the clients it was given; the bearer tokens it issues are kept in memory until they expire.
 */
package com.raldanor.stubs.dcvsm;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

final class TokenServer implements HttpHandler {

    static final long TOKEN_LIFETIME_SECONDS = 3600;

    private final Map<String, String> clients;
    private final Map<String, Long> tokens = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    /** clients: client id to secret. */
    TokenServer(Map<String, String> clients) {
        this.clients = clients;
    }

    /** A token issued here that has not expired yet. */
    boolean isValid(String token) {
        Long expiry = token == null ? null : tokens.get(token);
        if (expiry != null && expiry < System.currentTimeMillis()) {
            tokens.remove(token);
            return false;
        }
        return expiry != null;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                SessionManagerServer.send(exchange, 405, "{\"error\":\"invalid_request\"}");
                return;
            }
            Map<String, String> params = form(exchange.getRequestURI().getRawQuery());
            params.putAll(form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            if (!"client_credentials".equals(params.get("grant_type"))) {
                SessionManagerServer.send(exchange, 400, "{\"error\":\"unsupported_grant_type\"}");
                return;
            }
            String[] credentials = basicCredentials(exchange.getRequestHeaders().getFirst("Authorization"));
            if (credentials == null || !Objects.equals(clients.get(credentials[0]), credentials[1])) {
                exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"session-manager\"");
                SessionManagerServer.send(exchange, 401, "{\"error\":\"invalid_client\"}");
                return;
            }
            byte[] bytes = new byte[32];
            random.nextBytes(bytes);
            String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
            tokens.put(token, System.currentTimeMillis() + TOKEN_LIFETIME_SECONDS * 1000);
            SessionManagerServer.send(exchange, 200, String.format(
                    "{\"access_token\":\"%s\",\"token_type\":\"Bearer\",\"expires_in\":%d}", token, TOKEN_LIFETIME_SECONDS));
        } finally {
            exchange.close();
        }
    }

    /** The parameters of a query or form body. */
    static Map<String, String> form(String text) {
        Map<String, String> params = new HashMap<>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    /** {id, secret} of a "Basic base64(id:secret)" header, null if it is not one. */
    private static String[] basicCredentials(String header) {
        if (header == null || !header.startsWith("Basic ")) {
            return null;
        }
        try {
            String[] pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
            return pair.length == 2 ? pair : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
