// Stand-in for Minecraft's HolderSet: here only the named form, a bound tag.
package net.minecraft.core;

import java.util.List;
import java.util.stream.Stream;

import net.minecraft.tags.TagKey;

public interface HolderSet<T> {
    Stream<T> values();

    record Named<T>(TagKey<T> key, List<T> contents) implements HolderSet<T> {
        @Override public Stream<T> values() { return contents.stream(); }
    }
}
