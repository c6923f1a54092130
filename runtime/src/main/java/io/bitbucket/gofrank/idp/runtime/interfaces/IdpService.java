/*
 * Contract for fetching access tokens, checking their expiry and mapping a token's payload onto a
 * class.
 */
package io.bitbucket.gofrank.idp.runtime.interfaces;

import java.util.Optional;

public interface IdpService {

    String getAccessToken();

    String getAccessToken(Object args);

    boolean isExpired(String accessToken);

    <T> Optional<T> getInfoAsObject(String accessToken, Class<T> entityClass);
}
