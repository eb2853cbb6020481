/*
 * Immutable description of one dispatchable target, assembled through a mutable Builder. The
 * builder collects a handle, a required privilege, a hook, a resource type and any number of path
 * templates, and build copies them into a new instance. The template list is copied at build time,
 * so templates added to the builder later do not reach an instance already built.
 */
package oracle.dbtools.http.dispatch;

import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.dispatch.DispatchableResourceType;
import oracle.dbtools.http.dispatch.hooks.DispatchHook;

/**
 * What a dispatchable serves: its handle, the privilege it requires, the hook run before it, its kind of resource
 * and its path templates.
 */
public final class DispatchMetaData {
    private final Object handle;
    private final String privilege;
    private final DispatchHook hook;
    private final DispatchableResourceType type;
    private final List<PathTemplateMetaData> pathTemplates;

    private DispatchMetaData(final Builder b) {
        handle = b.handle;
        privilege = b.privilege;
        hook = b.hook;
        type = b.type;
        // List.copyOf rejects null elements, so a null passed to pathTemplate surfaces here as a
        // NullPointerException; the copy cannot be modified.
        pathTemplates = List.copyOf(b.pathTemplates);
    }

    public static Builder builder() {
        return new Builder();
    }

    public Object handle() {
        return handle;
    }

    /** The privilege a request must hold, null for none. */
    public String requiresPrivilege() {
        return privilege;
    }

    public DispatchHook hook() {
        return hook;
    }

    public DispatchableResourceType type() {
        return type;
    }

    public List<PathTemplateMetaData> pathTemplates() {
        return pathTemplates;
    }

    public static final class Builder {
        /**
         * No field is required: any field left unset stays null in the built instance.
         */
        private Object handle;
        private String privilege;
        private DispatchHook hook;
        private DispatchableResourceType type;
        private final List<PathTemplateMetaData> pathTemplates = new ArrayList<>();

        private Builder() {
        }

        public Builder handle(final Object handle) {
            this.handle = handle;
            return this;
        }

        public Builder requiresPrivilege(final String privilege) {
            this.privilege = privilege;
            return this;
        }

        public Builder hook(final DispatchHook hook) {
            this.hook = hook;
            return this;
        }

        public Builder type(final DispatchableResourceType type) {
            this.type = type;
            return this;
        }

        /**
         * Templates keep the order they were added in, and duplicates are kept.
         */
        public Builder pathTemplate(final PathTemplateMetaData pathTemplate) {
            pathTemplates.add(pathTemplate);
            return this;
        }

        public DispatchMetaData build() {
            return new DispatchMetaData(this);
        }
    }
}
