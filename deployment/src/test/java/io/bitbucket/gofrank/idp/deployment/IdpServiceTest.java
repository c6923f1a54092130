/*
 * Runs the extension inside a Quarkus test app against the local OIDC provider, with three
 * instances. The default and "partner" are injected into fields. "requested" has no injection
 * point and exists only because a custom build step asks for it through
 * RequestIdpServiceBuildItem. The tests cover the client-credentials token, per-instance config,
 * password and token-exchange grants, a record sent as the form payload, the HTTP-status error,
 * expiry, payload mapping and a class-level JAX-RS path. Hooks around the run check the
 * installed-features log line and the "Closed idp instance" console message at shutdown.
 */
package io.bitbucket.gofrank.idp.deployment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.interfaces.DecodedJWT;

import io.bitbucket.gofrank.idp.runtime.annotations.IdpInstanceName;
import io.bitbucket.gofrank.idp.runtime.annotations.IdpPayloadPart;
import io.bitbucket.gofrank.idp.runtime.interfaces.IdpService;
import io.bitbucket.gofrank.idp.runtime.providers.oidc.dto.ExchangeAccessTokenRequest;
import io.bitbucket.gofrank.idp.runtime.providers.oidc.dto.UserAccessTokenRequest;
import io.quarkus.arc.Arc;
import io.quarkus.builder.BuildContext;
import io.quarkus.builder.BuildStep;
import io.quarkus.test.QuarkusUnitTest;
import io.quarkus.test.common.http.TestHTTPResource;

import jakarta.inject.Inject;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.List;

import org.jboss.logmanager.ExtLogRecord;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * The default instance, a named one and one asked for by another extension, each against the
 * stand-in provider, through the extension as Quarkus builds and starts it.
 */
public class IdpServiceTest {
    /**
     * Filled from before the first test; the after-all hook looks here for the message printed
     * when an instance is closed.
     */
    private static final ByteArrayOutputStream CONSOLE = new ByteArrayOutputStream();

    /**
     * Each instance uses its own realm path on the one provider, so issuer checks tell them apart.
     * "requested" reuses the app/s3cret client, which leaves the issuer as the only thing telling
     * it apart from the default.
     */
    @RegisterExtension
    static final QuarkusUnitTest app = new QuarkusUnitTest()
            .withApplicationRoot(jar -> jar.addClasses(StubProvider.class, PasswordGrant.class, TokenInfo.class, Probe.class))
            .overrideConfigKey("quarkus.http.test-port", "0")
            .overrideConfigKey("bolttech-idp.url", StubProvider.url("main"))
            .overrideConfigKey("bolttech-idp.client-id", "app")
            .overrideConfigKey("bolttech-idp.client-secret", "s3cret")
            .overrideConfigKey("bolttech-idp.partner.url", StubProvider.url("partner"))
            .overrideConfigKey("bolttech-idp.partner.client-id", "partner")
            .overrideConfigKey("bolttech-idp.partner.client-secret", "partner-s3cret")
            .overrideConfigKey("bolttech-idp.requested.url", StubProvider.url("requested"))
            .overrideConfigKey("bolttech-idp.requested.client-id", "app")
            .overrideConfigKey("bolttech-idp.requested.client-secret", "s3cret")
            .addBuildChainCustomizer(chain -> chain
                    // An anonymous class, not a lambda: the test class is loaded again inside
                    // Quarkus, where this step's body would not verify.
                    .addBuildStep(new BuildStep() {
                        @Override
                        public void execute(BuildContext context) {
                            // Producing this item during the build is how another extension asks
                            // for an instance with no injection point. Its name matches the
                            // bolttech-idp.requested.* keys.
                            context.produce(new RequestIdpServiceBuildItem("requested"));
                        }
                    })
                    .produces(RequestIdpServiceBuildItem.class)
                    .build())
            .setBeforeAllCustomizer(() -> StubProvider.copyConsoleTo(CONSOLE))
            .setLogRecordPredicate(record -> "io.quarkus".equals(record.getLoggerName()))
            .assertLogRecords(records -> assertTrue(records.stream().map(r -> ((ExtLogRecord) r).getFormattedMessage())
                    .anyMatch(message -> message.startsWith("Installed features: [bolttech-idp,")), "feature listed"))
            .setAfterAllCustomizer(() -> assertTrue(CONSOLE.toString(StandardCharsets.UTF_8).contains("Closed idp instance")));

    /**
     * An unqualified injection point gets the default instance, configured by the bolttech-idp.*
     * keys that carry no instance name.
     */
    @Inject
    IdpService idp;

    @Inject
    @IdpInstanceName("partner")
    IdpService partner;

    /**
     * Resolved against the free test port picked above.
     */
    @TestHTTPResource("/probe")
    URL probe;

    // Not public, and in another package than the request builder.
    private record PasswordGrant(@IdpPayloadPart("grant_type") String grantType,
            @IdpPayloadPart("username") String user, @IdpPayloadPart("password") String password) {
    }

    /**
     * Target type for getInfoAsObject; its component names match the payload claims sub, scope and
     * azp.
     */
    public record TokenInfo(String sub, String scope, String azp) {
    }

    @Path("/probe")
    public static class Probe {
        @GET
        public String get() {
            return "served";
        }
    }

    @Test
    public void defaultInstanceGetsClientCredentialsToken() {
        // With no request object the default instance uses client credentials. The provider sets
        // the subject to client id "app" and echoes the scope the extension sent.
        DecodedJWT token = JWT.decode(idp.getAccessToken());
        assertEquals("app", token.getSubject());
        assertEquals("openid", token.getClaim("scope").asString());
        assertTrue(token.getIssuer().endsWith("/realms/main"));
    }

    @Test
    public void namedAndRequestedInstancesUseTheirOwnConfig() {
        assertEquals("partner", JWT.decode(partner.getAccessToken()).getSubject());
        // Looked up from the Arc container because no field injects it; the bean exists only
        // because of the build step above.
        IdpService requested = Arc.container().select(IdpService.class, IdpInstanceName.Literal.of("requested")).get();
        assertTrue(JWT.decode(requested.getAccessToken()).getIssuer().endsWith("/realms/requested"));
    }

    @Test
    public void userTokenThenExchange() {
        String user = idp.getAccessToken(new UserAccessTokenRequest("alice", "wonderland"));
        assertEquals("alice", JWT.decode(user).getClaim("preferred_username").asString());

        // The user's token is exchanged through partner. The provider accepts it because one key
        // signs every realm, copies its subject, and uses "billing" as the audience.
        DecodedJWT exchanged = JWT.decode(partner.getAccessToken(new ExchangeAccessTokenRequest(user, "main", "billing")));
        assertEquals("alice", exchanged.getSubject());
        assertEquals(List.of("billing"), exchanged.getAudience());
    }

    @Test
    public void recordPayloadIsSent() {
        // PasswordGrant carries grant_type itself, so the form is built entirely from its
        // @IdpPayloadPart components.
        String token = idp.getAccessToken(new PasswordGrant("password", "alice", "wonderland"));
        assertEquals("alice", JWT.decode(token).getSubject());
    }

    @Test
    public void wrongPasswordGivesTheHttpStatus() {
        // The provider answers 401 for a wrong password. The extension surfaces only that status
        // in the exception message.
        RuntimeException e = assertThrows(RuntimeException.class,
                () -> idp.getAccessToken(new UserAccessTokenRequest("alice", "wrong")));
        assertEquals("The remote service responded with HTTP: 401", e.getMessage());
    }

    @Test
    public void expiryAndPayload() {
        String token = idp.getAccessToken();
        assertFalse(idp.isExpired(token));
        // Built locally with exp five seconds in the past and signed with a key the provider does
        // not know; only the true result is checked.
        String old = JWT.create().withExpiresAt(Instant.now().minusSeconds(5)).sign(Algorithm.HMAC256("k"));
        assertTrue(idp.isExpired(old));

        // orElseThrow fails the test if the payload could not be mapped onto TokenInfo.
        TokenInfo info = idp.getInfoAsObject(token, TokenInfo.class).orElseThrow();
        assertEquals("app", info.sub());
        // The provider sets azp to the client id for every grant.
        assertEquals("app", info.azp());
    }

    @Test
    public void classLevelPathResourceIsServed() throws Exception {
        // A plain GET proves that a resource annotated with @Path only on its class is served
        // alongside the extension.
        try (InputStream in = probe.openStream()) {
            assertEquals("served", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
