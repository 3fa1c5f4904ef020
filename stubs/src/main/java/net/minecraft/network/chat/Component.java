// Stand-in for Minecraft's Component: literal or translated chat text.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;

public class Component {
    private final String key;
    private final String literal;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();

    private Component(String key, String literal, Object[] args) {
        this.key = key;
        this.literal = literal;
        this.args = args;
    }

    public static Component literal(String text) { return new Component(null, text, new Object[0]); }
    public static Component empty() { return literal(""); }
    public static Component translatable(String key, Object... args) { return new Component(key, null, args); }

    public Component append(String text) { return append(literal(text)); }

    public Component append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    /** The text as shown, translated through the loaded language, with its arguments filled in. */
    public String getString() {
        StringBuilder text = new StringBuilder();
        if (literal != null) text.append(literal);
        else {
            Object[] shown = new Object[args.length];
            for (int i = 0; i < args.length; i++) shown[i] = args[i] instanceof Component c ? c.getString() : args[i];
            // String.format accepts any Java format specifier, whereas the game's translatable
            // text substitutes only %s and %n$s (and %%) and rejects other specifiers.
            text.append(String.format(Language.get(key), shown));
        }
        for (Component sibling : siblings) text.append(sibling.getString());
        return text.toString();
    }

    @Override public String toString() { return getString(); }
}
