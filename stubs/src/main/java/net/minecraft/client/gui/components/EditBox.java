// Stand-in for Minecraft's EditBox: a text field that tells its responder of each change.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private String value = "";
    private int maxLength = 32;
    private Component hint;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public void setMaxLength(int maxLength) { this.maxLength = maxLength; }
    public void setHint(Component hint) { this.hint = hint; }
    public Component getHint() { return hint; }
    public void setResponder(Consumer<String> responder) { this.responder = responder; }
    public String getValue() { return value; }

    /** Sets the text, cut to the maximum length, and tells the responder. */
    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        if (responder != null) responder.accept(value);
    }
}
