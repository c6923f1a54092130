/*
 * Quarkus build steps for the IdP extension: they declare the feature, mark an OIDC service class
 * for runtime initialization, register class-level @Path types as REST resources and add the
 * instance-name annotation as a bean. The main step, init, gathers client names from four sources
 * into one set. These are requested build items, @IdpInstanceName usages in the bean index,
 * unqualified IdpService injection points, and configured property names when IdpService is looked
 * up programmatically. It then initializes the recorder with those names, registers one
 * application-scoped synthetic IdpService bean per name, and finally hands cleanup to the shutdown
 * context.
 */
package io.bitbucket.gofrank.idp.deployment;

import io.bitbucket.gofrank.idp.runtime.IdpRecorder;
import io.bitbucket.gofrank.idp.runtime.annotations.IdpInstanceName;
import io.bitbucket.gofrank.idp.runtime.interfaces.IdpConfig;
import io.bitbucket.gofrank.idp.runtime.interfaces.IdpService;
import io.quarkus.arc.deployment.AdditionalBeanBuildItem;
import io.quarkus.arc.deployment.BeanArchiveIndexBuildItem;
import io.quarkus.arc.deployment.BeanDiscoveryFinishedBuildItem;
import io.quarkus.arc.deployment.SyntheticBeanBuildItem;
import io.quarkus.arc.processor.InjectionPointInfo;
import io.quarkus.deployment.annotations.BuildProducer;
import io.quarkus.deployment.annotations.BuildStep;
import io.quarkus.deployment.annotations.ExecutionTime;
import io.quarkus.deployment.builditem.ApplicationArchivesBuildItem;
import io.quarkus.deployment.builditem.CombinedIndexBuildItem;
import io.quarkus.deployment.builditem.FeatureBuildItem;
import io.quarkus.deployment.builditem.HotDeploymentWatchedFileBuildItem;
import io.quarkus.deployment.builditem.LaunchModeBuildItem;
import io.quarkus.deployment.builditem.ShutdownContextBuildItem;
import io.quarkus.deployment.builditem.nativeimage.NativeImageResourceBuildItem;
import io.quarkus.deployment.builditem.nativeimage.RuntimeInitializedClassBuildItem;
import io.quarkus.resteasy.reactive.spi.AdditionalResourceClassBuildItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.enterprise.inject.Default;
import jakarta.ws.rs.Path;

import org.eclipse.microprofile.config.Config;
import org.eclipse.microprofile.config.ConfigProvider;
import org.jboss.jandex.AnnotationInstance;
import org.jboss.jandex.AnnotationTarget;
import org.jboss.jandex.ClassInfo;
import org.jboss.jandex.DotName;
import org.jboss.jandex.IndexView;

class BolttechIdpProcessor {

    /**
     * Serves both to find name annotations in the bean index and as the qualifier placed on
     * non-default synthetic beans.
     */
    static final DotName IDP_NAME_ANNOTATION = DotName.createSimple(IdpInstanceName.class.getName());

    /**
     * Extracts a client name from per-client keys; both "bolttech-idp.orders.url" and
     * "bolttech-idp.orders.url-provider-name" yield "orders", and "bolttech-idp.a.b.url" yields
     * "a.b".
     */
    private static final Pattern NAMED_CLIENT_PROPERTY_NAME_PATTERN = Pattern
            .compile("^bolttech-idp\\.(.+)\\.url(-provider-name)?$");

    /**
     * Only injection points of this type count toward name discovery in init.
     */
    private static final List<DotName> SUPPORTED_INJECTION_TYPE = List
            .of(DotName.createSimple(IdpService.class.getName()));

    /**
     * Returns an empty set when no matching property exists; a client that has both url keys
     * appears once, because the result is a set.
     */
    static Set<String> configuredClientNames(Config config) {
        final Set<String> names = new HashSet<>();
        for (String propertyName : config.getPropertyNames()) {
            // The bare key needs its own check because the pattern requires a name segment between
            // the prefix and ".url".
            if (propertyName.equals("bolttech-idp.url")) {
                names.add(IdpConfig.DEFAULT_CLIENT_NAME);
                continue;
            }
            Matcher m = NAMED_CLIENT_PROPERTY_NAME_PATTERN.matcher(propertyName);
            if (m.matches()) {
                names.add(m.group(1));
            }
        }
        return names;
    }

    /**
     * The bean is unremovable and runtime-initialized, so the supplier is called at startup rather
     * than at build time.
     */
    static <T> SyntheticBeanBuildItem configureAndCreateSyntheticBean(String name, Class<T> type,
            Supplier<T> supplier) {
        SyntheticBeanBuildItem.ExtendedBeanConfigurator configurator = SyntheticBeanBuildItem.configure(type)
                .supplier(supplier).scope(ApplicationScoped.class).unremovable().setRuntimeInit();
        // The default client gets @Default, so plain injection resolves to it; any other name, for
        // example "orders", gets @IdpInstanceName("orders").
        if (IdpConfig.isDefaultClient(name)) {
            configurator.addQualifier(Default.class);
        } else {
            configurator.addQualifier().annotation(IDP_NAME_ANNOTATION).addValue("value", name).done();
        }
        return configurator.done();
    }

    private static final String FEATURE = "bolttech-idp";

    @BuildStep
    FeatureBuildItem feature() {
        return new FeatureBuildItem(FEATURE);
    }

    @BuildStep
    public void registerRuntimeInitializedClasses(BuildProducer<RuntimeInitializedClassBuildItem> producer) {
        // The class is named by string and is initialized at native-image runtime rather than at
        // image build time.
        producer.produce(new RuntimeInitializedClassBuildItem(
                "io.bitbucket.gofrank.idp.runtime.providers.oidc.OidcServiceImpl"));
    }

    @BuildStep
    void registerRestResource(CombinedIndexBuildItem index,
            BuildProducer<AdditionalResourceClassBuildItem> additionalResourceClassProducer) {
        DotName path = DotName.createSimple(Path.class.getName());

        for (AnnotationInstance restController : index.getIndex().getAnnotations(path)) {
            AnnotationTarget annotTarget = restController.target();

            // Method-level @Path annotations are skipped; only annotated classes become resources.
            if (AnnotationTarget.Kind.CLASS.equals(annotTarget.kind())) {
                ClassInfo targetClass = restController.target().asClass();
                // The annotation's value is passed on unchanged as the resource path.
                String singlePath = restController.value("value").value().toString();
                additionalResourceClassProducer
                        .produce(new AdditionalResourceClassBuildItem(targetClass, singlePath));
            }
        }

    }

    @BuildStep
    List<AdditionalBeanBuildItem> registerIdpInstanceName() {
        List<AdditionalBeanBuildItem> list = new ArrayList<>();
        list.add(AdditionalBeanBuildItem.builder().addBeanClass(IdpInstanceName.class).build());
        return list;
    }

    /**
     * The recorder calls below are recorded here and replayed at application startup.
     */
    @BuildStep
    @io.quarkus.deployment.annotations.Record(ExecutionTime.RUNTIME_INIT)
    public void init(List<RequestIdpServiceBuildItem> clients, IdpRecorder recorder,
            BeanArchiveIndexBuildItem indexBuildItem,
            BeanDiscoveryFinishedBuildItem beans,
            ShutdownContextBuildItem shutdown,
            BuildProducer<SyntheticBeanBuildItem> syntheticBeans,
            ApplicationArchivesBuildItem applicationArchivesBuildItem,
            LaunchModeBuildItem launchMode,
            BuildProducer<NativeImageResourceBuildItem> nativeImageResources,
            BuildProducer<HotDeploymentWatchedFileBuildItem> hotDeploymentWatchedFiles) {

        // A set merges a name that several sources report, so each name gets exactly one bean.
        Set<String> names = new HashSet<>();
        for (RequestIdpServiceBuildItem client : clients) {
            names.add(client.name);
        }

        IndexView indexView = indexBuildItem.getIndex();
        Collection<AnnotationInstance> clientAnnotations = indexView
                .getAnnotations(IDP_NAME_ANNOTATION);
        for (AnnotationInstance annotation : clientAnnotations) {
            // valueWithDefault falls back to the annotation's declared default when the usage
            // gives no value.
            names.add(annotation.valueWithDefault(indexView).asString());
        }

        // Any IdpService injection point without an explicit qualifier needs the default client.
        beans.getInjectionPoints()
                .stream()
                .filter(InjectionPointInfo::hasDefaultedQualifier)
                .filter(i -> SUPPORTED_INJECTION_TYPE.contains(i.getRequiredType().name()))
                .findAny()
                .ifPresent(x -> {
                    names.add(IdpConfig.DEFAULT_CLIENT_NAME);
                });

        // Programmatic lookup can ask for any name at runtime, so every client found in the config
        // is added.
        beans.getInjectionPoints()
                .stream()
                .filter(i -> SUPPORTED_INJECTION_TYPE.contains(i.getRequiredType().name()))
                .filter(InjectionPointInfo::isProgrammaticLookup)
                .findAny()
                .ifPresent(x -> {
                    names.addAll(configuredClientNames(ConfigProvider.getConfig()));
                });

        // The recorder receives the complete name set before any per-name supplier is requested
        // from it.
        recorder.initialize(names);

        for (String name : names) {
            // An empty name set produces no synthetic beans.
            syntheticBeans.produce(configureAndCreateSyntheticBean(name, IdpService.class,
                    recorder.getIdpService(name)));
        }

        recorder.cleanup(shutdown);
    }

}
