/*
 * Declares a REST client that fetches the provider's OpenID discovery document to learn its token
 * endpoint. When the call fails, the mapper logs the response's status, body and headers as JSON,
 * then returns an exception that carries the status.
 */
package io.bitbucket.gofrank.idp.runtime.providers.oidc.helper;

import io.bitbucket.gofrank.idp.runtime.util.Mapper;
import io.quarkus.rest.client.reactive.ClientExceptionMapper;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.jboss.logging.Logger;

public interface OidcDiscovery {
    Logger log = Logger.getLogger(OidcDiscovery.class);

    /**
     * Called by the Quarkus REST client on an error response; the returned exception reaches the
     * caller of getValues in place of a default one.
     */
    @ClientExceptionMapper
    static RuntimeException onException(Response response) {
        int status = response.getStatus();
        log.error("Response status code: " + status);
        log.error("Response body: " + Mapper.toJson(response.getEntity()));
        log.error("Response headers: " + Mapper.toJson(response.getHeaders()));
        log.info("Please check the discovery endpoint: <url inside application.properties> + /.well-known/openid-configuration.");
        return new RuntimeException("The remote service responded with HTTP: " + status);
    }

    /**
     * The path is relative, so it is joined to the client's configured base URL.
     */
    @GET
    @Path("/.well-known/openid-configuration")
    @Produces(MediaType.APPLICATION_JSON)
    OidcDiscoveryValues getValues();
}
