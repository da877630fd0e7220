// Stand-in for the mod loader's ForgeConfigSpec (the loader can't be had here): a TOML config's
// boolean entries with their defaults and comments, read from its file with night-config.
package net.minecraftforge.common;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.toml.TomlFormat;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public final class ForgeConfigSpec {

    private final List<BooleanValue> values;

    private ForgeConfigSpec(List<BooleanValue> values) {
        this.values = List.copyOf(values);
    }

    /**
     * host: loads the entries from the file; an entry that is missing or not a boolean is written
     * with its default and comment, so a missing file is written whole.
     */
    public void load(Path file) throws IOException {
        Files.createDirectories(file.getParent());
        try (CommentedFileConfig config = CommentedFileConfig.builder(file, TomlFormat.instance()).sync().build()) {
            config.load();
            boolean corrected = false;
            for (BooleanValue value : values) {
                if (!(config.get(value.path) instanceof Boolean)) {
                    config.set(value.path, value.defaultValue);
                    config.setComment(value.path, value.comment);
                    corrected = true;
                }
                value.loaded = config.get(value.path);
            }
            if (corrected) {
                config.save();
            }
        }
    }

    public static final class Builder {

        private final List<String> section = new ArrayList<>();
        private final List<BooleanValue> values = new ArrayList<>();
        private String comment;

        public Builder push(String name) {
            section.add(name);
            return this;
        }

        public Builder pop() {
            section.remove(section.size() - 1);
            return this;
        }

        public Builder comment(String... lines) {
            comment = " " + String.join("\n ", lines);
            return this;
        }

        public BooleanValue define(String name, boolean defaultValue) {
            List<String> path = new ArrayList<>(section);
            path.add(name);
            BooleanValue value = new BooleanValue(path, defaultValue, comment);
            comment = null;
            values.add(value);
            return value;
        }

        public ForgeConfigSpec build() {
            return new ForgeConfigSpec(values);
        }
    }

    public static final class BooleanValue {

        private final List<String> path;
        private final boolean defaultValue;
        private final String comment;
        private Boolean loaded;

        private BooleanValue(List<String> path, boolean defaultValue, String comment) {
            this.path = List.copyOf(path);
            this.defaultValue = defaultValue;
            this.comment = comment;
        }

        /** The loaded value; throws IllegalStateException until the spec is loaded. */
        public boolean get() {
            if (loaded == null) {
                throw new IllegalStateException("Cannot get config value before config is loaded");
            }
            return loaded;
        }
    }
}
