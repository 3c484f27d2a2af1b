/*
 * Builds the app's Android views in code from one shared palette. applyTheme reads the stored
 * theme, copies a six-colour palette into the public static colour fields and paints the window
 * background. The factory methods then read those fields when they create boxes, texts, buttons,
 * inputs, cards and headers. Colours are copied into each view as it is built, so views made
 * before a theme change keep their old colours. dp turns every size and margin here from
 * density-independent units into pixels. Under GLOW, brandHeader also runs a border animation that
 * lasts only while the header is attached to a window.
 */
package com.zaltarix.jurnal;

import android.animation.ArgbEvaluator;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Static helpers every screen builds its views with. applyTheme must run first: it fills the
 * colour fields below from the stored theme, which only changes the look of the screens.
 */
public final class Ui {
    /**
     * Plain static ints, 0 until the first applyTheme call; reassigning them later does not
     * recolour views already built.
     */
    public static int BG, GREEN, CYAN, PURPLE, MUTED, WHITE;

    /** Each palette is {BG, GREEN, CYAN, PURPLE, MUTED, WHITE}. */
    private static final int[] DEFAULT = {0xFF0B1016, 0xFF2EE59D, 0xFF22D3EE, 0xFFA78BFA, 0xFF94A3B8, 0xFFF5F7FA};
    private static final int[] BLACK_WHITE = {0xFF000000, 0xFFFFFFFF, 0xFFD6D6D6, 0xFFB0B0B0, 0xFF8C8C8C, 0xFFFFFFFF};
    /**
     * Parallel to GLOW_PALETTES: the model at index i selects the palette at index i, so both
     * arrays must keep the same order and length.
     */
    private static final String[] GLOW_MODELS = {SettingsActivity.GLOW_DARK_NEON, SettingsActivity.GLOW_CYBER,
            SettingsActivity.GLOW_AURORA, SettingsActivity.GLOW_FIRE_GOLD, SettingsActivity.GLOW_RAINBOW,
            SettingsActivity.GLOW_OCEAN, SettingsActivity.GLOW_MATRIX};
    private static final int[][] GLOW_PALETTES = {
            {0xFF05060A, 0xFF39FF14, 0xFF00F0FF, 0xFFBF00FF, 0xFF8A93A6, 0xFFFFFFFF},
            {0xFF0A0420, 0xFF00FF9C, 0xFF00E5FF, 0xFFFF00E6, 0xFF9A8FC0, 0xFFFFFFFF},
            {0xFF070B1E, 0xFF6BFFB8, 0xFF7DF9FF, 0xFFC77DFF, 0xFF9FA8DA, 0xFFF3F0FF},
            {0xFF120800, 0xFFFFD700, 0xFFFF8C00, 0xFFFF3D00, 0xFFC9A66B, 0xFFFFF8E1},
            {0xFF0A0A0A, 0xFF00FF66, 0xFF00BFFF, 0xFFFF00FF, 0xFFA0A0A0, 0xFFFFFF66},
            {0xFF001320, 0xFF00FFD0, 0xFF00A8FF, 0xFF5B8CFF, 0xFF7FA7C0, 0xFFE6F7FF},
            {0xFF000A00, 0xFF00FF41, 0xFF7CFF9B, 0xFF00C853, 0xFF5E9E6E, 0xFFD0FFD8}};

    /** Full colour cycle of the header glow in ms; 0 when the theme is not GLOW. */
    private static int glowCycleMs;

    private Ui() {}

    /**
     * The stored theme picks the palette: THEME_BW gives BLACK_WHITE, THEME_GLOW gives a palette
     * by model, and any other string, unknown ones included, gives DEFAULT.
     */
    public static void applyTheme(Activity a) {
        SharedPreferences p = a.getSharedPreferences(SettingsActivity.PREFS, Context.MODE_PRIVATE);
        String theme = p.getString(SettingsActivity.KEY_THEME, SettingsActivity.THEME_DEFAULT);
        int[] c = DEFAULT;
        // Reset on every call, so after leaving GLOW the headers built afterwards no longer
        // animate.
        glowCycleMs = 0;
        if (SettingsActivity.THEME_BW.equals(theme)) c = BLACK_WHITE;
        else if (SettingsActivity.THEME_GLOW.equals(theme)) {
            String model = p.getString(SettingsActivity.KEY_GLOW_MODEL, SettingsActivity.GLOW_DARK_NEON);
            // Fallback when the stored model matches none of GLOW_MODELS.
            c = GLOW_PALETTES[0];
            for (int i = 0; i < GLOW_MODELS.length; i++) if (GLOW_MODELS[i].equals(model)) c = GLOW_PALETTES[i];
            String speed = p.getString(SettingsActivity.KEY_GLOW_SPEED, SettingsActivity.GLOW_SPEED_SLOW);
            // Fast gives 1200 ms, medium 2400 ms, and anything else, slow or an unknown value,
            // 4800 ms.
            glowCycleMs = SettingsActivity.GLOW_SPEED_FAST.equals(speed) ? 1200 : SettingsActivity.GLOW_SPEED_MEDIUM.equals(speed) ? 2400 : 4800;
        }
        BG = c[0]; GREEN = c[1]; CYAN = c[2]; PURPLE = c[3]; MUTED = c[4]; WHITE = c[5];
        // Uses the new BG so window areas that no view covers match the theme.
        a.getWindow().setBackgroundDrawable(new ColorDrawable(BG));
    }

    /**
     * Rounds to the nearest pixel; at density 2.75, 12 gives 33 and 2 gives 5.5, which rounds to
     * 6.
     */
    public static int dp(Context c, int v) {
        return Math.round(v * c.getResources().getDisplayMetrics().density);
    }

    /**
     * Returns a new drawable on each call, so brandHeader can change its own stroke without
     * touching any other view's border.
     */
    private static GradientDrawable box(Context c, int fill, int stroke) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(fill);
        d.setCornerRadius(dp(c, 12));
        d.setStroke(dp(c, 2), stroke);
        return d;
    }

    /**
     * The float overload of setTextSize takes scaled pixels, so size follows the user's font
     * scale.
     */
    public static TextView text(Context c, String s, float size, int colour, boolean bold) {
        TextView t = new TextView(c);
        t.setText(s);
        t.setTextSize(size);
        t.setTextColor(colour);
        t.setGravity(Gravity.CENTER_VERTICAL);
        if (bold) t.setTypeface(Typeface.DEFAULT_BOLD);
        return t;
    }

    /** A filled button (a screen's main action) shows BG-coloured text on the colour. */
    public static Button button(Context c, String label, int colour, boolean filled) {
        Button b = new Button(c);
        b.setText(label);
        b.setAllCaps(false);
        b.setTypeface(Typeface.DEFAULT_BOLD);
        b.setTextColor(filled ? BG : colour);
        b.setBackground(box(c, filled ? colour : BG, colour));
        // Clears both the TextView and the View minimum height so the button can be as short as
        // its layout params ask.
        b.setMinHeight(0);
        b.setMinimumHeight(0);
        b.setPadding(dp(c, 6), 0, dp(c, 6), 0);
        return b;
    }

    /**
     * The hint may be null, as numberInput passes; the text is WHITE and the hint MUTED whatever
     * border colour is given.
     */
    public static EditText textInput(Context c, String value, String hint, int colour) {
        EditText e = new EditText(c);
        e.setText(value);
        e.setHint(hint);
        e.setSingleLine(true);
        e.setTextColor(WHITE);
        e.setHintTextColor(MUTED);
        e.setBackground(box(c, BG, colour));
        e.setPadding(dp(c, 12), 0, dp(c, 12), 0);
        return e;
    }

    public static EditText numberInput(Context c, String value, int colour) {
        EditText e = textInput(c, value, null, colour);
        // The plain number class, without the signed or decimal flags, so the keyboard offers no
        // minus sign or decimal point.
        e.setInputType(InputType.TYPE_CLASS_NUMBER);
        return e;
    }

    /**
     * Sets its own LinearLayout params, full width and the given height, so it can be added to a
     * LinearLayout without params.
     */
    public static View spacer(Context c, int dpHeight) {
        View v = new View(c);
        v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(c, dpHeight)));
        return v;
    }

    public static LinearLayout cardCompact(Context c, int colour, int paddingDp) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.VERTICAL);
        l.setBackground(box(c, BG, colour));
        int p = dp(c, paddingDp);
        l.setPadding(p, p, p, p);
        return l;
    }

    /**
     * Logo and title in a bordered bar. Under GLOW the border colour cycles through the accents
     * while the header is on screen, one full cycle per glowCycleMs.
     */
    public static View brandHeader(Context c, String title, int colour) {
        LinearLayout h = new LinearLayout(c);
        h.setOrientation(LinearLayout.HORIZONTAL);
        h.setGravity(Gravity.CENTER_VERTICAL);
        h.setPadding(dp(c, 10), dp(c, 4), dp(c, 10), dp(c, 4));
        GradientDrawable bg = box(c, BG, colour);
        h.setBackground(bg);
        ImageView logo = new ImageView(c);
        logo.setImageResource(R.drawable.logo_srhj_rgb);
        logo.setAdjustViewBounds(true);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(c, 44), LinearLayout.LayoutParams.MATCH_PARENT);
        lp.setMargins(0, 0, dp(c, 10), 0);
        h.addView(logo, lp);
        h.addView(text(c, title, 17, colour, true), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        if (glowCycleMs > 0) {
            // A 40 ms frame gives about 25 border updates per second.
            int width = dp(c, 2), frameMs = 40, cycle = glowCycleMs;
            // The accents are read once here, so the ring keeps the palette that was current when
            // the header was built.
            int[] ring = {GREEN, CYAN, PURPLE};
            ArgbEvaluator mix = new ArgbEvaluator();
            Runnable glow = new Runnable() {
                // Set on the first frame; it is never reset, so after detach and reattach the
                // phase continues from the total time elapsed.
                long start = -1;
                @Override public void run() {
                    long now = SystemClock.uptimeMillis();
                    if (start < 0) start = now;
                    // f lies in [0, 3): its integer part picks the colour pair and its fraction
                    // the blend. With a 4800 ms cycle and 5600 ms elapsed, 800 * 3 / 4800 = 0.5,
                    // halfway from GREEN to CYAN; at 4000 ms f is 2.5, halfway from PURPLE back to
                    // GREEN.
                    float f = ((now - start) % cycle) * 3f / cycle;
                    int i = (int) f;
                    bg.setStroke(width, (Integer) mix.evaluate(f - i, ring[i], ring[(i + 1) % 3]));
                    // Reschedules itself; the loop ends only when the detach listener removes the
                    // callback.
                    h.postDelayed(this, frameMs);
                }
            };
            // Starts the loop on attach and stops it on detach, so a header that is off screen
            // stops posting frames.
            h.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override public void onViewAttachedToWindow(View v) { h.post(glow); }
                @Override public void onViewDetachedFromWindow(View v) { h.removeCallbacks(glow); }
            });
        }
        return h;
    }

    /**
     * A square of size dp on each side, with a content description from a string resource for
     * accessibility services.
     */
    public static ImageView crateIcon(Context c, int size) {
        ImageView i = new ImageView(c);
        i.setImageResource(R.drawable.icon_peti_rgb);
        i.setContentDescription(c.getString(R.string.crate_icon_description));
        i.setScaleType(ImageView.ScaleType.FIT_CENTER);
        i.setLayoutParams(new LinearLayout.LayoutParams(dp(c, size), dp(c, size)));
        return i;
    }

    /** Adds the system bar insets to the view's own padding whenever insets are dispatched. */
    @SuppressWarnings("deprecation")
    public static void installInsets(View v) {
        // The view's own padding is captured once, so each insets pass adds to it instead of
        // stacking on insets added earlier: with an 8 dp top padding, every dispatch sets 8 dp
        // plus the current top inset.
        int l = v.getPaddingLeft(), t = v.getPaddingTop(), r = v.getPaddingRight(), b = v.getPaddingBottom();
        v.setOnApplyWindowInsetsListener((view, in) -> {
            view.setPadding(l + in.getSystemWindowInsetLeft(), t + in.getSystemWindowInsetTop(),
                    r + in.getSystemWindowInsetRight(), b + in.getSystemWindowInsetBottom());
            // The insets are returned unconsumed, so child views still receive them.
            return in;
        });
        // Asks for a fresh dispatch so the listener runs even when insets were already applied
        // before it was installed.
        v.requestApplyInsets();
    }
}
