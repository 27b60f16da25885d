/*
 * Bean Validation check that a Number is one of the int values in its OnlyInt annotation;
 * initialize stores the settings that isValid reads.
 */
package com.dalvilix.boot.mvc.validation.constraints;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

/**
 * 验证是否在指定int值中
 */
public class OnlyIntValidator implements ConstraintValidator<OnlyInt, Number> {
    private boolean notNull;
    private int[] value;

    @Override
    public void initialize(OnlyInt constraintAnnotation) {
        notNull = constraintAnnotation.notNull();
        value = constraintAnnotation.value();
    }

    @Override
    public boolean isValid(Number value, ConstraintValidatorContext context) {
        // Null passes only when notNull is false.
        if (value == null) {
            return !notNull;
        }
        // intValue truncates decimals, so 3.7 becomes 3 and matches an allowed 3.
        int intVal = value.intValue();
        for (int allowed : this.value) {
            if (allowed == intVal) {
                return true;
            }
        }
        // An empty value list rejects every non-null number.
        return false;
    }
}
