package oracle.dbtools.plugin.api.http.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A path relative to the mapping base: literal segments, {@code :param} for one segment and
 * {@code :param*} for the rest of the path. No {@code methods} means every method.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface PathTemplate {
    String value();

    String name() default "";

    String[] methods() default {};

    boolean overlaps() default false;

    String requiresPrivilege() default "";
}
