/*
 * CDI qualifier that picks an identity-provider instance by name, with an empty name by default.
 * The nested Literal builds a runtime instance of the annotation, e.g. Literal.of("orders"), for
 * programmatic lookups where the annotation cannot be written in source.
 */
package io.bitbucket.gofrank.idp.runtime.annotations;

import jakarta.enterprise.util.AnnotationLiteral;
import jakarta.inject.Qualifier;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE, ElementType.METHOD, ElementType.FIELD, ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Qualifier
public @interface IdpInstanceName {
    String value() default "";

    // Extends AnnotationLiteral so equals and hashCode compare by value, matching real annotation
    // instances.
    class Literal extends AnnotationLiteral<IdpInstanceName> implements IdpInstanceName {

        private final String value;

        public Literal(String value) {
            this.value = value;
        }

        public static Literal of(String value) {
            return new Literal(value);
        }

        @Override
        public String value() {
            return this.value;
        }
    }
}
