/*
 * Checks IdpRecorder.getConfigForName. "<DEFAULT>" yields the default instance's config, a named
 * lookup ignores case, and an unknown name gives an empty Optional.
 */
package io.bitbucket.gofrank.idp.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.bitbucket.gofrank.idp.runtime.interfaces.IdpConfig;
import io.bitbucket.gofrank.idp.runtime.interfaces.IdpInstanceConfig;

import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;

public class IdpRecorderTest {
    /**
     * A minimal IdpConfig, whose record components implement the interface's two accessors
     * directly.
     */
    record Config(IdpInstanceConfig defaultIdpInstanceConfig, Map<String, IdpInstanceConfig> namedIdpInstanceConfig)
            implements IdpConfig {
    }

    @Test
    public void configIsFoundByNameIgnoringCase() {
        IdpInstanceConfig main = TestInstanceConfig.of(null, "app", null);
        IdpInstanceConfig partner = TestInstanceConfig.of(null, "partner", null);
        IdpConfig config = new Config(main, Map.of("partner", partner));

        assertEquals(Optional.of(main), IdpRecorder.getConfigForName(config, "<DEFAULT>"));
        // "Partner" finds the entry stored under "partner".
        assertEquals(Optional.of(partner), IdpRecorder.getConfigForName(config, "Partner"));
        assertTrue(IdpRecorder.getConfigForName(config, "missing").isEmpty());
    }
}
