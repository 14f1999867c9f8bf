/*
 * Declares, by name, a request parameter that must be present; being repeatable, several can sit
 * on one target, and each is run through CheckParamAction.
 */
package ru.dordania.dbtool.authactions;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import play.mvc.With;

@With(CheckParamAction.class)
@Repeatable(CheckParams.class)
@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface CheckParam {
    String scope() default "default";
    String name();
}
