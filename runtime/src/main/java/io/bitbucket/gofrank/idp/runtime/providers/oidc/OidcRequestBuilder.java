/*
 * Builds the form-encoded body for a token request. Values come first from fields of the input
 * object marked with IdpPayloadPart, read through record accessors or plain field access, each
 * turned into a string. Config defaults are layered on afterwards: grant type and scope only when
 * the input did not set them, client id and secret always overwriting. A failure reading any
 * marked value aborts the whole build.
 */
package io.bitbucket.gofrank.idp.runtime.providers.oidc;

import io.bitbucket.gofrank.idp.runtime.annotations.IdpPayloadPart;
import io.bitbucket.gofrank.idp.runtime.interfaces.IdpInstanceConfig;

import jakarta.ws.rs.core.MultivaluedHashMap;

import java.lang.reflect.Field;
import java.lang.reflect.RecordComponent;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

public class OidcRequestBuilder {
    public static final String CLIENT_ID_KEY = "client_id";
    public static final String CLIENT_SECRET_KEY = "client_secret";
    public static final String GRANT_TYPE_KEY = "grant_type";
    public static final String DEFAULT_GRANT_TYPE = "client_credentials";
    public static final String SCOPE_KEY = "scope";
    public static final String DEFAULT_SCOPE = "openid";


    /**
     * Input must be non-null, since its class is read at once. Example: a field marked "scope"
     * holding "profile" keeps scope as "profile", ignoring the configured scope.
     */
    public static MultivaluedHashMap<String, String> buildForm(Object input, IdpInstanceConfig config) {
        MultivaluedHashMap<String, String> form = new MultivaluedHashMap<>();

        // Records need the accessor path because their fields are private and final.
        if (input.getClass().isRecord()) {
            form.putAll(getFormFromRecordEntity(input));
        } else {
            form.putAll(getFormFromClassEntity(input));
        }

        addDefaultParameters(form, config);

        return form;
    }

    private static MultivaluedHashMap<String, String> getFormFromRecordEntity(Object input) {
        MultivaluedHashMap<String, String> form = new MultivaluedHashMap<>();
        RecordComponent[] components = input.getClass().getRecordComponents();

        for (RecordComponent component : components) {
            try {
                // The component's annotation is looked up on the backing field, found by the
                // accessor's name, since a field-targeted annotation on a component lands there.
                Field field = input.getClass().getDeclaredField(component.getAccessor().getName());

                if (field.isAnnotationPresent(IdpPayloadPart.class)) {
                    IdpPayloadPart annotation = field.getAnnotation(IdpPayloadPart.class);
                    String paramName = annotation.value();

                    // Needed when the record type is not public.
                    component.getAccessor().setAccessible(true);
                    // A null component becomes the string "null"; a later component with the same
                    // parameter name replaces an earlier one.
                    String value = String.valueOf(component.getAccessor().invoke(input));
                    form.put(paramName, Collections.singletonList(value));
                }
            } catch (Exception e) {
                handleException(e, component.getName());
            }
        }

        return form;
    }

    /**
     * Only fields declared on the exact class are read; inherited fields are skipped.
     */
    private static MultivaluedHashMap<String, String> getFormFromClassEntity(Object input) {
        MultivaluedHashMap<String, String> form = new MultivaluedHashMap<>();

        Field[] fields = input.getClass().getDeclaredFields();

        for (Field field : fields) {
            if (field.isAnnotationPresent(IdpPayloadPart.class)) {
                IdpPayloadPart annotation = field.getAnnotation(IdpPayloadPart.class);
                String paramName = annotation.value();
                field.setAccessible(true);

                try {
                    // Null values become "null"; duplicate parameter names keep the last field
                    // read.
                    String value = String.valueOf(field.get(input));
                    form.put(paramName, Collections.singletonList(value));
                } catch (Exception e) {
                    handleException(e, field.getName());
                }
            }

        }

        return form;
    }

    /**
     * Form holding only config values and defaults, used when the caller supplies no input.
     */
    public static MultivaluedHashMap<String, String> buildForm(IdpInstanceConfig config) {
        MultivaluedHashMap<String, String> form = new MultivaluedHashMap<>();
        addDefaultParameters(form, config);

        return form;
    }

    /**
     * Grant type defaults to client_credentials and scope to openid when neither input nor config
     * gives one; client id and secret are added only when configured.
     */
    private static void addDefaultParameters(MultivaluedHashMap<String, String> form, IdpInstanceConfig config) {
        addIfNotPresent(form, GRANT_TYPE_KEY, config.grantType().orElse(DEFAULT_GRANT_TYPE));
        addIfNotPresent(form, SCOPE_KEY, config.scope().orElse(DEFAULT_SCOPE));
        config.clientId().ifPresent(it -> form.put(CLIENT_ID_KEY, Collections.singletonList(it)));
        config.clientSecret().ifPresent(it -> form.put(CLIENT_SECRET_KEY, Collections.singletonList(it)));
    }

    /**
     * Skips the key if any value list exists for it, even one set from an input field.
     */
    private static void addIfNotPresent(MultivaluedHashMap<String, String> form, String key, String defaultValue) {
        Optional<List<String>> existingValue = Optional.ofNullable(form.get(key));
        if (existingValue.isEmpty()) {
            form.put(key, Collections.singletonList(defaultValue));
        }
    }

    /**
     * Prints the trace, then wraps the cause with the field name so the caller sees which field
     * failed.
     */
    private static void handleException(Exception e, String fieldName) {
        e.printStackTrace();
        throw new RuntimeException("Error when getting value on the field: " + fieldName + ".", e);
    }
}
