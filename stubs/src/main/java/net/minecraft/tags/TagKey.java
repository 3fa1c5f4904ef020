// Stand-in for Minecraft's TagKey: the name of a tag.
package net.minecraft.tags;

import net.minecraft.resources.Identifier;

public record TagKey<T>(Identifier location) {
    public static <T> TagKey<T> of(String id) { return new TagKey<>(Identifier.parse(id)); }
}
