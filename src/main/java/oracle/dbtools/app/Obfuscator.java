package oracle.dbtools.app;

/**
 * The class that the recognizer's program resource is read relative to.
 */
public class Obfuscator {
}
