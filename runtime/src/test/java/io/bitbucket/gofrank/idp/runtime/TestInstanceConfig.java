/*
 * A record implementing IdpInstanceConfig with each value held as an Optional, so tests can build
 * instance configs in code.
 */
package io.bitbucket.gofrank.idp.runtime;

import io.bitbucket.gofrank.idp.runtime.interfaces.IdpInstanceConfig;

import java.util.Optional;

/** An instance configuration set in code, for tests. */
public record TestInstanceConfig(Optional<String> url, Optional<String> scope, Optional<String> grantType,
        Optional<String> clientId, Optional<String> clientSecret) implements IdpInstanceConfig {

    /**
     * url and scope are always empty, and null arguments become empty Optionals.
     */
    public static TestInstanceConfig of(String grantType, String clientId, String clientSecret) {
        return new TestInstanceConfig(Optional.empty(), Optional.empty(), Optional.ofNullable(grantType),
                Optional.ofNullable(clientId), Optional.ofNullable(clientSecret));
    }
}
