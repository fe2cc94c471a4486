/*
 * Events carry only the screen and, for Render, the graphics; NeoForge's Render events also give
 * the mouse position and partial tick.
 */
package net.neoforged.neoforge.client.event;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.bus.api.Event;

/** Stand-in for NeoForge's ScreenEvent (NeoForge cannot be fetched here). */
public abstract class ScreenEvent extends Event {
    private final Screen screen;

    protected ScreenEvent(Screen screen) { this.screen = screen; }

    public Screen getScreen() { return screen; }

    public abstract static class Init extends ScreenEvent {
        protected Init(Screen screen) { super(screen); }

        public static final class Post extends Init {
            public Post(Screen screen) { super(screen); }
        }
    }

    public abstract static class Render extends ScreenEvent {
        private final GuiGraphicsExtractor graphics;

        protected Render(Screen screen, GuiGraphicsExtractor graphics) {
            super(screen);
            this.graphics = graphics;
        }

        public GuiGraphicsExtractor getGuiGraphics() { return graphics; }

        public static final class Post extends Render {
            public Post(Screen screen, GuiGraphicsExtractor graphics) { super(screen, graphics); }
        }
    }

    public static final class Closing extends ScreenEvent {
        public Closing(Screen screen) { super(screen); }
    }
}
