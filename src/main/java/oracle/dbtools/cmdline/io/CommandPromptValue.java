package oracle.dbtools.cmdline.io;

/**
 * The answer to a {@link CommandPrompt}.
 */
public final class CommandPromptValue<T> {
    private final T value;

    CommandPromptValue(T value) {
        this.value = value;
    }

    public T get() {
        return value;
    }
}
