/*
 * Checks that the shared colours in Ui follow the theme settings. Each build of the settings
 * screen is expected to reload the palette from the stored theme, glow model and glow speed. The
 * tests therefore write prefs, rebuild the screen, and read Ui's fields or the header drawable.
 * Palettes are lists that compare by content, so they can be gathered in a HashSet.
 */
package com.zaltarix.jurnal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UiThemeTest {
    /**
     * The same preferences file SettingsActivity reads; commit() writes synchronously, so a value
     * is in place before the next build.
     */
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
            .getSharedPreferences(SettingsActivity.PREFS, Context.MODE_PRIVATE);

    private static ViewGroup settingsRoot() {
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Child 0 of this root is the header whose border is checked for glow; child 1 is the row
        // clicked to open the theme chooser.
        return (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static List<Integer> palette() {
        return Arrays.asList(Ui.BG, Ui.GREEN, Ui.CYAN, Ui.PURPLE, Ui.MUTED, Ui.WHITE);
    }

    @Test
    public void screenFollowsThemeChosenInSettings() {
        settingsRoot().getChildAt(1).performClick();
        // Captured before choosing, as the palette of the starting theme.
        List<Integer> normal = palette();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // Hitam Putih
        settingsRoot();
        // In the black-and-white theme every palette colour is grey, with equal red, green and
        // blue.
        for (int c : palette()) {
            assertEquals(Color.red(c), Color.green(c));
            assertEquals(Color.green(c), Color.blue(c));
        }
        // Grey alone could be one shade; background and white must still differ.
        assertNotEquals(Ui.BG, Ui.WHITE);

        Set<List<Integer>> seen = new HashSet<>();
        seen.add(normal);
        String[] models = {SettingsActivity.GLOW_DARK_NEON, SettingsActivity.GLOW_CYBER, SettingsActivity.GLOW_AURORA,
                SettingsActivity.GLOW_FIRE_GOLD, SettingsActivity.GLOW_RAINBOW, SettingsActivity.GLOW_OCEAN,
                SettingsActivity.GLOW_MATRIX};
        for (String m : models) {
            prefs.edit().putString(SettingsActivity.KEY_THEME, SettingsActivity.THEME_GLOW)
                    .putString(SettingsActivity.KEY_GLOW_MODEL, m).commit();
            settingsRoot();
            // Each of the seven models must give a palette unlike the starting one and unlike
            // every earlier model.
            assertFalse(m, seen.contains(palette()));
            seen.add(palette());
        }
    }

    private int headerStrokeAfter500ms(String speed) {
        prefs.edit().putString(SettingsActivity.KEY_THEME, SettingsActivity.THEME_GLOW)
                .putString(SettingsActivity.KEY_GLOW_SPEED, speed).commit();
        GradientDrawable border = (GradientDrawable) settingsRoot().getChildAt(0).getBackground();
        // Advances the main looper clock by 500 ms so the glow runs for the same time at either
        // speed; a different speed must reach a different stroke colour.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return shadowOf(border).getStrokeColor();
    }

    @Test
    public void glowSpeedChangesHowFastHeaderGlowRuns() {
        int slow = headerStrokeAfter500ms(SettingsActivity.GLOW_SPEED_SLOW);
        assertNotEquals(slow, headerStrokeAfter500ms(SettingsActivity.GLOW_SPEED_FAST));
    }
}
