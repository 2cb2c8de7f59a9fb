package uz.yt.capi.spi.plugin.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Функция плагина, доступная по имени (пустое имя - имя метода).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Func {

    /**
     * Kept at runtime, so a function's name, version and description can be read by reflection.
     */
    String name() default "";

    String version() default "";

    String desc() default "";
}
