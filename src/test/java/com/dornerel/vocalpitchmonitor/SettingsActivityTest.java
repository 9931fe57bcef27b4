/*
 * Drives the settings screen under Robolectric through its real views, then checks what it shows
 * and what it commits to the shared preferences. Each test starts from empty preferences and may
 * seed values through Settings and commit before opening the screen. It then acts on the views and
 * reads results through small helpers or a fresh Settings. Seek bar changes and clicks run their
 * listeners at once, but spinner selections need the main looper to idle before the screen reacts.
 * The tests expect values to be stored when the screen is left by finish, Back or the Up arrow,
 * and not when the Default menu is used.
 */
package com.dornerel.vocalpitchmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each job of the settings screen, on the screen started from the manifest as the program starts. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * Each call gives a fresh activity, resumed and visible, that reads whatever was committed
     * beforehand.
     */
    private static Activity open() throws Exception {
        return StartApp.launch().get();
    }

    /**
     * Reads the same default preferences as the screen. Values staged here reach the screen only
     * after commit, so the tests call commit before open.
     */
    private static Settings stored() {
        return new Settings(RuntimeEnvironment.getApplication());
    }

    /**
     * Throws ClassCastException if the id is not a TextView; the other helpers have the same rule
     * for their own view types.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static SeekBar bar(Activity activity, int id) {
        return (SeekBar) activity.findViewById(id);
    }

    private static boolean checked(Activity activity, int id) {
        return ((CheckBox) activity.findViewById(id)).isChecked();
    }

    private static int checkedIn(Activity activity, int groupId) {
        return ((RadioGroup) activity.findViewById(groupId)).getCheckedRadioButtonId();
    }

    /**
     * The button must hold a ColorDrawable, as ColorPopupWindow also requires.
     */
    private static int color(Activity activity, int id) {
        return ((ColorDrawable) ((ImageButton) activity.findViewById(id)).getDrawable()).getColor();
    }

    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Matches entries by String equality, so an unknown name leaves the selection unchanged
     * without failing. The selection callback is posted to the main looper, so idling runs it
     * before the caller asserts.
     */
    private static void selectScale(Activity activity, String scale) {
        Spinner spinner = (Spinner) activity.findViewById(R.id.spinnerScale);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (scale.equals(spinner.getItemAtPosition(i))) {
                spinner.setSelection(i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The click is expected to open the popup. The shadow application returns the most recently
     * shown popup window, or null if none was shown.
     */
    private static PopupWindow tapColor(Activity activity, int id) {
        activity.findViewById(id).performClick();
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /**
     * Both halves are sent because Activity acts on Back when the key comes up, not when it goes
     * down.
     */
    private static void pressBack(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /**
     * Relies on empty preferences. Float values show with two decimals, and for Major the scale
     * colour panel shows while the chromatic panel stays hidden.
     */
    @Test
    public void firstOpenShowsDefaults() throws Exception {
        Activity activity = open();

        assertEquals("0.25", text(activity, R.id.textViewThreshold));
        assertEquals("1.00", text(activity, R.id.textViewHorizontalZooming));
        assertEquals("1.00", text(activity, R.id.textViewVerticalZooming));
        assertEquals("440", text(activity, R.id.textViewCalibration));
        assertEquals("0", text(activity, R.id.textViewTranspose));
        assertEquals("5", text(activity, R.id.textViewScrollSpeedVal));
        assertEquals("5", text(activity, R.id.textViewTunerSmoothVal));
        assertEquals("120", text(activity, R.id.textViewBpmVal));
        assertTrue(checked(activity, R.id.checkBoxSemitone));
        assertFalse(checked(activity, R.id.checkBoxDisplaySemitone));
        assertTrue(checked(activity, R.id.checkBoxDisplayTuner));
        assertFalse(checked(activity, R.id.checkBoxDisplayButtonTempo));
        assertEquals(R.id.radioButtonA4, checkedIn(activity, R.id.radioGroupOctaveNumber));
        assertEquals(R.id.radioButtonCInst, checkedIn(activity, R.id.radioGroupTranspose));
        assertEquals(R.id.radioButtonNoteNameEnglish, checkedIn(activity, R.id.radioGroupNoteName));
        assertEquals(R.id.radioButtonMeter4, checkedIn(activity, R.id.radioGroupMeter));
        assertEquals(Settings.SCALE_DEFAULT, ((Spinner) activity.findViewById(R.id.spinnerScale)).getSelectedItem());
        assertEquals(Settings.COLOR_PITCH_DEFAULT, color(activity, R.id.buttonColorPitch));
        assertEquals(Settings.COLOR_5_DEFAULT, color(activity, R.id.buttonColorDominant));
        assertEquals(Settings.COLOR_CHROMATIC_DEFAULT, color(activity, R.id.buttonColorChromatic12));
        assertTrue(shown(activity, R.id.layoutColorScale));
        assertFalse(shown(activity, R.id.layoutColorChromatic));

        // The action bar is the appcompat Toolbar. Its navigation icon is the Up arrow that a
        // later test taps as android.R.id.home.
        Toolbar actionBar = (Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar);
        assertNotNull(actionBar.getNavigationIcon());
        assertEquals("Default", actionBar.getMenu().findItem(R.id.action_default).getTitle().toString());
    }

    @Test
    public void seekBarsShowTheirValues() throws Exception {
        Activity activity = open();

        // The expected float texts fit steps from each MIN: threshold 0 + 500/1000 = 0.50,
        // horizontal 0.5 + 500/250 = 2.50, vertical 0.5 + 125/500 = 0.75.
        bar(activity, R.id.seekBarThreshold).setProgress(500);
        bar(activity, R.id.seekBarHorizontalZooming).setProgress(500);
        bar(activity, R.id.seekBarVerticalZooming).setProgress(125);
        // Integer bars map progress p to MIN + p: calibration 430 + 15 = 445, transpose -12 + 19 =
        // 7, scroll 1 + 9 = 10, smoothing 1 + 0 = 1, tempo 30 + 70 = 100.
        bar(activity, R.id.seekBarCalibration).setProgress(15);
        bar(activity, R.id.seekBarTranspose).setProgress(19);
        bar(activity, R.id.seekBarScrollSpeed).setProgress(9);
        bar(activity, R.id.seekBarTunerSmooth).setProgress(0);
        bar(activity, R.id.seekBarBpm).setProgress(70);

        assertEquals("0.50", text(activity, R.id.textViewThreshold));
        assertEquals("2.50", text(activity, R.id.textViewHorizontalZooming));
        assertEquals("0.75", text(activity, R.id.textViewVerticalZooming));
        assertEquals("445", text(activity, R.id.textViewCalibration));
        assertEquals("7", text(activity, R.id.textViewTranspose));
        assertEquals("10", text(activity, R.id.textViewScrollSpeedVal));
        assertEquals("1", text(activity, R.id.textViewTunerSmoothVal));
        assertEquals("100", text(activity, R.id.textViewBpmVal));

        // Each tempo button moves one beat per minute: 100 up to 101, then two steps down to 99.
        activity.findViewById(R.id.buttonBPMUp).performClick();
        assertEquals("101", text(activity, R.id.textViewBpmVal));
        activity.findViewById(R.id.buttonBPMDown).performClick();
        activity.findViewById(R.id.buttonBPMDown).performClick();
        assertEquals("99", text(activity, R.id.textViewBpmVal));
    }

    @Test
    public void tempoButtonsStopAtTheLimits() throws Exception {
        // Seeds the lowest tempo so the Down button starts at the limit; the test expects neither
        // button to leave the 30 to 240 range.
        Settings settings = stored();
        settings.setBpm(Settings.BPM_MIN);
        settings.commit();
        Activity activity = open();

        activity.findViewById(R.id.buttonBPMDown).performClick();
        assertEquals(String.valueOf(Settings.BPM_MIN), text(activity, R.id.textViewBpmVal));

        // Progress 240 - 30 = 210 is the top of the bar, so Up must keep the value at 240.
        bar(activity, R.id.seekBarBpm).setProgress(Settings.BPM_MAX - Settings.BPM_MIN);
        activity.findViewById(R.id.buttonBPMUp).performClick();
        assertEquals(String.valueOf(Settings.BPM_MAX), text(activity, R.id.textViewBpmVal));
    }

    @Test
    public void octaveNamingSetsTheCalibrationLabel() throws Exception {
        Activity activity = open();

        // The octave radio buttons rewrite the label in front of the calibration value, as A3 = or
        // A4 =.
        activity.findViewById(R.id.radioButtonA3).performClick();
        assertEquals("A3 =", text(activity, R.id.textViewA4));
        activity.findViewById(R.id.radioButtonA4).performClick();
        assertEquals("A4 =", text(activity, R.id.textViewA4));
    }

    @Test
    public void instrumentAndTransposeBarFollowEachOther() throws Exception {
        Activity activity = open();
        SeekBar transpose = bar(activity, R.id.seekBarTranspose);

        // B flat means +2, so the bar moves to 2 - (-12) = 14; E flat means -3 and C means 0.
        activity.findViewById(R.id.radioButtonBflatInst).performClick();
        assertEquals(2 - Settings.TRANSPOSE_MIN, transpose.getProgress());
        assertEquals("2", text(activity, R.id.textViewTranspose));
        activity.findViewById(R.id.radioButtonEflatInst).performClick();
        assertEquals("-3", text(activity, R.id.textViewTranspose));
        activity.findViewById(R.id.radioButtonCInst).performClick();
        assertEquals("0", text(activity, R.id.textViewTranspose));

        // Progress -5 + 12 = 7 means -5, which checks the F instrument, so the link between bar
        // and buttons runs both ways.
        transpose.setProgress(-5 - Settings.TRANSPOSE_MIN);
        assertEquals(R.id.radioButtonFInst, checkedIn(activity, R.id.radioGroupTranspose));
    }

    @Test
    public void transposeOfNoInstrumentClearsTheChoice() throws Exception {
        Activity activity = open();

        // Progress 13 means +1, which no instrument button matches, so the group is cleared; -1 is
        // RadioGroup's value for no checked button.
        bar(activity, R.id.seekBarTranspose).setProgress(1 - Settings.TRANSPOSE_MIN);

        assertEquals(-1, checkedIn(activity, R.id.radioGroupTranspose));
        assertEquals("1", text(activity, R.id.textViewTranspose));
    }

    @Test
    public void scaleOpensItsColourPanel() throws Exception {
        Activity activity = open();

        // The two colour panels swap: only Chromatic shows the chromatic panel, and Minor, like
        // Major, shows the scale panel.
        selectScale(activity, "Chromatic");
        assertTrue(shown(activity, R.id.layoutColorChromatic));
        assertFalse(shown(activity, R.id.layoutColorScale));

        selectScale(activity, "Minor");
        assertTrue(shown(activity, R.id.layoutColorScale));
        assertFalse(shown(activity, R.id.layoutColorChromatic));
    }

    @Test
    public void chosenColourShowsOnTheButtonAndIsStored() throws Exception {
        Activity activity = open();

        // The tonic button opens a ColorPopupWindow that is showing at once.
        PopupWindow popup = tapColor(activity, R.id.buttonColorTonic);
        assertTrue(popup instanceof ColorPopupWindow);
        assertTrue(popup.isShowing());
        View content = popup.getContentView();
        ((SeekBar) content.findViewById(R.id.seekBarRed)).setProgress(10);
        ((SeekBar) content.findViewById(R.id.seekBarGreen)).setProgress(20);
        ((SeekBar) content.findViewById(R.id.seekBarBlue)).setProgress(30);
        // OK writes 10, 20, 30 to the button and dismisses the popup; the test then expects finish
        // to have stored the colour as colour 1.
        content.findViewById(R.id.buttonColorOk).performClick();

        assertFalse(popup.isShowing());
        assertEquals(Color.rgb(10, 20, 30), color(activity, R.id.buttonColorTonic));
        activity.finish();
        assertEquals(Color.rgb(10, 20, 30), stored().getColor1());
    }

    @Test
    public void cancelLeavesTheButtonColour() throws Exception {
        Activity activity = open();

        PopupWindow popup = tapColor(activity, R.id.buttonColorPitch);
        ((SeekBar) popup.getContentView().findViewById(R.id.seekBarRed)).setProgress(0);
        // Moving the red bar to 0 only changes the preview, so Cancel must leave the pitch button
        // at its default colour.
        popup.getContentView().findViewById(R.id.buttonColorCancel).performClick();

        assertFalse(popup.isShowing());
        assertEquals(Settings.COLOR_PITCH_DEFAULT, color(activity, R.id.buttonColorPitch));
    }

    @Test
    public void defaultMenuResetsTheControlsAndStoresNothing() throws Exception {
        // Seeds a chromatic colour and the Chromatic scale, so the reset can be seen both on
        // screen and against storage.
        Settings settings = stored();
        settings.setColorChromatic(3, Color.BLACK);
        settings.setScale("Chromatic");
        settings.commit();
        Activity activity = open();
        bar(activity, R.id.seekBarThreshold).setProgress(900);
        activity.findViewById(R.id.checkBoxSemitone).performClick();
        activity.findViewById(R.id.radioButtonA3).performClick();
        activity.findViewById(R.id.radioButtonNoteNameTraditional).performClick();
        activity.findViewById(R.id.radioButtonMeter3).performClick();
        activity.findViewById(R.id.radioButtonFInst).performClick();

        // The Default item resets the controls; idling lets the spinner callback switch the colour
        // panels back to the scale panel.
        shadowOf(activity).clickMenuItem(R.id.action_default);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("0.25", text(activity, R.id.textViewThreshold));
        assertTrue(checked(activity, R.id.checkBoxSemitone));
        assertEquals("A4 =", text(activity, R.id.textViewA4));
        assertEquals(R.id.radioButtonNoteNameEnglish, checkedIn(activity, R.id.radioGroupNoteName));
        assertEquals(R.id.radioButtonMeter4, checkedIn(activity, R.id.radioGroupMeter));
        assertEquals(R.id.radioButtonCInst, checkedIn(activity, R.id.radioGroupTranspose));
        assertEquals(Settings.COLOR_CHROMATIC_DEFAULT, color(activity, R.id.buttonColorChromatic4));
        assertTrue(shown(activity, R.id.layoutColorScale));
        assertFalse(shown(activity, R.id.layoutColorChromatic));
        // Storage keeps the seeded values: Default changes only what the screen shows until the
        // screen is left.
        assertEquals(Color.BLACK, stored().getColorChromatic(3));
        assertEquals("Chromatic", stored().getScale());
    }

    @Test
    public void leavingStoresWhatTheScreenShows() throws Exception {
        Activity activity = open();
        bar(activity, R.id.seekBarThreshold).setProgress(500);
        // Progress 2 means 430 + 2 = 432 Hz, which the test later reads back as 432.
        bar(activity, R.id.seekBarCalibration).setProgress(2);
        activity.findViewById(R.id.checkBoxDisplayHz).performClick();
        activity.findViewById(R.id.radioButtonA3).performClick();
        activity.findViewById(R.id.radioButtonNoteNameTraditional).performClick();
        activity.findViewById(R.id.radioButtonMeter3).performClick();
        activity.findViewById(R.id.radioButtonEflatInst).performClick();
        selectScale(activity, "Minor");

        // Back finishes the screen, and the test expects every shown value to be committed by
        // then, including E flat stored as -3.
        pressBack(activity);

        assertTrue(activity.isFinishing());
        Settings settings = stored();
        assertEquals(0.5f, settings.getThreshold(), 0f);
        assertEquals(432, settings.getCalibration());
        assertTrue(settings.getDisplayHz());
        assertEquals("A3", settings.getOctaveNumber());
        assertEquals("traditional", settings.getNoteName());
        assertEquals("3/4", settings.getMeter());
        assertEquals(-3, settings.getTranspose());
        assertEquals("Minor", settings.getScale());

        // Reopening must rebuild each control from storage, including the E flat button from the
        // stored -3.
        activity = open();
        assertEquals("0.50", text(activity, R.id.textViewThreshold));
        assertEquals("432", text(activity, R.id.textViewCalibration));
        assertTrue(checked(activity, R.id.checkBoxDisplayHz));
        assertEquals("A3 =", text(activity, R.id.textViewA4));
        assertEquals(R.id.radioButtonNoteNameTraditional, checkedIn(activity, R.id.radioGroupNoteName));
        assertEquals(R.id.radioButtonMeter3, checkedIn(activity, R.id.radioGroupMeter));
        assertEquals(R.id.radioButtonEflatInst, checkedIn(activity, R.id.radioGroupTranspose));
        assertEquals("Minor", ((Spinner) activity.findViewById(R.id.spinnerScale)).getSelectedItem());

        activity.findViewById(R.id.radioButtonMeterNone).performClick();
        // The Up arrow, android.R.id.home, also finishes the screen and stores its values, here
        // the meter None.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
        assertEquals("None", stored().getMeter());
    }

    @Test
    public void unknownStoredValuesOpenAndSaveAsTheFallbacks() throws Exception {
        Settings settings = stored();
        // Values outside what the screen offers, committed directly.
        settings.setOctaveNumber("A5");
        settings.setMeter("6/8");
        settings.setNoteName("german");
        settings.commit();
        Activity activity = open();

        // An unknown octave reads as A4 and an unknown meter as None, but unknown note naming
        // reads as traditional, not the english default.
        assertEquals("A4 =", text(activity, R.id.textViewA4));
        assertEquals(R.id.radioButtonMeterNone, checkedIn(activity, R.id.radioGroupMeter));
        assertEquals(R.id.radioButtonNoteNameTraditional, checkedIn(activity, R.id.radioGroupNoteName));

        // Finishing writes the fallbacks back, replacing the unknown stored texts.
        activity.finish();
        settings = stored();
        assertEquals("A4", settings.getOctaveNumber());
        assertEquals("None", settings.getMeter());
        assertEquals("traditional", settings.getNoteName());
    }
}
