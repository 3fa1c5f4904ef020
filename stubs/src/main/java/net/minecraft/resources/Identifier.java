// Stand-in for Minecraft's Identifier: a namespaced id such as minecraft:stone.
package net.minecraft.resources;

public record Identifier(String namespace, String path) {
    public static Identifier parse(String id) {
        Identifier parsed = tryParse(id);
        if (parsed == null) throw new IllegalArgumentException("Invalid identifier: " + id);
        return parsed;
    }

    /** Null when the text is no valid id: lower-case letters, digits and _ - . (and / in the path). */
    public static Identifier tryParse(String id) {
        int colon = id.indexOf(':');
        String namespace = colon < 0 ? "minecraft" : id.substring(0, colon);
        String path = colon < 0 ? id : id.substring(colon + 1);
        if (namespace.isEmpty() || path.isEmpty() || !namespace.matches("[a-z0-9_.-]+") || !path.matches("[a-z0-9_./-]+"))
            return null;
        return new Identifier(namespace, path);
    }

    public String getNamespace() { return namespace; }
    public String getPath() { return path; }

    @Override public String toString() { return namespace + ":" + path; }
}
