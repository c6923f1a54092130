/*
 * Keeps a static table from instance name to instance config and hands out suppliers that build an
 * OIDC-backed IdpService from it. initialize fills the table from the runtime config, and
 * getIdpService reads it when called rather than when its supplier runs, so initialize must run
 * first for that name. cleanup only registers a shutdown task that prints a line.
 */
package io.bitbucket.gofrank.idp.runtime;

import io.bitbucket.gofrank.idp.runtime.exceptions.IdpBuildException;
import io.bitbucket.gofrank.idp.runtime.interfaces.IdpConfig;
import io.bitbucket.gofrank.idp.runtime.interfaces.IdpInstanceConfig;
import io.bitbucket.gofrank.idp.runtime.interfaces.IdpService;
import io.bitbucket.gofrank.idp.runtime.providers.oidc.OidcServiceImpl;
import io.quarkus.runtime.RuntimeValue;
import io.quarkus.runtime.ShutdownContext;
import io.quarkus.runtime.annotations.Recorder;
import io.quarkus.runtime.configuration.ConfigurationException;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

@Recorder
public class IdpRecorder {

    /**
     * Static, so every recorder instance shares it; keys are names exactly as passed to
     * initialize.
     */
    private static final Map<String, IdpInstanceConfig> instanceConfigByInstanceName = new HashMap<>();
    private final RuntimeValue<IdpConfig> config;

    @SuppressWarnings("CdiInjectionPointsInspection")
    public IdpRecorder(RuntimeValue<IdpConfig> config) {
        this.config = config;
    }

    /**
     * Default name (any case) gives the default config; otherwise the first named entry whose key
     * matches ignoring case, e.g. "Orders" finds "orders". Empty if none match.
     */
    static Optional<IdpInstanceConfig> getConfigForName(IdpConfig cfg, String name) {
        if(IdpConfig.isDefaultClient(name))
            return Optional.ofNullable(cfg.defaultIdpInstanceConfig());

        for (Map.Entry<String, IdpInstanceConfig> entry : cfg.namedIdpInstanceConfig().entrySet())
            if(entry.getKey().equalsIgnoreCase(name))
                return Optional.of(entry.getValue());

        return Optional.empty();
    }

    public Supplier<IdpService> getIdpService(String name) {
        IdpInstanceConfig config = instanceConfigByInstanceName.get(name);

        // Each get() builds a new service, which makes a discovery request; any failure, including
        // a missing url, is rethrown carrying only the original message.
        return () -> {
            try {
                return new OidcServiceImpl(config);
            } catch (Exception e) {
                throw new IdpBuildException("Failed to build the IDP service during the try attempt. More info: " + e.getMessage());
            }
        };
    }

    public void initialize(Set<String> names) {
        for(String name : names) {
            try {
                Optional<IdpInstanceConfig> maybe = getConfigForName(this.config.getValue(), name);

                if(!IdpConfig.isDefaultClient(name)) {
                    // A missing named config throws here, the catch below prints it, and the loop
                    // continues with that name left out of the table.
                    IdpInstanceConfig actualConfig = maybe.orElseThrow(
                            () -> new ConfigurationException("The application contains a @IdpInstanceName(\"" + name + "\"), but the application configuration does not configure this northwind's idp client configuration with that name. You must at least configure `bolttech-idp." + name + ".url`."));
                    instanceConfigByInstanceName.put(name, actualConfig);
                } else {
                    // The default entry is stored without the presence check applied to named
                    // ones.
                    instanceConfigByInstanceName.put(name, config.getValue().defaultIdpInstanceConfig());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void cleanup(ShutdownContext context) {
        context.addShutdownTask(() -> System.out.println("Closed idp instance"));
    }
}
