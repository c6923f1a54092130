/*
 * Holds the fields of an OAuth token-exchange request (a subject token, its issuer and the target
 * audience), each tagged with the payload key it is sent under.
 */
package io.bitbucket.gofrank.idp.runtime.providers.oidc.dto;

import io.bitbucket.gofrank.idp.runtime.annotations.IdpPayloadPart;

public class ExchangeAccessTokenRequest {

    /**
     * Fixed for every instance, so callers cannot change the grant type.
     */
    @IdpPayloadPart("grant_type")
    private final String grantType = "urn:ietf:params:oauth:grant-type:token-exchange";

    @IdpPayloadPart("subject_token")
    private final String token;

    @IdpPayloadPart("subject_issuer")
    private final String issuer;

    @IdpPayloadPart("audience")
    private final String audience;

    public ExchangeAccessTokenRequest(String token, String issuer, String audience) {
        this.token = token;
        this.issuer = issuer;
        this.audience = audience;
    }
}
