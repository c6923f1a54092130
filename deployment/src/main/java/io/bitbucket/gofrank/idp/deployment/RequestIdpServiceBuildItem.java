/*
 * Carries one requested client name; init adds every such instance's name to its bean set.
 */
package io.bitbucket.gofrank.idp.deployment;

import io.quarkus.builder.item.MultiBuildItem;

public final class RequestIdpServiceBuildItem extends MultiBuildItem {
    public final String name;

    public RequestIdpServiceBuildItem(final String name) {
        this.name = name;
    }
}
