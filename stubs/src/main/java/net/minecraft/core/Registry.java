// Stand-in for Minecraft's registry: ids to values, and tags bound to lists of values.
package net.minecraft.core;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;

public class Registry<T> {
    private final Map<Identifier, T> byId = new LinkedHashMap<>();
    private final Map<T, Identifier> byValue = new LinkedHashMap<>();
    private final Map<TagKey<T>, List<T>> tags = new LinkedHashMap<>();

    public <V extends T> V register(Identifier id, V value) {
        byId.put(id, value);
        byValue.put(value, id);
        return value;
    }

    public Set<Identifier> keySet() { return Collections.unmodifiableSet(byId.keySet()); }
    public boolean containsKey(Identifier id) { return byId.containsKey(id); }
    public T getValue(Identifier id) { return byId.get(id); }
    public Identifier getKey(T value) { return byValue.get(value); }
    public Stream<T> stream() { return byId.values().stream(); }

    /** Tags exist only once bound, as after the game's tag loading. */
    public Stream<HolderSet.Named<T>> getTags() {
        return tags.entrySet().stream().map(e -> new HolderSet.Named<>(e.getKey(), e.getValue()));
    }

    /** Replaces every bound tag, as a tag reload does. */
    public void bindTags(Map<TagKey<T>, List<T>> bound) {
        tags.clear();
        tags.putAll(bound);
    }

    public boolean isIn(TagKey<T> tag, T value) {
        List<T> values = tags.get(tag);
        return values != null && values.contains(value);
    }
}
