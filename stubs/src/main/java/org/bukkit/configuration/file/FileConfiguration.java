/*
 * Stand-in for the Bukkit API (stubs/): a YAML configuration read with SnakeYAML, whose values are
 * looked up by dotted path ("monitor.enabled"). A value missing or of another kind gives the
 * default.
 */
package org.bukkit.configuration.file;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class FileConfiguration {

    private final Object root;

    /** An empty configuration. */
    public FileConfiguration() {
        this(null);
    }

    private FileConfiguration(Object root) {
        this.root = root;
    }

    /** An empty configuration when the file does not exist. */
    public static FileConfiguration load(Path file) throws IOException {
        if (!Files.exists(file)) {
            return new FileConfiguration();
        }
        try (InputStream in = Files.newInputStream(file)) {
            return new FileConfiguration(new Yaml().load(in));
        }
    }

    private Object get(String path) {
        Object node = root;
        for (String key : path.split("\\.")) {
            if (!(node instanceof Map<?, ?> map)) {
                return null;
            }
            node = map.get(key);
        }
        return node;
    }

    public long getLong(String path, long def) {
        return get(path) instanceof Number n ? n.longValue() : def;
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number n ? n.intValue() : def;
    }

    public double getDouble(String path, double def) {
        return get(path) instanceof Number n ? n.doubleValue() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean b ? b : def;
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value == null || value instanceof Map ? def : value.toString();
    }
}
