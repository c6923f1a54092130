/*
 * Marks a field or record component whose value is sent as the token-form parameter named by
 * value.
 */
package io.bitbucket.gofrank.idp.runtime.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.PARAMETER})
public @interface IdpPayloadPart {
    String value() default "";
}
