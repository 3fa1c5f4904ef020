// Stand-in for Minecraft's AbstractSliderButton: a slider holding a value in 0..1.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public abstract class AbstractSliderButton extends AbstractWidget {
    protected double value;

    protected AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.value = value;
    }

    /** Moves the slider, clamped to 0..1; a change applies the value and updates the label. */
    public void setValue(double value) {
        double old = this.value;
        this.value = Math.clamp(value, 0.0, 1.0);
        if (old != this.value) applyValue();
        updateMessage();
    }

    public double getValue() { return value; }

    protected abstract void updateMessage();
    protected abstract void applyValue();
}
