/*
 * Locates, reads and writes url-mapping.xml inside an optional injected configuration folder.
 * file() builds the path; exists() and read() return early when no folder was injected. read()
 * parses through JAXBContexts into a PoolConfig and returns its mapping list, and write() wraps
 * mappings in a PoolConfig and marshals it. JAXB failures are rethrown as IOException, so callers
 * handle one exception type.
 */
package oracle.dbtools.url.mapping.file;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;
import javax.xml.bind.JAXBException;

import oracle.dbtools.common.util.Files;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.xml.JAXBContexts;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

@Provides
public class PoolConfigs {
  private final Path configurationFolder;
  
  private final Log log;
  private final JAXBContexts xml;
  
  @Inject
  public PoolConfigs(Log log, @Optional @Named("conf-folder") Path configurationFolder, JAXBContexts xml) {
    this.log = log;
    this.configurationFolder = configurationFolder;
    this.xml = xml;
  }
  
  public boolean exists() {
    if (configurationFolder == null) {
      return false;
    }
    return Files.exists(file());
  }
  
  /**
   * Returns null when no folder was injected; otherwise the folder joined with POOL_CONFIG_FILE,
   * so folder /conf gives /conf/url-mapping.xml.
   */
  public Path file() {
    if (configurationFolder == null) {
      return null;
    }
    return configurationFolder.resolve(POOL_CONFIG_FILE);
  }
  
  public List<PoolMapping> read(Reader stream) throws IOException {
    try {
      // PoolMapping is bound as an extra class so JAXB can unmarshal the nested pool elements that
      // PoolConfig holds.
      return xml.read(stream, PoolConfig.class, new Class[] { PoolMapping.class }).mappings();
    }
    catch (JAXBException e) {
      throw new IOException(e);
    }
  }
  
  /**
   * Creates the folder if it is absent before opening the writer, so the first save into a fresh
   * folder succeeds; try-with-resources closes the writer even if marshalling fails.
   */
  public void write(Iterable<PoolMapping> mappings) throws IOException {
    if (!Files.exists(configurationFolder)) {
      Files.mkdirs(configurationFolder);
    }  
    try (Writer stream = Files.writer(file())) {
      write(stream, mappings);
    }
  }
  
  /**
   * Returns -1 when the file is absent; on an IOException it logs a warning and returns the
   * current time instead.
   */
  long lastModified() {
    try {
      Path file = file();
      return Files.exists(file) ? Files.lastModified(file) : -1;
    }
    catch (IOException e) {
      log.warning(e);
      return System.currentTimeMillis();
    }
  }

  /**
   * A missing file or folder is not an error: it is logged at fine level and an empty, mutable
   * list is returned.
   */
  public List<PoolMapping> read() throws IOException {
    if (exists()) {
      try (Reader stream = fileContent()) {
        return read(stream);
      }
    }
    
    log.fine(POOL_CONFIG_FILE + " does not exist in: " + configurationFolder);
    return new ArrayList<PoolMapping>();
  }
  
  void write(Writer stream, PoolMapping... mappings) throws IOException {
    write(stream, Iterables.iterable(mappings));
  }
  
  void write(Writer stream, Iterable<PoolMapping> mappings) throws IOException {
    try {
      xml.write(stream, new PoolConfig(mappings), PoolConfig.class, new Class[] { PoolMapping.class });
    }
    catch (JAXBException e) {
      throw new IOException(e);
    }
  }
  
  private Reader fileContent() throws IOException {
    return Files.reader(file());
  }

  public static final String POOL_CONFIG_FILE = "url-mapping.xml";
}
