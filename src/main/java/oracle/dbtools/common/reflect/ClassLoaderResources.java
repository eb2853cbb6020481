/*
 * Looks up resources through the class loader that loaded this class, stripping a leading slash
 * because loader names are relative.
 */
package oracle.dbtools.common.reflect;

import java.net.URL;

import javax.inject.Inject;

import oracle.dbtools.common.resources.Resources;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The resources on the program's class path.
 */
@Provides
public class ClassLoaderResources implements Resources {
    private final ClassLoader loader = ClassLoaderResources.class.getClassLoader();

    @Inject
    ClassLoaderResources() {
    }

    @Override
    public URL resource(String path) {
        final String name = path.startsWith("/") ? path.substring(1) : path;
        // A name that is empty or ends in a slash names no file, so null is returned without
        // asking the loader; "/" becomes "" here.
        return name.isEmpty() || name.endsWith("/") ? null : loader.getResource(name);
    }
}
