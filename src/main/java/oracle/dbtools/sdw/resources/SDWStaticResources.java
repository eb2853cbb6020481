package oracle.dbtools.sdw.resources;

import java.net.URL;

import javax.inject.Inject;

import oracle.dbtools.common.resources.Resources;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The static files of the {@code sdw} pages, packaged in this class's package.
 */
@Provides
public class SDWStaticResources implements Resources {
    @Inject
    SDWStaticResources() {
    }

    @Override
    public URL resource(String path) {
        final String name = path.startsWith("/") ? path.substring(1) : path;
        return name.isEmpty() || name.endsWith("/") ? null : SDWStaticResources.class.getResource(name);
    }
}
