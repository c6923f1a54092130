/*
 * Holds the fields of an OAuth password-grant token request, each tagged with the payload key it
 * is sent under.
 */
package io.bitbucket.gofrank.idp.runtime.providers.oidc.dto;

import io.bitbucket.gofrank.idp.runtime.annotations.IdpPayloadPart;

public class UserAccessTokenRequest {
    /**
     * Fixed, so every instance requests the password grant.
     */
    @IdpPayloadPart("grant_type")
    private final String grantType = "password";

    @IdpPayloadPart("username")
    private final String userName;

    @IdpPayloadPart("password")
    private final String userPassword;

    public UserAccessTokenRequest(String userName, String password) {
        this.userName = userName;
        this.userPassword = password;
    }
}
