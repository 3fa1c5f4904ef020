/*
 * Runs a sub-screen of six toggle buttons that edit the parent RoundingScreen's appearance choices
 * and its all flag, then returns to that parent. Each click rebuilds the immutable Appearance
 * record with at most one field inverted, writes it back to parent.choices, and relabels the
 * clicked button from the new value through label. The screen keeps no state of its own, and
 * nothing here saves to disk.
 */
package de.zalnerex.smoothterrain;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Visual toggle screen for leaves, logs, snow, shores and grass. */
final class AppearanceScreen extends Screen {
    private final RoundingScreen parent;

    AppearanceScreen(RoundingScreen parent) {
        super(Component.translatable("smoothterrain.appearance.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // The panel width is capped at 340 and keeps a 12-pixel margin per side on narrow windows.
        // The top centres a 198-pixel block but never goes above 28, which leaves room for the
        // title drawn 20 pixels higher.
        int width = Math.min(340, this.width - 24);
        int left = (this.width - width) / 2;
        int top = Math.max(28, (this.height - 198) / 2);
        // The order here is shared with label: indices 0 to 4 map to the record fields, and index
        // 5 is the parent's all flag.
        String[] rows = {"leaves", "logs", "snow", "shores", "grass", "all"};
        for (int index = 0; index < rows.length; index++) {
            // The index is copied into an effectively final local so that each lambda captures its
            // own row.
            int toggle = index;
            String row = rows[index];
            addRenderableWidget(Button.builder(label(index, row), button -> {
                TerrainConfig.Appearance item = parent.choices;
                // For toggle 5, every field is copied unchanged, so only parent.all flips on the
                // next line.
                parent.choices = new TerrainConfig.Appearance(toggle == 0 ? !item.leaves() : item.leaves(),
                        toggle == 1 ? !item.logs() : item.logs(), toggle == 2 ? !item.snow() : item.snow(),
                        toggle == 3 ? !item.shores() : item.shores(), toggle == 4 ? !item.grass() : item.grass());
                if (toggle == 5) parent.all = !parent.all;
                button.setMessage(label(toggle, row));
            }).tooltip(Tooltip.create(Component.translatable("smoothterrain.appearance." + row + "_hint")))
                    .bounds(left, top + index * 24, width, 20).build());
        }
        // Back sits at top + 150, one gap below the sixth row, which spans top + 120 to top + 140.
        addRenderableWidget(Button.builder(Component.translatable("gui.back"), button -> onClose())
                .bounds(left, top + 150, width, 20).build());
    }

    private Component label(int index, String row) {
        TerrainConfig.Appearance item = parent.choices;
        boolean value = switch (index) {
            case 0 -> item.leaves();
            case 1 -> item.logs();
            case 2 -> item.snow();
            case 3 -> item.shores();
            case 4 -> item.grass();
            default -> parent.all;
        };
        return Component.translatable("smoothterrain.appearance." + row).append(": ")
                .append(Component.translatable(value ? "options.on" : "options.off"));
    }

    @Override public void onClose() {
        minecraft.gui.setScreen(parent);
    }

    @Override public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        // This must match the top formula in init so that the title stays 20 pixels above the
        // first row.
        int top = Math.max(28, (height - 198) / 2);
        graphics.centeredText(font, title, width / 2, top - 20, 0xFFFFFFFF);
    }
}
