/*
 * Settings for one provider instance, all optional; the form builder supplies defaults for grant
 * type and scope.
 */
package io.bitbucket.gofrank.idp.runtime.interfaces;

import io.quarkus.runtime.annotations.ConfigGroup;

import java.util.Optional;

@ConfigGroup
public interface IdpInstanceConfig {
    Optional<String> url();

    Optional<String> scope();

    Optional<String> grantType();

    Optional<String> clientId();

    Optional<String> clientSecret();
}
