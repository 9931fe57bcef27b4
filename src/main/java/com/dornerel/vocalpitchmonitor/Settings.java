/*
 * Keeps each setting under a fixed string key in the default shared preferences, together with its
 * range and default. A screen reads current values through the getters and stages edits through
 * the setters on one editor that lives as long as the object. Getters read only what has been
 * committed, so a value that has been set but not committed stays invisible to them, even through
 * the same object. Separate Settings objects read the same stored values, which is how the tests
 * seed settings before a screen opens and read them back after it closes.
 */
package com.dornerel.vocalpitchmonitor;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The persistent settings, kept in the app's default shared preferences. A getter returns the
 * stored value, else its default. A setter only stages its value; commit writes all staged
 * values at once.
 */
public class Settings {
    /**
     * The MIN and MAX constants give the ranges the controls offer. No setter checks them, so any
     * value passed in is stored as given.
     */
    public static final float THRESHOLD_MIN = 0.0f;
    public static final float THRESHOLD_MAX = 1.0f;
    public static final float THRESHOLD_DEFAULT = 0.25f;
    /**
     * Zoom factors: 1.0 is the default in both directions, but horizontal goes up to 4.5 while
     * vertical stops at 2.5.
     */
    public static final float HORIZONTAL_ZOOMING_MIN = 0.5f;
    public static final float HORIZONTAL_ZOOMING_MAX = 4.5f;
    public static final float HORIZONTAL_ZOOMING_DEFAULT = 1.0f;
    public static final float VERTICAL_ZOOMING_MIN = 0.5f;
    public static final float VERTICAL_ZOOMING_MAX = 2.5f;
    public static final float VERTICAL_ZOOMING_DEFAULT = 1.0f;
    /** The frequency of A in Hz. */
    public static final int CALIBRATION_MIN = 430;
    /**
     * Inclusive: 21 whole-hertz values from 430 to 450.
     */
    public static final int CALIBRATION_MAX = 450;
    public static final int CALIBRATION_DEFAULT = 440;
    /** In semitones. */
    public static final int TRANSPOSE_MIN = -12;
    /**
     * Inclusive: 25 steps, one octave either way of no transposition.
     */
    public static final int TRANSPOSE_MAX = 12;
    public static final int TRANSPOSE_DEFAULT = 0;
    public static final int SCROLL_SPEED_MIN = 1;
    public static final int SCROLL_SPEED_MAX = 10;
    public static final int SCROLL_SPEED_DEFAULT = 5;
    /**
     * Inclusive; the tests expect bar progress p to mean 1 + p, so progress 0 shows 1.
     */
    public static final int TUNER_SMOOTH_MIN = 1;
    public static final int TUNER_SMOOTH_MAX = 20;
    public static final int TUNER_SMOOTH_DEFAULT = 5;
    /**
     * Inclusive; the tests expect a bar of BPM_MAX - BPM_MIN = 210 steps, where progress p means
     * 30 + p.
     */
    public static final int BPM_MIN = 30;
    public static final int BPM_MAX = 240;
    public static final int BPM_DEFAULT = 120;

    /**
     * Defaults of the check-box settings; the tests expect a fresh screen to tick its boxes
     * exactly as these say.
     */
    public static final boolean INDICATE_SEMITONE_DEFAULT = true;
    public static final boolean DISPLAY_SEMITONE_DEFAULT = false;
    public static final boolean AUTO_SCROLL_DEFAULT = true;
    public static final boolean DISPLAY_HZ_DEFAULT = false;
    public static final boolean DISPLAY_TUNER_DEFAULT = true;
    public static final boolean DISPLAY_BPM_DEFAULT = false;
    public static final boolean DISPLAY_METRONOME_DEFAULT = false;
    public static final boolean DISPLAY_BUTTON_HOLD_DEFAULT = true;
    public static final boolean DISPLAY_BUTTON_SCALE_DEFAULT = true;
    public static final boolean DISPLAY_BUTTON_TEMPO_DEFAULT = false;

    /** One of the entries of the scale spinner (R.array.scales). */
    public static final String SCALE_DEFAULT = "Major";

    /**
     * Colours are packed ARGB ints as android.graphics.Color reads them, and they are stored with
     * putInt like any other int.
     */
    public static final int COLOR_PITCH_DEFAULT = 0xFF2196F3;
    public static final int COLOR_TEMPO_DEFAULT = 0xFF4CAF50;
    public static final int COLOR_METRONOME_DEFAULT = 0xFFFF9800;
    public static final int COLOR_1_DEFAULT = 0xFFE53935;
    public static final int COLOR_2_DEFAULT = 0xFFFB8C00;
    public static final int COLOR_3_DEFAULT = 0xFFFDD835;
    public static final int COLOR_4_DEFAULT = 0xFF43A047;
    public static final int COLOR_5_DEFAULT = 0xFF00ACC1;
    public static final int COLOR_6_DEFAULT = 0xFF1E88E5;
    public static final int COLOR_7_DEFAULT = 0xFF8E24AA;
    public static final int COLOR_SEMITONE_DEFAULT = 0xFF9E9E9E;
    public static final int COLOR_CHROMATIC_DEFAULT = 0xFF607D8B;

    /**
     * Every getter reads from here, so getters see committed values only.
     */
    private final SharedPreferences preferences;
    /**
     * Created once, so every setter call adds to the same batch of staged values until commit.
     * After a commit, the same editor takes the next batch.
     */
    private final SharedPreferences.Editor editor;

    /**
     * Any Context of the app will do, because the default preferences belong to the package; an
     * activity and the application context see the same values.
     */
    public Settings(Context context) {
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
        this.editor = this.preferences.edit();
    }

    /**
     * Editor.commit writes to storage before returning, on the calling thread.
     */
    public void commit() {
        this.editor.commit();
    }

    /**
     * If the key holds a value of another type, getFloat throws ClassCastException, so each key
     * must keep one type across its getter and setter.
     */
    public float getThreshold() {
        return this.preferences.getFloat("threshold", THRESHOLD_DEFAULT);
    }

    /**
     * Staged only: getThreshold keeps returning the old value until commit.
     */
    public void setThreshold(float value) {
        this.editor.putFloat("threshold", value);
    }

    public float getHorizontalZooming() {
        return this.preferences.getFloat("horizontal_zooming", HORIZONTAL_ZOOMING_DEFAULT);
    }

    public void setHorizontalZooming(float value) {
        this.editor.putFloat("horizontal_zooming", value);
    }

    public float getVerticalZooming() {
        return this.preferences.getFloat("vertical_zooming", VERTICAL_ZOOMING_DEFAULT);
    }

    public void setVerticalZooming(float value) {
        this.editor.putFloat("vertical_zooming", value);
    }

    public boolean getIndicateSemitone() {
        return this.preferences.getBoolean("indicate_semitone", INDICATE_SEMITONE_DEFAULT);
    }

    public void setIndicateSemitone(boolean value) {
        this.editor.putBoolean("indicate_semitone", value);
    }

    public boolean getDisplaySemitone() {
        return this.preferences.getBoolean("display_semitone", DISPLAY_SEMITONE_DEFAULT);
    }

    public void setDisplaySemitone(boolean value) {
        this.editor.putBoolean("display_semitone", value);
    }

    /**
     * The fallback is a literal, not a constant. The tests expect the screen to offer A3 and A4
     * and to show any other stored text as A4.
     */
    public String getOctaveNumber() {
        return this.preferences.getString("octave_number", "A4");
    }

    /**
     * Takes any string, including one the screen does not offer, such as A5.
     */
    public void setOctaveNumber(String value) {
        this.editor.putString("octave_number", value);
    }

    public int getCalibration() {
        return this.preferences.getInt("calibration", CALIBRATION_DEFAULT);
    }

    public void setCalibration(int value) {
        this.editor.putInt("calibration", value);
    }

    public int getTranspose() {
        return this.preferences.getInt("transpose", TRANSPOSE_DEFAULT);
    }

    public void setTranspose(int value) {
        this.editor.putInt("transpose", value);
    }

    public boolean getAutoScroll() {
        return this.preferences.getBoolean("auto_scroll", AUTO_SCROLL_DEFAULT);
    }

    public void setAutoScroll(boolean value) {
        this.editor.putBoolean("auto_scroll", value);
    }

    public int getScrollSpeed() {
        return this.preferences.getInt("scroll_speed", SCROLL_SPEED_DEFAULT);
    }

    public void setScrollSpeed(int value) {
        this.editor.putInt("scroll_speed", value);
    }

    public boolean getDisplayHz() {
        return this.preferences.getBoolean("display_hz", DISPLAY_HZ_DEFAULT);
    }

    public void setDisplayHz(boolean value) {
        this.editor.putBoolean("display_hz", value);
    }

    public boolean getDisplayTuner() {
        return this.preferences.getBoolean("display_tuner", DISPLAY_TUNER_DEFAULT);
    }

    public void setDisplayTuner(boolean value) {
        this.editor.putBoolean("display_tuner", value);
    }

    public int getTunerSmooth() {
        return this.preferences.getInt("tuner_smooth", TUNER_SMOOTH_DEFAULT);
    }

    public void setTunerSmooth(int value) {
        this.editor.putInt("tuner_smooth", value);
    }

    /**
     * Default english. The tests show the screen also writes traditional, and it shows an unknown
     * stored name as traditional rather than english.
     */
    public String getNoteName() {
        return this.preferences.getString("note_name", "english");
    }

    public void setNoteName(String value) {
        this.editor.putString("note_name", value);
    }

    public boolean getDisplayBpm() {
        return this.preferences.getBoolean("display_bpm", DISPLAY_BPM_DEFAULT);
    }

    public void setDisplayBpm(boolean value) {
        this.editor.putBoolean("display_bpm", value);
    }

    public boolean getDisplayMetronome() {
        return this.preferences.getBoolean("display_metronome", DISPLAY_METRONOME_DEFAULT);
    }

    public void setDisplayMetronome(boolean value) {
        this.editor.putBoolean("display_metronome", value);
    }

    public int getBpm() {
        return this.preferences.getInt("bpm", BPM_DEFAULT);
    }

    public void setBpm(int value) {
        this.editor.putInt("bpm", value);
    }

    /**
     * Default 4/4. The tests show 3/4 and None as other values, and an unknown meter such as 6/8
     * is shown and saved as None.
     */
    public String getMeter() {
        return this.preferences.getString("meter", "4/4");
    }

    public void setMeter(String value) {
        this.editor.putString("meter", value);
    }

    public boolean getDisplayButtonHold() {
        return this.preferences.getBoolean("display_button_hold", DISPLAY_BUTTON_HOLD_DEFAULT);
    }

    public void setDisplayButtonHold(boolean value) {
        this.editor.putBoolean("display_button_hold", value);
    }

    public boolean getDisplayButtonScale() {
        return this.preferences.getBoolean("display_button_scale", DISPLAY_BUTTON_SCALE_DEFAULT);
    }

    public void setDisplayButtonScale(boolean value) {
        this.editor.putBoolean("display_button_scale", value);
    }

    public boolean getDisplayButtonTempo() {
        return this.preferences.getBoolean("display_button_tempo", DISPLAY_BUTTON_TEMPO_DEFAULT);
    }

    public void setDisplayButtonTempo(boolean value) {
        this.editor.putBoolean("display_button_tempo", value);
    }

    /**
     * The tests store the scale spinner's entry text here, such as Minor or Chromatic.
     */
    public String getScale() {
        return this.preferences.getString("scale", SCALE_DEFAULT);
    }

    public void setScale(String value) {
        this.editor.putString("scale", value);
    }

    public int getColorPitch() {
        return this.preferences.getInt("color_pitch", COLOR_PITCH_DEFAULT);
    }

    public void setColorPitch(int value) {
        this.editor.putInt("color_pitch", value);
    }

    public int getColorTempo() {
        return this.preferences.getInt("color_tempo", COLOR_TEMPO_DEFAULT);
    }

    public void setColorTempo(int value) {
        this.editor.putInt("color_tempo", value);
    }

    public int getColorMetronome() {
        return this.preferences.getInt("color_metronome", COLOR_METRONOME_DEFAULT);
    }

    public void setColorMetronome(int value) {
        this.editor.putInt("color_metronome", value);
    }

    /**
     * Seven colours; the tests pair the tonic button with colour 1 and the dominant button with
     * colour 5's default.
     */
    public int getColor1() {
        return this.preferences.getInt("color_1", COLOR_1_DEFAULT);
    }

    public void setColor1(int value) {
        this.editor.putInt("color_1", value);
    }

    public int getColor2() {
        return this.preferences.getInt("color_2", COLOR_2_DEFAULT);
    }

    public void setColor2(int value) {
        this.editor.putInt("color_2", value);
    }

    public int getColor3() {
        return this.preferences.getInt("color_3", COLOR_3_DEFAULT);
    }

    public void setColor3(int value) {
        this.editor.putInt("color_3", value);
    }

    public int getColor4() {
        return this.preferences.getInt("color_4", COLOR_4_DEFAULT);
    }

    public void setColor4(int value) {
        this.editor.putInt("color_4", value);
    }

    public int getColor5() {
        return this.preferences.getInt("color_5", COLOR_5_DEFAULT);
    }

    public void setColor5(int value) {
        this.editor.putInt("color_5", value);
    }

    public int getColor6() {
        return this.preferences.getInt("color_6", COLOR_6_DEFAULT);
    }

    public void setColor6(int value) {
        this.editor.putInt("color_6", value);
    }

    public int getColor7() {
        return this.preferences.getInt("color_7", COLOR_7_DEFAULT);
    }

    public void setColor7(int value) {
        this.editor.putInt("color_7", value);
    }

    public int getColorSemitone() {
        return this.preferences.getInt("color_semitone", COLOR_SEMITONE_DEFAULT);
    }

    public void setColorSemitone(int value) {
        this.editor.putInt("color_semitone", value);
    }

    /** index is the chromatic colour index, 0 to 11. */
    public int getColorChromatic(int index) {
        // The key is built from the index, so index 3 reads color_chromatic_3. Nothing checks the
        // range, and every index shares one default until it is set.
        return this.preferences.getInt("color_chromatic_" + index, COLOR_CHROMATIC_DEFAULT);
    }

    public void setColorChromatic(int index, int value) {
        // Uses the same key rule as the getter, so both must build the key identically; any int
        // index makes its own key.
        this.editor.putInt("color_chromatic_" + index, value);
    }
}
