package io.bitbucket.gofrank.idp.runtime.providers.oidc;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The token endpoint's JSON answer; only access_token is kept.
 */
public class OidcResponse {
    @JsonProperty("access_token")
    private String accessToken;

    public String getAccessToken() {
        return accessToken;
    }
}
