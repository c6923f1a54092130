/*
 * STAND-IN: a plain OpenID Connect provider for the example and the tests, not a real sign-in
 * service. It serves discovery for any base path and a token endpoint for the client_credentials,
 * password and token-exchange grants, signing HS256 tokens with a key made at start. Clients and
 * users come from oidc-provider-stub.properties.
 * Start: java -cp stubs/target/classes io.bitbucket.gofrank.stubs.OidcProviderStub 8180
 */
package io.bitbucket.gofrank.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class OidcProviderStub {
    private static final String DISCOVERY = "/.well-known/openid-configuration";
    private static final long LIFETIME_SECONDS = 300;
    private static final Pattern SUB = Pattern.compile("\"sub\":\"((?:[^\"\\\\]|\\\\.)*)\"");
    private static final Pattern EXP = Pattern.compile("\"exp\":(\\d+)");

    private final Properties accounts = new Properties();
    private final byte[] key = new byte[32];

    private OidcProviderStub() throws IOException {
        try (InputStream in = OidcProviderStub.class.getResourceAsStream("/oidc-provider-stub.properties")) {
            accounts.load(in);
        }
        // The HMAC key is random on each start and no JWKS endpoint exists, so a token from an
        // earlier run or another provider process fails exchange verification.
        new SecureRandom().nextBytes(key);
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8180);
        System.out.println("OIDC stand-in listening on http://localhost:" + server.getAddress().getPort());
    }

    /** Starts the provider on localhost; port 0 takes a free one. */
    public static HttpServer start(int port) throws IOException {
        OidcProviderStub stub = new OidcProviderStub();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", stub::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String host = "http://localhost:" + exchange.getLocalAddress().getPort();
        try {
            // Any path ending in the well-known suffix is served. The answer carries only issuer
            // and token_endpoint, whereas OpenID Connect Discovery also requires fields such as
            // jwks_uri and authorization_endpoint.
            if ("GET".equals(exchange.getRequestMethod()) && path.endsWith(DISCOVERY)) {
                String issuer = host + path.substring(0, path.length() - DISCOVERY.length());
                reply(exchange, 200, json(Map.of("issuer", issuer, "token_endpoint", issuer + "/token")));
            } else if ("POST".equals(exchange.getRequestMethod()) && path.endsWith("/token")) {
                String issuer = host + path.substring(0, path.length() - "/token".length());
                Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                token(exchange, issuer, form);
            } else {
                reply(exchange, 404, "{\"error\":\"not_found\"}");
            }
        } catch (GeneralSecurityException e) {
            reply(exchange, 500, json(Map.of("error", e.toString())));
        }
    }

    private void token(HttpExchange exchange, String issuer, Map<String, String> form) throws IOException, GeneralSecurityException {
        // Clients authenticate only through the client_id and client_secret form fields. RFC 6749
        // has servers support HTTP Basic authentication for such clients, which this provider does
        // not read.
        String clientId = form.get("client_id");
        String secret = clientId == null ? null : accounts.getProperty("client." + clientId);
        if (secret == null || !secret.equals(form.get("client_secret"))) {
            reply(exchange, 401, "{\"error\":\"invalid_client\"}");
            return;
        }
        String grantType = String.valueOf(form.get("grant_type"));
        Map<String, Object> claims = new LinkedHashMap<>();
        claims.put("iss", issuer);
        switch (grantType) {
            case "client_credentials" -> {
                claims.put("sub", clientId);
                claims.put("aud", clientId);
            }
            case "password" -> {
                String user = form.get("username");
                String password = user == null ? null : accounts.getProperty("user." + user);
                if (password == null || !password.equals(form.get("password"))) {
                    reply(exchange, 401, "{\"error\":\"invalid_grant\"}");
                    return;
                }
                claims.put("sub", user);
                claims.put("preferred_username", user);
                claims.put("aud", clientId);
            }
            case "urn:ietf:params:oauth:grant-type:token-exchange" -> {
                // Exchange accepts only a token this provider signed itself and ignores
                // subject_token_type, which RFC 8693 requires.
                String subject = verifiedSubject(form.get("subject_token"));
                if (subject == null) {
                    reply(exchange, 401, "{\"error\":\"invalid_grant\"}");
                    return;
                }
                claims.put("sub", subject);
                claims.put("aud", String.valueOf(form.get("audience")));
            }
            default -> {
                reply(exchange, 400, "{\"error\":\"unsupported_grant_type\"}");
                return;
            }
        }
        long now = System.currentTimeMillis() / 1000;
        claims.put("azp", clientId);
        claims.put("scope", String.valueOf(form.get("scope")));
        claims.put("iat", now);
        claims.put("exp", now + LIFETIME_SECONDS);
        claims.put("jti", UUID.randomUUID().toString());
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("access_token", sign(json(claims)));
        answer.put("token_type", "Bearer");
        answer.put("expires_in", LIFETIME_SECONDS);
        reply(exchange, 200, json(answer));
    }

    private String sign(String payload) throws GeneralSecurityException {
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        String content = encoder.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
                + "." + encoder.encodeToString(payload.getBytes(StandardCharsets.UTF_8));
        return content + "." + encoder.encodeToString(hmac(content));
    }

    /** The subject of a token this provider signed and that has not expired, else null. */
    private String verifiedSubject(String token) throws GeneralSecurityException {
        String[] parts = token == null ? new String[0] : token.split("\\.");
        if (parts.length != 3)
            return null;
        try {
            byte[] signature = Base64.getUrlDecoder().decode(parts[2]);
            if (!MessageDigest.isEqual(signature, hmac(parts[0] + "." + parts[1])))
                return null;
            String payload = new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8);
            Matcher sub = SUB.matcher(payload);
            Matcher exp = EXP.matcher(payload);
            if (!sub.find() || !exp.find() || Long.parseLong(exp.group(1)) <= System.currentTimeMillis() / 1000)
                return null;
            return sub.group(1).replaceAll("\\\\(.)", "$1");
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private byte[] hmac(String content) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(content.getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return form;
    }

    /** A flat JSON object of strings and numbers. */
    private static String json(Map<String, ?> values) {
        StringBuilder out = new StringBuilder("{");
        for (Map.Entry<String, ?> entry : values.entrySet()) {
            if (out.length() > 1)
                out.append(',');
            out.append('"').append(entry.getKey()).append("\":");
            Object value = entry.getValue();
            out.append(value instanceof Number ? value.toString()
                    : '"' + value.toString().replace("\\", "\\\\").replace("\"", "\\\"") + '"');
        }
        return out.append('}').toString();
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
