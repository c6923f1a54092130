/*
 * Talks to one OIDC provider. Construction reads the discovery document at the configured url to
 * find the token endpoint, then builds a client aimed there, so every instance costs one discovery
 * request. Token calls send a form from OidcRequestBuilder; expiry checks and payload mapping work
 * on the token locally without calling the provider.
 */
package io.bitbucket.gofrank.idp.runtime.providers.oidc;

import com.auth0.jwt.JWT;
import com.auth0.jwt.interfaces.DecodedJWT;

import io.bitbucket.gofrank.idp.runtime.interfaces.IdpInstanceConfig;
import io.bitbucket.gofrank.idp.runtime.interfaces.IdpService;
import io.bitbucket.gofrank.idp.runtime.providers.oidc.helper.OidcDiscovery;
import io.bitbucket.gofrank.idp.runtime.providers.oidc.helper.OidcDiscoveryValues;
import io.bitbucket.gofrank.idp.runtime.util.JwtObj;

import jakarta.ws.rs.core.MultivaluedHashMap;

import java.io.Closeable;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.util.Calendar;
import java.util.Optional;

import org.eclipse.microprofile.rest.client.RestClientBuilder;

public class OidcServiceImpl implements IdpService {
    private final IdpInstanceConfig config;
    private final OidcRestClient oidcRestClient;

    /**
     * The endpoint lookup runs before any field is set, so a discovery failure leaves no
     * half-built instance.
     */
    public OidcServiceImpl(IdpInstanceConfig config) {
        String tokenEndpoint = getTokenEndpoint(config);
        this.config = config;
        this.oidcRestClient = RestClientBuilder
                .newBuilder()
                .baseUri(URI.create(tokenEndpoint))
                .build(OidcRestClient.class);
    }

    private static String getTokenEndpoint(IdpInstanceConfig config) {
        OidcDiscovery oidcDiscovery = RestClientBuilder
                .newBuilder()
                .baseUri(URI.create(config.url().get()))
                .build(OidcDiscovery.class);
        // The client is closed once the endpoint is read, whether the call succeeds or fails.
        try (Closeable closeable = (Closeable) oidcDiscovery) {
            OidcDiscoveryValues oidcValues = oidcDiscovery.getValues();
            return oidcValues.tokenEndpoint();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public String getAccessToken() {
        // Sends only config values and defaults.
        MultivaluedHashMap<String, String> form = OidcRequestBuilder.buildForm(config);
        OidcResponse response = oidcRestClient.getAccessToken(form);
        return response.getAccessToken();
    }

    @Override
    public String getAccessToken(Object object) {
        // Marked fields of the argument come first; client id and secret from config still replace
        // them.
        MultivaluedHashMap<String, String> form = OidcRequestBuilder.buildForm(object, config);
        OidcResponse response = oidcRestClient.getAccessToken(form);
        return response.getAccessToken();
    }

    @Override
    public boolean isExpired(String accessToken) {
        DecodedJWT token = JWT.decode(accessToken);
        // Compares the exp claim with the current time; the token must carry exp, or getExpiresAt
        // returns null.
        return token.getExpiresAt().before(Calendar.getInstance().getTime());
    }

    @Override
    public <T> Optional<T> getInfoAsObject(String accessToken, Class<T> entityClass) {
        return new JwtObj(accessToken).mapPayloadToEntity(entityClass);
    }
}
