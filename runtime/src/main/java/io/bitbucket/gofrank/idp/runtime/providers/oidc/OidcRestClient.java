/*
 * Declares a REST client that POSTs a form-encoded token request to its base URI and reads the
 * JSON reply as OidcResponse. Error replies pass through onException, which logs status, body and
 * headers as JSON and returns a RuntimeException naming the status for the client to throw.
 */
package io.bitbucket.gofrank.idp.runtime.providers.oidc;

import io.bitbucket.gofrank.idp.runtime.util.Mapper;
import io.quarkus.rest.client.reactive.ClientExceptionMapper;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.MultivaluedHashMap;
import jakarta.ws.rs.core.Response;

import org.jboss.logging.Logger;

public interface OidcRestClient {
    Logger log = Logger.getLogger(OidcRestClient.class);

    @ClientExceptionMapper
    static RuntimeException onException(Response response) {
        var status = response.getStatus();

        log.error("Response status code: " + status);
        log.error("Response body: " + Mapper.toJson(response.getEntity()));
        log.error("Response headers: " + Mapper.toJson(response.getHeaders()));

        return new RuntimeException("The remote service responded with HTTP: " + status);
    }

    @POST
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Produces(MediaType.APPLICATION_JSON)
    OidcResponse getAccessToken(MultivaluedHashMap<String,String> form);
}
