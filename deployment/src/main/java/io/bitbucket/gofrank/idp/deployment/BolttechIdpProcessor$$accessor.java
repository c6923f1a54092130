/*
 * Lets code outside this package create the package-private processor through a public static
 * construct method.
 */
package io.bitbucket.gofrank.idp.deployment;

public final class BolttechIdpProcessor$$accessor {
    private BolttechIdpProcessor$$accessor() {
    }


    public static Object construct() {
        return new io.bitbucket.gofrank.idp.deployment.BolttechIdpProcessor();
    }

}
