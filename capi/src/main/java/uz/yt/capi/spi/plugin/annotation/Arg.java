/*
 * Marks a plugin function's parameter with a name, a description and an optional flag. Runtime
 * retention keeps these readable by reflection while the program runs.
 */
package uz.yt.capi.spi.plugin.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Аргумент функции плагина.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface Arg {

    String name() default "";

    String desc() default "";

    boolean optional() default false;
}
