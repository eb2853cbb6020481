package oracle.dbtools.plugin.api.i18n.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names a message of a resource bundle: {@code type} is the bundle class, {@code id} the key.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface TranslatableText {
    Class<?> type();

    String id();
}
