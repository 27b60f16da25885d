/*
 * Runtime Bean Validation constraint checked by OnlyIntValidator, placeable on fields, methods,
 * parameters or other annotations. message, groups and payload are the attributes Bean Validation
 * requires of every constraint annotation.
 */
package com.dalvilix.boot.mvc.validation.constraints;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * 被注解的数字只能是 {@link #value()} 中的某个int值
 */
@Documented
@Constraint(validatedBy = OnlyIntValidator.class)
@Target({ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER, ElementType.ANNOTATION_TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface OnlyInt {

    /**
     * 允许的int值
     */
    int[] value();

    /**
     * 是否不允许为null，默认允许
     */
    boolean notNull() default false;

    String message() default "取值不在允许的范围内";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
