/*
 * Maps runtime settings under one prefix to a default instance config and a map of named ones,
 * both read from the same parent level. The name "<default>" selects the default.
 */
package io.bitbucket.gofrank.idp.runtime.interfaces;

import io.quarkus.runtime.annotations.ConfigPhase;
import io.quarkus.runtime.annotations.ConfigRoot;
import io.smallrye.config.ConfigMapping;
import io.smallrye.config.WithParentName;

import java.util.Map;

@ConfigMapping(prefix = "bolttech-idp")
@ConfigRoot(phase = ConfigPhase.RUN_TIME)
public interface IdpConfig {
    String DEFAULT_CLIENT_NAME = "<default>";

    static boolean isDefaultClient(String name) {
        return DEFAULT_CLIENT_NAME.equalsIgnoreCase(name);
    }

    /**
     * Default name (exact case only) has no name segment; otherwise the name is quoted, e.g.
     * ("a","url") gives prefix plus "\"a\".url".
     */
    static String propertyKey(String name, String radical) {
        String prefix = DEFAULT_CLIENT_NAME.equals(name) ? "bolttech-idp." : "bolttech-idp.\"" + name + "\".";
        return prefix + radical;
    }

    @WithParentName
    IdpInstanceConfig defaultIdpInstanceConfig();

    @WithParentName
    Map<String, IdpInstanceConfig> namedIdpInstanceConfig();
}
