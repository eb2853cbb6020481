/*
 * Exports and imports server configuration as a single zip archive over a privileged HTTP path. A
 * GET has every injected serializer write its configuration into one shared zip builder and
 * streams the result back as a download. A PUT accepts only a zip body, starts one updater per
 * serializer, and offers each archive entry to the updaters in order until one accepts it. Every
 * started updater is finished even if reading the upload fails.
 */
package oracle.dbtools.conf.rest;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.common.zip.ZipBuilder;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.DisabledBy;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;

@Dispatches(@PathTemplate(value="/_/conf",
                          requiresPrivilege="oracle.dbtools.auth.privileges.builtin.Configurations"))
@Provides
@DisabledBy("conf.servlet.disabled")
public class ConfigurationsServlet extends HttpServlet {

    /**
     * Iteration order decides the order of contributions to the exported zip and which updater
     * gets the first chance at each uploaded entry.
     */
    private final Iterable<ConfigurationSerializer> serializers;
    
    private static final long serialVersionUID = -7132724599226454542L;

    @Inject
    ConfigurationsServlet(Iterable<ConfigurationSerializer> serializers) {
        this.serializers = serializers;
    }
    
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // The built archive stream is closed by try-with-resources even if copying to the client
        // fails.
        try (InputStream i = compressedConfigurations()) {
            response.setContentType("application/zip");
            response.addHeader("Content-Disposition", "attachment; filename=confs.zip");
            OutputStream pw = response.getOutputStream();
            StreamCopy.drain(i, pw);
            pw.flush();
            response.setStatus(HttpServletResponse.SC_OK);
        }
    }
    
    @Override
    protected void doPut(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        
        String contentType = request.getContentType();
        // The comparison is exact, so a null type or one with parameters, e.g. "application/zip;
        // charset=x", gets 415.
        if(!"application/zip".equals(contentType)) {
            response.setStatus(HttpServletResponse.SC_UNSUPPORTED_MEDIA_TYPE);
            return;
        }
        // All updaters start before any entry is read, so any entry can reach any serializer.
        List<ConfigurationSerializer.Updater> updaters = new ArrayList<>();
        for(ConfigurationSerializer serializer : serializers) {
            ConfigurationSerializer.Updater updater = serializer.startUpdate();
            updaters.add(updater);
        }
        try {
            try(ZipInputStream zip = new ZipInputStream(request.getInputStream())) {
                for(ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                    // the updaters must not close the shared zip stream
                    InputStream entryContent = Closeables.ignoreClose(zip);
                    
                    // Windows separators are normalised, so "conf\x.json" is matched as
                    // "conf/x.json".
                    String name = entry.getName().replace('\\', '/');
                    for(ConfigurationSerializer.Updater updater : updaters) {
                        // The first updater that returns true claims the entry and later updaters
                        // never see it; an entry no updater accepts is skipped.
                        if(updater.storeConfigurationResource(name, entryContent))
                            break;
                    }
                    
                }
                // 204 is set only after every entry was read without an exception.
                response.setStatus(HttpServletResponse.SC_NO_CONTENT);
            }
        }
        finally {
            // Runs even when the zip is malformed or an updater throws.
            for(ConfigurationSerializer.Updater updater : updaters) {
                updater.finish();
            }
        }
    }

    private InputStream compressedConfigurations() throws IOException {
        ZipBuilder zip = ZipBuilder.builder();
        for(ConfigurationSerializer serializer : this.serializers) {
            serializer.retrieveConfiguration(zip);
        }
        return zip.build();
    }
}
