/*
 * Marks a controller class or method so Play runs AuthorizeWithAccountAction before it; runtime
 * retention lets Play read it.
 */
package ru.dordania.dbtool.authactions;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import play.mvc.With;

@With(AuthorizeWithAccountAction.class)
@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface AuthorizeWithAccount {
    String scope() default "default";
}
