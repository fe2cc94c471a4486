/*
 * Types a seed into the create-world screen and checks that, once computed, the last two rendered
 * lines are the mod's name and that seed's difficulty phrase, and that emptying the box shows the
 * prompt.
 */
package selneza.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import selneza.TestGame;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class CreateWorldPreviewTest {
    @Test
    void seedBoxShowsThePhraseAndClearingItShowsThePrompt() throws Exception {
        Minecraft minecraft = TestGame.boot();
        minecraft.gui.setScreen(new CreateWorldScreen());
        try {
            minecraft.type("20260504");
            List<String> shown = TestGame.frame(0, 0);
            // The phrase appears only after a background evaluation, so frames are polled every 25
            // ms, at most 400 times, until a line starting with "Could be" shows up.
            for (int frame = 0; frame < 400 && !shown.get(shown.size() - 1).startsWith("Could be"); frame++) {
                Thread.sleep(25);
                shown = TestGame.frame(0, 0);
            }
            assertEquals(List.of("YellowBedSticks", DifficultyV5Engine.phrase(20260504L)), shown.subList(shown.size() - 2, shown.size()));

            // One Backspace per typed digit empties the box.
            for (int i = 0; i < "20260504".length(); i++) minecraft.pressKey(GLFW.GLFW_KEY_BACKSPACE);
            List<String> cleared = TestGame.frame(0, 0);
            assertEquals("Enter a seed to analyze.", cleared.get(cleared.size() - 1));
        } finally {
            // Closing the screen in finally keeps it from leaking into later tests.
            minecraft.gui.setScreen(null);
        }
    }
}
