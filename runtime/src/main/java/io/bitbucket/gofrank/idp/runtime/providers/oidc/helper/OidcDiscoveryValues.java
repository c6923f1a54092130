/*
 * Binds the token_endpoint field of the discovery JSON, the only value this record reads.
 */
package io.bitbucket.gofrank.idp.runtime.providers.oidc.helper;

import com.fasterxml.jackson.annotation.JsonProperty;

public record OidcDiscoveryValues(@JsonProperty("token_endpoint") String tokenEndpoint) {
}
