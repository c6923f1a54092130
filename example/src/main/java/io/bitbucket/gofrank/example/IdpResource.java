/*
 * Exposes each IdpService operation over HTTP under /idp. The instance is picked per request by
 * service(), from the optional "instance" query parameter. It also parses a posted JSON claim set
 * into one of three principal kinds and returns that principal's toString(true). Each endpoint
 * returns the service's answer unchanged, and exceptions from the service or from claim parsing
 * propagate to JAX-RS.
 */
package io.bitbucket.gofrank.example;

import io.bitbucket.gofrank.authmodule.runtime.BolttechPrincipal;
import io.bitbucket.gofrank.authmodule.runtime.authservice.AuthServicePrincipal;
import io.bitbucket.gofrank.authmodule.runtime.keycloak.KeycloakPrincipal;
import io.bitbucket.gofrank.idp.runtime.annotations.IdpInstanceName;
import io.bitbucket.gofrank.idp.runtime.interfaces.IdpService;
import io.bitbucket.gofrank.idp.runtime.providers.oidc.dto.ExchangeAccessTokenRequest;
import io.bitbucket.gofrank.idp.runtime.providers.oidc.dto.UserAccessTokenRequest;

import jakarta.enterprise.inject.Any;
import jakarta.enterprise.inject.Default;
import jakarta.enterprise.inject.Instance;
import jakarta.inject.Inject;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.Map;
import java.util.Optional;

import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.consumer.InvalidJwtException;

/**
 * Runs each job of the extension against the default instance, or the named one given by the
 * "instance" query parameter, and builds the principals from posted claims.
 */
@Path("/idp")
public class IdpResource {
    @Inject
    @Any
    Instance<IdpService> services;

    private IdpService service(String instance) {
        return instance == null ? services.select(Default.Literal.INSTANCE).get()
                : services.select(IdpInstanceName.Literal.of(instance)).get();
    }

    @GET
    @Path("/token")
    public String token(@QueryParam("instance") String instance) {
        return service(instance).getAccessToken();
    }

    @POST
    @Path("/token/user")
    public String userToken(@QueryParam("instance") String instance, @FormParam("username") String username,
            @FormParam("password") String password) {
        // Both values come from the form body and are passed on as they are, including null when a
        // field is missing.
        return service(instance).getAccessToken(new UserAccessTokenRequest(username, password));
    }

    @POST
    @Path("/token/exchange")
    public String exchangeToken(@QueryParam("instance") String instance, @FormParam("token") String token,
            @FormParam("issuer") String issuer, @FormParam("audience") String audience) {
        // The form fields are passed in the order token, issuer, audience.
        return service(instance).getAccessToken(new ExchangeAccessTokenRequest(token, issuer, audience));
    }

    @GET
    @Path("/expired")
    public boolean expired(@QueryParam("instance") String instance, @QueryParam("token") String token) {
        return service(instance).isExpired(token);
    }

    @GET
    @Path("/info")
    public Optional<Map> info(@QueryParam("instance") String instance, @QueryParam("token") String token) {
        // A raw Map receives every payload claim, since no target type narrows them.
        return service(instance).getInfoAsObject(token, Map.class);
    }

    @POST
    @Path("/principal/{kind}")
    public String principal(@PathParam("kind") String kind, String claimsJson) throws InvalidJwtException {
        // Throws InvalidJwtException for text that is not a JSON claim object; this method lets it
        // propagate.
        JwtClaims claims = JwtClaims.parse(claimsJson);
        // Any other kind, including a misspelled one, gets the base principal instead of an error.
        BolttechPrincipal principal = switch (kind) {
            case "keycloak" -> new KeycloakPrincipal(claims);
            case "authservice" -> new AuthServicePrincipal(claims);
            default -> new BolttechPrincipal(claims);
        };
        return principal.toString(true);
    }
}
