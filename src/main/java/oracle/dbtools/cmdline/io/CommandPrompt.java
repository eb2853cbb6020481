package oracle.dbtools.cmdline.io;

import oracle.dbtools.plugin.api.i18n.Translatable;

/**
 * A question for the console. A stored password is taken from the process's secrets when one is held
 * under its name, and read from the console otherwise.
 */
public final class CommandPrompt<T> {
    private final String name;
    private final Translatable text;

    private CommandPrompt(String name, Translatable text) {
        this.name = name;
        this.text = text;
    }

    public static CommandPrompt<char[]> storedPassword(String name, Translatable text) {
        return new CommandPrompt<>(name, text);
    }

    String name() {
        return name;
    }

    Translatable text() {
        return text;
    }
}
