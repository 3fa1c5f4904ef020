/*
 * Edits local copies of the settings: the slider writes draft, the movement button flips stable,
 * and this class passes choices and all through unchanged. Apply hands all four to
 * TerrainConfig.saveSettings. On success it notifies the level extractor when a level is loaded
 * and returns to the parent, while Cancel or closing returns without saving. saveFailed shows an
 * error line until the next edit.
 */
package de.zalnerex.smoothterrain;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Settings screen for the rounding amount and movement mode, with links to
 * the blacklist and appearance screens. Changes are saved on apply.
 */
public final class RoundingScreen extends Screen {
    private final Screen parent;
    /**
     * Seeded from the current config when the screen is built; the slider starts from it.
     */
    private double draft = TerrainConfig.rounding;
    private boolean stable = TerrainConfig.safeMovement;
    TerrainConfig.Appearance choices = TerrainConfig.appearance();
    boolean all = TerrainConfig.allBlocks();
    private boolean saveFailed;

    public RoundingScreen(Screen parent) {
        super(Component.translatable("smoothterrain.settings.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // Widgets form one column at most 300 wide with 16 px side margins, its top near the
        // vertical centre but never above 48. Example: a 400 by 240 screen gives w 300, left 50
        // and y 64.
        int w = Math.min(300, width - 32);
        int left = (width - w) / 2;
        int y = Math.max(48, height / 2 - 56);

        RoundingSlider slider = addRenderableWidget(new RoundingSlider(left, y, w));
        // Default sets the slider to 0.25, shown as 25, and clears the error.
        addRenderableWidget(Button.builder(Component.translatable("smoothterrain.settings.default"),
                b -> { slider.reset(); saveFailed = false; }).bounds(left, y + 30, w, 20).build());
        int buttonY = y + 54;
        int gap = 8;
        int half = (w - gap) / 2;
        addRenderableWidget(Button.builder(Component.translatable("smoothterrain.blacklist.title"),
                b -> minecraft.gui.setScreen(new BlacklistScreen(this)))
                .bounds(left, buttonY, half, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("smoothterrain.appearance.title"),
                b -> minecraft.gui.setScreen(new AppearanceScreen(this)))
                .bounds(left + (w + gap) / 2, buttonY, half, 20).build());
        // The button's label and tooltip are rebuilt after each toggle because they were fixed
        // when it was built.
        addRenderableWidget(Button.builder(movementLabel(), b -> {
            stable = !stable;
            b.setMessage(movementLabel());
            b.setTooltip(movementTooltip());
            saveFailed = false;
        }).tooltip(movementTooltip()).bounds(left, y + 78, w, 20).build());
        // Apply and Cancel share one row split by an 8 px gap. Cancel takes w - half - gap so odd
        // widths still fill the row; for example, w 301 gives 146 and 147.
        addRenderableWidget(Button.builder(Component.translatable("smoothterrain.settings.apply"),
                b -> apply()).bounds(left, y + 104, half, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.cancel"),
                b -> onClose()).bounds(left + half + gap, y + 104, w - half - gap, 20).build());
    }

    private void apply() {
        // A failed save keeps the editor open and shows an error.
        if (!TerrainConfig.saveSettings(draft, stable, choices, all)) {
            saveFailed = true;
            return;
        }
        // Skipped when no level is loaded.
        if (minecraft.level != null) minecraft.levelExtractor.allChanged();
        minecraft.gui.setScreen(parent);
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(parent);
    }

    private Component movementLabel() {
        return Component.translatable(stable ? "smoothterrain.settings.movement_stable"
                : "smoothterrain.settings.movement_experimental");
    }

    private Tooltip movementTooltip() {
        return Tooltip.create(Component.translatable(stable
                ? "smoothterrain.settings.movement_stable_hint"
                : "smoothterrain.settings.movement_experimental_hint"));
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        int y = Math.max(48, height / 2 - 56);
        graphics.centeredText(font, title, width / 2, y - 28, -1);
        graphics.centeredText(font, Component.translatable("smoothterrain.settings.hint"),
                width / 2, y + 129, 0xFFC0C0C0);
        if (saveFailed) {
            graphics.centeredText(font, Component.translatable("smoothterrain.settings.save_failed"),
                    width / 2, y + 143, 0xFFFF7777);
        }
    }

    private final class RoundingSlider extends AbstractSliderButton {
        RoundingSlider(int x, int y, int width) {
            super(x, y, width, 20, Component.empty(), draft);
            updateMessage();
        }

        void reset() { setValue(0.25); }

        @Override
        protected void updateMessage() {
            setMessage(Component.translatable("smoothterrain.settings.rounding",
                    Math.round(value * 100)));
        }

        @Override
        protected void applyValue() {
            // Rounds to a whole percent, matching the label: a slider value of 0.347 stores 0.35.
            draft = Math.round(value * 100) / 100.0;
            saveFailed = false;
        }
    }
}
