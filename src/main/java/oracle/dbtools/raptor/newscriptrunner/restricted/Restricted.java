package oracle.dbtools.raptor.newscriptrunner.restricted;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The restriction level from which a command is refused: R1 is the least restricted, R4 the most.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Restricted {
    enum Level {
        R1, R2, R3, R4
    }

    Level level();
}
