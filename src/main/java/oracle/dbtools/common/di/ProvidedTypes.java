/*
 * Finds the @Provides types by scanning raw class file bytes before anything is loaded. roots
 * lists the class path entries plus the jar or folder of this class. classNames keeps the class
 * files under oracle/ whose bytes contain the annotation's type descriptor. scan then loads each
 * of them without initialising it and keeps those that really carry the annotation. Each
 * DependencyInjectionModule among them is instantiated against a scope over the types gathered so
 * far, and its types are merged in. The modules it requires are loaded the same way, each one only
 * once.
 */
package oracle.dbtools.common.di;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import oracle.dbtools.plugin.api.di.DependencyInjectionModule;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.types.TypeQualifier;
import oracle.dbtools.plugin.api.types.TypeReflection;
import oracle.dbtools.plugin.api.types.TypeReflections;

/**
 * Finds the program's {@code @Provides} classes: those of the {@code oracle} packages in its jar or class folders
 * (loaded without being initialised), and the types of the {@link DependencyInjectionModule}s among them and of
 * the modules these require.
 */
public final class ProvidedTypes {
    /**
     * The annotation's JVM type descriptor, as it appears in an annotated class file. A byte match
     * is only a cheap filter, which isAnnotationPresent confirms after loading.
     */
    private static final byte[] MARK = ("L" + Provides.class.getName().replace('.', '/') + ";")
            .getBytes(StandardCharsets.UTF_8);

    private ProvidedTypes() {
    }

    public static TypeReflections scan(ClassLoader loader) {
        List<Class<?>> found = new ArrayList<>();
        for (Path root : roots()) {
            for (String name : classNames(root)) {
                try {
                    // Passing false means static initialisers do not run while the scan loads
                    // classes.
                    Class<?> type = Class.forName(name, false, loader);
                    if (type.isAnnotationPresent(Provides.class)) {
                        found.add(type);
                    }
                } catch (ClassNotFoundException | LinkageError e) {
                    // A class that cannot be loaded or linked is logged at fine level and skipped,
                    // and the scan goes on.
                    FallbackLog.log().fine(name + ": " + e);
                }
            }
        }
        TypeReflections types = TypeReflections.of(found);
        Set<Class<?>> loaded = new LinkedHashSet<>();
        // types is reassigned as each load widens it; the modules to load come from the scan's own
        // result.
        for (TypeReflection<? extends DependencyInjectionModule> module : types
                .selectType(TypeQualifier.provides(DependencyInjectionModule.class))) {
            types = load(module.type(), types, loaded);
        }
        return types;
    }

    private static TypeReflections load(Class<?> type, TypeReflections types, Set<Class<?>> loaded) {
        // Set.add returns false for a type already seen, which stops recursion on repeated or
        // cyclic requirements. Types that are not modules are recorded but contribute nothing.
        if (!loaded.add(type) || !DependencyInjectionModule.class.isAssignableFrom(type)) {
            return types;
        }
        // The module resolves its own dependencies against the types gathered so far, not against
        // those of modules loaded later.
        DependencyInjectionModule module = (DependencyInjectionModule) TypeReflections.of(List.of(type))
                .iterator().next().instantiator().load(Services.builder(types).build());
        types = types.with(module.types());
        // Required modules are loaded depth first, after this module's own types have been added.
        for (Class<?> required : module.dependencies().modules()) {
            types = load(required, types, loaded);
        }
        return types;
    }

    /** The class path entries, and the jar or folder this class came from. */
    private static Set<Path> roots() {
        Set<Path> roots = new LinkedHashSet<>();
        // Empty entries, such as those from a trailing separator, are dropped. Normalised paths
        // let the set scan an entry listed twice only once.
        for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
            if (!entry.isEmpty()) {
                roots.add(Paths.get(entry).toAbsolutePath().normalize());
            }
        }
        CodeSource code = ProvidedTypes.class.getProtectionDomain().getCodeSource();
        if (code != null) {
            try {
                // Adds this class's own location even when the class path does not name it; a
                // location that is not a file URI is logged and skipped.
                roots.add(Paths.get(code.getLocation().toURI()).toAbsolutePath().normalize());
            } catch (URISyntaxException | IllegalArgumentException e) {
                FallbackLog.log().fine(e);
            }
        }
        return roots;
    }

    /** The names of the classes under {@code oracle/} in a jar or folder whose class file names {@code @Provides}. */
    private static List<String> classNames(Path root) {
        List<String> names = new ArrayList<>();
        try {
            // Folders are walked under oracle/ and jars are read entry by entry. Any other root,
            // such as a missing path, yields no names.
            if (Files.isDirectory(root)) {
                Path packages = root.resolve("oracle");
                if (Files.isDirectory(packages)) {
                    try (Stream<Path> files = Files.walk(packages)) {
                        for (Path file : (Iterable<Path>) files::iterator) {
                            if (file.toString().endsWith(".class") && marked(Files.readAllBytes(file))) {
                                // The path relative to the root becomes the class name; for
                                // example, oracle/x/Foo.class gives oracle.x.Foo.
                                names.add(className(root.relativize(file).toString().replace(File.separatorChar, '/')));
                            }
                        }
                    }
                }
            } else if (Files.isRegularFile(root) && root.toString().endsWith(".jar")) {
                try (JarFile jar = new JarFile(root.toFile())) {
                    for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements();) {
                        JarEntry entry = entries.nextElement();
                        if (entry.getName().startsWith("oracle/") && entry.getName().endsWith(".class")) {
                            try (InputStream in = jar.getInputStream(entry)) {
                                if (marked(in.readAllBytes())) {
                                    names.add(className(entry.getName()));
                                }
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            // An I/O failure on any root ends the whole scan.
            throw new UncheckedIOException(e);
        }
        return names;
    }

    private static String className(String file) {
        return file.substring(0, file.length() - ".class".length()).replace('/', '.');
    }

    private static boolean marked(byte[] bytes) {
        // Checks every start offset in turn. The loop bound keeps the indexes inside the array and
        // makes any file shorter than MARK give false.
        outer: for (int i = 0; i <= bytes.length - MARK.length; ++i) {
            for (int j = 0; j < MARK.length; ++j) {
                if (bytes[i + j] != MARK[j]) {
                    continue outer;
                }
            }
            return true;
        }
        return false;
    }
}
