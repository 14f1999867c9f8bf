/*
 * Marks a controller class or method so Play runs AuthorizeAction before it; scope is optional and
 * defaults to "default".
 */
package ru.dordania.dbtool;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import play.mvc.With;

@With(AuthorizeAction.class)
@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface Authorize {
    String scope() default "default";
}
