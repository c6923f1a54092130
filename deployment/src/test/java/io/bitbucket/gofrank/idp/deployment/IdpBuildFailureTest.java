/*
 * Boots a Quarkus test app with one working named instance, "partner", served by the local OIDC
 * provider, and one named "broken" whose url cannot be reached. It also injects names that have no
 * configuration at all. The tests check that a programmatic lookup by qualifier finds a configured
 * instance. They also check that a missing or empty name and the unreachable instance fail on
 * first use with IdpBuildException wrapped in CreationException. The console is copied so the
 * after-all hook can find the ConfigurationException report about @IdpInstanceName("missing").
 */
package io.bitbucket.gofrank.idp.deployment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.auth0.jwt.JWT;

import io.bitbucket.gofrank.idp.runtime.annotations.IdpInstanceName;
import io.bitbucket.gofrank.idp.runtime.exceptions.IdpBuildException;
import io.bitbucket.gofrank.idp.runtime.interfaces.IdpService;
import io.quarkus.test.QuarkusUnitTest;

import jakarta.enterprise.inject.Any;
import jakarta.enterprise.inject.CreationException;
import jakarta.enterprise.inject.Instance;
import jakarta.inject.Inject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * Programmatic lookup of every configured instance, an instance with no url and one whose
 * discovery url answers nothing.
 */
public class IdpBuildFailureTest {
    /**
     * Filled from before the first test with everything printed to System.out and System.err, and
     * read by the after-all hook.
     */
    private static final ByteArrayOutputStream CONSOLE = new ByteArrayOutputStream();

    /**
     * Test port 0 picks a free HTTP port. Only partner has client credentials. The broken url uses
     * port 1 on localhost, where nothing is expected to answer.
     */
    @RegisterExtension
    static final QuarkusUnitTest app = new QuarkusUnitTest()
            .withApplicationRoot(jar -> jar.addClasses(StubProvider.class))
            .overrideConfigKey("quarkus.http.test-port", "0")
            .overrideConfigKey("bolttech-idp.partner.url", StubProvider.url("partner"))
            .overrideConfigKey("bolttech-idp.partner.client-id", "partner")
            .overrideConfigKey("bolttech-idp.partner.client-secret", "partner-s3cret")
            .overrideConfigKey("bolttech-idp.broken.url", "http://localhost:1/realms/none")
            .setBeforeAllCustomizer(() -> StubProvider.copyConsoleTo(CONSOLE))
            .setAfterAllCustomizer(() -> assertTrue(CONSOLE.toString(StandardCharsets.UTF_8)
                    .contains("ConfigurationException: The application contains a @IdpInstanceName(\"missing\")")));

    @Inject
    @Any
    Instance<IdpService> instances;

    /**
     * No bolttech-idp.missing.* keys exist, yet injection succeeds. The failure only appears when
     * a method is first called, as the test below shows.
     */
    @Inject
    @IdpInstanceName("missing")
    IdpService missing;

    // The qualifier left at its empty default.
    @Inject
    @IdpInstanceName
    IdpService unnamed;

    @Test
    public void programmaticLookupFindsEveryConfiguredInstance() {
        IdpService partner = instances.select(IdpInstanceName.Literal.of("partner")).get();
        // For client credentials the provider puts the client id as subject, so "partner" proves
        // the partner keys were used.
        assertEquals("partner", JWT.decode(partner.getAccessToken()).getSubject());
    }

    @Test
    public void unconfiguredOrUnreachableInstanceFailsToBuild() {
        // ArC wraps what a synthetic bean's supplier throws in a CreationException.
        assertInstanceOf(IdpBuildException.class, assertThrows(CreationException.class, missing::getAccessToken).getCause());
        // The qualifier at its empty default is treated like any unconfigured name.
        assertInstanceOf(IdpBuildException.class, assertThrows(CreationException.class, unnamed::getAccessToken).getCause());

        // Selecting the broken instance succeeds; the failure surfaces only on the first call.
        IdpService broken = instances.select(IdpInstanceName.Literal.of("broken")).get();
        Throwable e = assertThrows(CreationException.class, broken::getAccessToken).getCause();
        assertInstanceOf(IdpBuildException.class, e);
        // Only the message prefix is fixed; the text after "More info: " is not checked.
        assertTrue(e.getMessage().startsWith("Failed to build the IDP service during the try attempt. More info: "), e.getMessage());
    }
}
