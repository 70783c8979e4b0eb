// Stand-in for NeoForge 21.1 (not the game): finds the files that the mods on the classpath ship.
package net.neoforged.fml.loading;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BiConsumer;
import java.util.stream.Stream;

public final class ClasspathResources {
    private ClasspathResources() {
    }

    /** Every file under root (assets or data) whose path contains part and ends with suffix, by path, with its text. */
    public static Map<String, String> find(String root, String part, String suffix) {
        Map<String, String> found = new TreeMap<>();
        walk(root, false, (path, file) -> {
            if (path.contains(part) && path.endsWith(suffix)) {
                try {
                    found.put(path, Files.readString(file, StandardCharsets.UTF_8));
                } catch (IOException exception) {
                    throw new UncheckedIOException(exception);
                }
            }
        });
        return found;
    }

    /**
     * Walks each classpath entry that holds the resource: below the resource itself, or (wholeRoot) the whole jar or
     * folder that holds it. The visitor gets each file's path from the classpath root, with '/' between names.
     */
    public static void walk(String resource, boolean wholeRoot, BiConsumer<String, Path> visitor) {
        try {
            for (URL url : Collections.list(ClasspathResources.class.getClassLoader().getResources(resource))) {
                URI uri = url.toURI();
                if ("jar".equals(uri.getScheme())) {
                    try (FileSystem jar = FileSystems.newFileSystem(uri, Map.of())) {
                        Path root = jar.getPath("/");
                        visit(root, wholeRoot ? root : root.resolve(resource), visitor);
                    }
                } else {
                    Path root = Path.of(uri);
                    for (String ignored : resource.split("/")) {
                        root = root.getParent();
                    }
                    visit(root, wholeRoot ? root : root.resolve(resource), visitor);
                }
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        } catch (URISyntaxException exception) {
            throw new IllegalStateException(exception);
        }
    }

    private static void visit(Path root, Path start, BiConsumer<String, Path> visitor) throws IOException {
        try (Stream<Path> files = Files.walk(start)) {
            files.filter(Files::isRegularFile).forEach(file ->
                    visitor.accept(root.relativize(file).toString().replace('\\', '/'), file));
        }
    }
}
