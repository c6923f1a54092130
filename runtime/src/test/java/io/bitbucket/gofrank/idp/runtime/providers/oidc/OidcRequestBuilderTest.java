/*
 * Unit tests for OidcRequestBuilder.buildForm, which turns a request object plus an instance
 * config into a form map of value lists. A request DTO keeps its own grant type and gets the
 * default scope "openid". A configured client id replaces the request's, and a configured secret
 * and grant type are added. An accessor that throws aborts the whole form.
 */
package io.bitbucket.gofrank.idp.runtime.providers.oidc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.bitbucket.gofrank.idp.runtime.TestInstanceConfig;
import io.bitbucket.gofrank.idp.runtime.annotations.IdpPayloadPart;
import io.bitbucket.gofrank.idp.runtime.providers.oidc.dto.UserAccessTokenRequest;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

public class OidcRequestBuilderTest {
    record ClientRequest(@IdpPayloadPart("client_id") String clientId, @IdpPayloadPart("scope") String scope,
            String notSent) {
    }

    /**
     * Its accessor always throws, so the builder cannot read the component.
     */
    record Unreadable(@IdpPayloadPart("secret") String secret) {
        @Override
        public String secret() {
            throw new IllegalStateException("sealed");
        }
    }

    @Test
    public void classInputKeepsItsGrantAndGetsTheDefaultScope() {
        Map<String, List<String>> form = OidcRequestBuilder.buildForm(new UserAccessTokenRequest("alice", "pw"),
                TestInstanceConfig.of(null, null, null));

        // An empty config adds no client fields, and a missing scope becomes "openid".
        assertEquals(Map.of("grant_type", List.of("password"), "username", List.of("alice"),
                "password", List.of("pw"), "scope", List.of("openid")), form);
    }

    @Test
    public void recordInputWithConfiguredClientReplacingItsClientId() {
        Map<String, List<String>> form = OidcRequestBuilder.buildForm(new ClientRequest("other", "email", "x"),
                TestInstanceConfig.of("custom", "app", "s3cret"));

        // The configured "app" replaces the record's "other", while the record's own scope "email"
        // is kept instead of the default.
        assertEquals(Map.of("client_id", List.of("app"), "client_secret", List.of("s3cret"),
                "scope", List.of("email"), "grant_type", List.of("custom")), form);
    }

    @Test
    public void unreadableMemberAbortsTheForm() {
        RuntimeException e = assertThrows(RuntimeException.class,
                () -> OidcRequestBuilder.buildForm(new Unreadable("s"), TestInstanceConfig.of(null, null, null)));
        // The message names the member that could not be read.
        assertEquals("Error when getting value on the field: secret.", e.getMessage());
    }
}
