// Stand-in for Minecraft's KeyMapping: a named key binding that counts presses.
package net.minecraft.client;

import net.minecraft.resources.Identifier;

public class KeyMapping {
    private final String name;
    private final Category category;
    private int key;
    private int clickCount;

    public KeyMapping(String name, int key, Category category) {
        this.name = name;
        this.key = key;
        this.category = category;
    }

    public String getName() { return name; }
    public Category getCategory() { return category; }
    public int getKey() { return key; }
    public void setKey(int key) { this.key = key; }

    /** A press of the bound key, as the keyboard handler reports it. */
    public void click() { clickCount++; }

    /** Takes one queued press. */
    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public record Category(Identifier id) {
        public static Category register(Identifier id) { return new Category(id); }
    }
}
