/*
 * Loads stored preferences from a Settings object into the widgets of layout_settings and lets the
 * user change them. finish writes the widget values back and calls commit, and both the back key
 * and the up arrow reach finish. Seek bars hold numeric settings as integer progress. Float
 * settings are spread over 1000 steps between their MIN and MAX constants, and integer settings
 * use progress equal to value minus MIN. Each bar's listener shows the current value in a label.
 * Colour buttons keep their colour only as a ColorDrawable image, and the defaults menu item
 * changes widgets only.
 */
package com.dornerel.vocalpitchmonitor;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.SimpleExpandableListAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements View.OnClickListener so its onClick can open the colour popup for a clicked
 * ImageButton; every other widget is wired with anonymous listeners inside onCreate.
 */
public class SettingsActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Built in onCreate from this activity, then read there to fill the widgets and written and
     * committed in finish; one instance serves the whole screen.
     */
    Settings settings = null;

    /**
     * Index i here is the chromatic colour index i passed to getColorChromatic and
     * setColorChromatic, so the twelve ids keep that order.
     */
    private static final int[] buttonColorChromaticId = new int[]{
            R.id.buttonColorChromatic1, R.id.buttonColorChromatic2, R.id.buttonColorChromatic3,
            R.id.buttonColorChromatic4, R.id.buttonColorChromatic5, R.id.buttonColorChromatic6,
            R.id.buttonColorChromatic7, R.id.buttonColorChromatic8, R.id.buttonColorChromatic9,
            R.id.buttonColorChromatic10, R.id.buttonColorChromatic11, R.id.buttonColorChromatic12
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before any findViewById below, or every lookup would find
        // nothing.
        setContentView(R.layout.layout_settings);

        ActionBar actionBar = getSupportActionBar();
        // The support action bar is null when the theme provides none; when present, its up arrow
        // reports android.R.id.home, which onOptionsItemSelected turns into finish so the values
        // are saved.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Settings
        this.settings = new Settings(this);

        float threshold = this.settings.getThreshold();
        final SeekBar seekBarThreshold = (SeekBar) findViewById(R.id.seekBarThreshold);
        // 1000 steps give a resolution of one thousandth of the threshold span; setMax has to run
        // before the setProgress below, because SeekBar clamps progress to its current maximum.
        seekBarThreshold.setMax(1000);
        // Attached before setProgress so that putting the stored value on the bar below can also
        // write the label through this listener.
        seekBarThreshold.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress is read into a float so the division below is done in floating point;
                // with ints, any progress under the maximum would divide to 0 and every position
                // would show THRESHOLD_MIN.
                float threshold_val = seekBar.getProgress();
                // Linear map from 0..max onto THRESHOLD_MIN..THRESHOLD_MAX: progress 250 of 1000
                // gives THRESHOLD_MIN plus a quarter of the span, and progress 1000 gives
                // THRESHOLD_MAX. finish repeats this formula, so the label shows the value that
                // will be saved.
                float threshold = threshold_val / seekBar.getMax() * (Settings.THRESHOLD_MAX - Settings.THRESHOLD_MIN) + Settings.THRESHOLD_MIN;
                TextView textViewThreshold = (TextView) findViewById(R.id.textViewThreshold);
                // String.format without a Locale uses the default locale, so the decimal separator
                // may be a comma.
                textViewThreshold.setText(String.format("%.2f", threshold));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // Inverse of the listener's map: the stored value's fraction of the span times 1000, with
        // the int cast truncating toward zero, so a fraction of 0.4567 becomes step 456 and finish
        // later saves the value of that step. A stored value outside the range is clamped by
        // setProgress to 0 or the maximum.
        int threshold_val = (int) ((threshold - Settings.THRESHOLD_MIN) / (Settings.THRESHOLD_MAX - Settings.THRESHOLD_MIN) * seekBarThreshold.getMax());
        seekBarThreshold.setProgress(threshold_val);

        float horizontalZooming = this.settings.getHorizontalZooming();
        final SeekBar seekBarHorizontalZooming = (SeekBar) findViewById(R.id.seekBarHorizontalZooming);
        // Same 1000-step float mapping as the threshold bar, over the horizontal zooming range.
        seekBarHorizontalZooming.setMax(1000);
        seekBarHorizontalZooming.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Float for the same reason as in the threshold listener: an int division would
                // collapse every position below the maximum to the minimum.
                float horizontalZooming_val = seekBar.getProgress();
                float horizontalZooming = horizontalZooming_val / seekBar.getMax() * (Settings.HORIZONTAL_ZOOMING_MAX - Settings.HORIZONTAL_ZOOMING_MIN) + Settings.HORIZONTAL_ZOOMING_MIN;
                TextView textViewZoom = (TextView) findViewById(R.id.textViewHorizontalZooming);
                textViewZoom.setText(String.format("%.2f", horizontalZooming));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // Truncating inverse map as for the threshold; a stored value in the middle of the span
        // gives progress 500.
        int horizontalZooming_val = (int) ((horizontalZooming - Settings.HORIZONTAL_ZOOMING_MIN) / (Settings.HORIZONTAL_ZOOMING_MAX - Settings.HORIZONTAL_ZOOMING_MIN) * seekBarHorizontalZooming.getMax());
        seekBarHorizontalZooming.setProgress(horizontalZooming_val);

        float verticalZooming = this.settings.getVerticalZooming();
        final SeekBar seekBarVerticalZooming = (SeekBar) findViewById(R.id.seekBarVerticalZooming);
        // Same 1000-step float mapping again, over the vertical zooming range.
        seekBarVerticalZooming.setMax(1000);
        seekBarVerticalZooming.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                float verticalZooming_val = seekBar.getProgress();
                float verticalZooming = verticalZooming_val / seekBar.getMax() * (Settings.VERTICAL_ZOOMING_MAX - Settings.VERTICAL_ZOOMING_MIN) + Settings.VERTICAL_ZOOMING_MIN;
                TextView textViewZoom = (TextView) findViewById(R.id.textViewVerticalZooming);
                textViewZoom.setText(String.format("%.2f", verticalZooming));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // Truncates toward zero like the other two float bars, so the bar lands on the step at or
        // below the stored value.
        int verticalZooming_val = (int) ((verticalZooming - Settings.VERTICAL_ZOOMING_MIN) / (Settings.VERTICAL_ZOOMING_MAX - Settings.VERTICAL_ZOOMING_MIN) * seekBarVerticalZooming.getMax());
        seekBarVerticalZooming.setProgress(verticalZooming_val);

        CheckBox checkBoxSemitone = (CheckBox) findViewById(R.id.checkBoxSemitone);
        // The check boxes have no listeners; finish reads their state directly.
        checkBoxSemitone.setChecked(this.settings.getIndicateSemitone());

        CheckBox checkBoxDisplaySemitone = (CheckBox) findViewById(R.id.checkBoxDisplaySemitone);
        checkBoxDisplaySemitone.setChecked(this.settings.getDisplaySemitone());

        String octave_number = this.settings.getOctaveNumber();
        final RadioGroup radioGroupOctaveNumber = (RadioGroup) findViewById(R.id.radioGroupOctaveNumber);
        // The label in front of the calibration bar follows the chosen reference note; registered
        // before the check below so the stored choice also sets the label.
        radioGroupOctaveNumber.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                TextView textViewA4 = (TextView) findViewById(R.id.textViewA4);
                // Any checked id other than the A3 button, including -1 from a cleared group,
                // shows "A4 =".
                if (checkedId == R.id.radioButtonA3) {
                    textViewA4.setText("A3 =");
                } else {
                    textViewA4.setText("A4 =");
                }
            }
        });
        // Only the exact string "A3" selects the A3 button; any other stored value, null included,
        // falls back to A4, since "A3".equals(null) is false.
        if ("A3".equals(octave_number)) {
            radioGroupOctaveNumber.check(R.id.radioButtonA3);
        } else {
            radioGroupOctaveNumber.check(R.id.radioButtonA4);
        }

        int calibration_val = this.settings.getCalibration();
        SeekBar seekBarCalibration = (SeekBar) findViewById(R.id.seekBarCalibration);
        // Integer setting: progress is the value minus CALIBRATION_MIN, so progress 0 means
        // CALIBRATION_MIN and the maximum progress means CALIBRATION_MAX.
        seekBarCalibration.setMax(Settings.CALIBRATION_MAX - Settings.CALIBRATION_MIN);
        seekBarCalibration.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Undoes the offset: progress 10 shows CALIBRATION_MIN + 10.
                int calibration_val = seekBar.getProgress() + Settings.CALIBRATION_MIN;
                TextView textViewCalibration = (TextView) findViewById(R.id.textViewCalibration);
                textViewCalibration.setText(String.valueOf(calibration_val));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // A stored value of CALIBRATION_MIN + 25 gives progress 25.
        seekBarCalibration.setProgress(calibration_val - Settings.CALIBRATION_MIN);

        // Transpose keeps a bar and a radio group of instrument presets in step: the bar listener
        // checks the matching preset, and the group listener moves the bar.
        int transpose_val = this.settings.getTranspose();
        final SeekBar seekBarTranspose = (SeekBar) findViewById(R.id.seekBarTranspose);
        seekBarTranspose.setMax(Settings.TRANSPOSE_MAX - Settings.TRANSPOSE_MIN);
        // Looked up before the bar's listener is built because that listener captures it, hence
        // final.
        final RadioGroup radioGroupTranspose = (RadioGroup) findViewById(R.id.radioGroupTranspose);
        seekBarTranspose.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int transpose_val = seekBar.getProgress() + Settings.TRANSPOSE_MIN;
                TextView textViewTranspose = (TextView) findViewById(R.id.textViewTranspose);
                textViewTranspose.setText(String.valueOf(transpose_val));

                // Only the four offsets that have a preset check a button; value 2 checks the
                // B-flat button, while value 1 matches none and clears the group so no earlier
                // instrument stays checked.
                switch (transpose_val) {
                    case 0:
                        radioGroupTranspose.check(R.id.radioButtonCInst);
                        break;
                    case 2:
                        radioGroupTranspose.check(R.id.radioButtonBflatInst);
                        break;
                    case -3:
                        radioGroupTranspose.check(R.id.radioButtonEflatInst);
                        break;
                    case -5:
                        radioGroupTranspose.check(R.id.radioButtonFInst);
                        break;
                    default:
                        radioGroupTranspose.clearCheck();
                        break;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // Runs before the group listener is attached, so the preset checked here by the bar
        // listener is not fed back to the bar.
        seekBarTranspose.setProgress(transpose_val - Settings.TRANSPOSE_MIN);
        // When a preset is picked, its offset becomes bar progress; the bar listener then updates
        // the label and checks that same preset.
        radioGroupTranspose.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // clearCheck from the bar's listener first reports the button that it unchecks,
                // then -1. Only a checked button moves the bar, so clearing the group never does.
                RadioButton radioButton = (RadioButton) group.findViewById(checkedId);
                if (radioButton == null || !radioButton.isChecked()) {
                    return;
                }
                // Ids other than the four presets leave the bar untouched.
                switch (checkedId) {
                    case R.id.radioButtonCInst:
                        // Progress is offset minus TRANSPOSE_MIN, the same shift the bar listener
                        // undoes; the F preset at -5 gives progress -5 - TRANSPOSE_MIN.
                        seekBarTranspose.setProgress(0 - Settings.TRANSPOSE_MIN);
                        break;
                    case R.id.radioButtonBflatInst:
                        seekBarTranspose.setProgress(2 - Settings.TRANSPOSE_MIN);
                        break;
                    case R.id.radioButtonEflatInst:
                        seekBarTranspose.setProgress(-3 - Settings.TRANSPOSE_MIN);
                        break;
                    case R.id.radioButtonFInst:
                        seekBarTranspose.setProgress(-5 - Settings.TRANSPOSE_MIN);
                        break;
                }
            }
        });

        CheckBox checkBoxAutoScroll = (CheckBox) findViewById(R.id.checkBoxAutoScroll);
        checkBoxAutoScroll.setChecked(this.settings.getAutoScroll());

        int scroll_speed_val = this.settings.getScrollSpeed();
        SeekBar seekBarScrollSpeed = (SeekBar) findViewById(R.id.seekBarScrollSpeed);
        // Same offset scheme as calibration, over SCROLL_SPEED_MIN..SCROLL_SPEED_MAX.
        seekBarScrollSpeed.setMax(Settings.SCROLL_SPEED_MAX - Settings.SCROLL_SPEED_MIN);
        seekBarScrollSpeed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 0 shows SCROLL_SPEED_MIN.
                int scroll_speed_val = seekBar.getProgress() + Settings.SCROLL_SPEED_MIN;
                TextView textViewScrollSpeedVal = (TextView) findViewById(R.id.textViewScrollSpeedVal);
                textViewScrollSpeedVal.setText(String.valueOf(scroll_speed_val));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        seekBarScrollSpeed.setProgress(scroll_speed_val - Settings.SCROLL_SPEED_MIN);

        CheckBox checkBoxDisplayHz = (CheckBox) findViewById(R.id.checkBoxDisplayHz);
        checkBoxDisplayHz.setChecked(this.settings.getDisplayHz());

        CheckBox checkBoxDisplayTuner = (CheckBox) findViewById(R.id.checkBoxDisplayTuner);
        checkBoxDisplayTuner.setChecked(this.settings.getDisplayTuner());

        int tuner_smooth_val = this.settings.getTunerSmooth();
        SeekBar seekBarTunerSmooth = (SeekBar) findViewById(R.id.seekBarTunerSmooth);
        // Same offset scheme again, over the tuner smoothing range.
        seekBarTunerSmooth.setMax(Settings.TUNER_SMOOTH_MAX - Settings.TUNER_SMOOTH_MIN);
        seekBarTunerSmooth.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 0 shows TUNER_SMOOTH_MIN.
                int tuner_smooth_val = seekBar.getProgress() + Settings.TUNER_SMOOTH_MIN;
                TextView textViewTunerSmoothVal = (TextView) findViewById(R.id.textViewTunerSmoothVal);
                textViewTunerSmoothVal.setText(String.valueOf(tuner_smooth_val));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        seekBarTunerSmooth.setProgress(tuner_smooth_val - Settings.TUNER_SMOOTH_MIN);

        final String note_name = this.settings.getNoteName();
        RadioGroup radioGroupNoteName = (RadioGroup) findViewById(R.id.radioGroupNoteName);
        // Only "english" selects the English button; every other stored value, null included,
        // selects traditional, and finish writes back one of exactly these two strings.
        if ("english".equals(note_name)) {
            radioGroupNoteName.check(R.id.radioButtonNoteNameEnglish);
        }
        else {
            radioGroupNoteName.check(R.id.radioButtonNoteNameTraditional);
        }

        CheckBox checkBoxDisplayBpm = (CheckBox) findViewById(R.id.checkBoxDisplayBpm);
        checkBoxDisplayBpm.setChecked(this.settings.getDisplayBpm());

        CheckBox checkBoxDisplayMetronome = (CheckBox) findViewById(R.id.checkBoxDisplayMetronome);
        checkBoxDisplayMetronome.setChecked(this.settings.getDisplayMetronome());

        int bpm_val = this.settings.getBpm();
        final SeekBar seekBarBpm = (SeekBar) findViewById(R.id.seekBarBpm);
        // Same offset scheme for BPM; the two buttons below step the same bar.
        seekBarBpm.setMax(Settings.BPM_MAX - Settings.BPM_MIN);
        seekBarBpm.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int bpm_val = seekBar.getProgress() + Settings.BPM_MIN;
                TextView textViewBpmVal = (TextView) findViewById(R.id.textViewBpmVal);
                textViewBpmVal.setText(String.valueOf(bpm_val));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        seekBarBpm.setProgress(bpm_val - Settings.BPM_MIN);
        findViewById(R.id.buttonBPMDown).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One step of progress is one BPM, and going through setProgress lets the bar
                // listener refresh the label; at progress 0 SeekBar clamps, so Down at BPM_MIN
                // changes nothing.
                seekBarBpm.setProgress(seekBarBpm.getProgress() - 1);
            }
        });
        findViewById(R.id.buttonBPMUp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // At the maximum progress the clamp likewise leaves Up at BPM_MAX without effect.
                seekBarBpm.setProgress(seekBarBpm.getProgress() + 1);
            }
        });

        String meter = this.settings.getMeter();
        RadioGroup radioGroupMeter = (RadioGroup) findViewById(R.id.radioGroupMeter);
        // "4/4" and "3/4" pick their buttons; any other stored string selects the none button,
        // which finish saves as "None".
        if ("4/4".equals(meter)) {
            radioGroupMeter.check(R.id.radioButtonMeter4);
        }
        else if ("3/4".equals(meter)) {
            radioGroupMeter.check(R.id.radioButtonMeter3);
        }
        else {
            radioGroupMeter.check(R.id.radioButtonMeterNone);
        }

        CheckBox checkBoxDisplayButtonHold = (CheckBox) findViewById(R.id.checkBoxDisplayButtonHold);
        checkBoxDisplayButtonHold.setChecked(this.settings.getDisplayButtonHold());

        CheckBox checkBoxDisplayButtonScale = (CheckBox) findViewById(R.id.checkBoxDisplayButtonScale);
        checkBoxDisplayButtonScale.setChecked(this.settings.getDisplayButtonScale());

        CheckBox checkBoxDisplayButtonTempo = (CheckBox) findViewById(R.id.checkBoxDisplayButtonTempo);
        checkBoxDisplayButtonTempo.setChecked(this.settings.getDisplayButtonTempo());

        // The spinner's entries come from its layout; the adapter is fetched only to look up the
        // stored scale's position at the end of onCreate.
        final Spinner spinnerScale = (Spinner) findViewById(R.id.spinnerScale);
        ArrayAdapter adapter = (ArrayAdapter) spinnerScale.getAdapter();

        // ColorButton
        setButtonColor(R.id.buttonColorPitch, this.settings.getColorPitch());
        // Each colour button shows its colour as a ColorDrawable image, and that drawable is the
        // only place an edited colour is kept until finish reads it back through getButtonColor.
        setButtonColor(R.id.buttonColorTempo, this.settings.getColorTempo());
        setButtonColor(R.id.buttonColorMetronome, this.settings.getColorMetronome());
        setButtonColor(R.id.buttonColorTonic, this.settings.getColor1());
        setButtonColor(R.id.buttonColorSupertonic, this.settings.getColor2());
        setButtonColor(R.id.buttonColorMediant, this.settings.getColor3());
        setButtonColor(R.id.buttonColorSubdominant, this.settings.getColor4());
        setButtonColor(R.id.buttonColorDominant, this.settings.getColor5());
        setButtonColor(R.id.buttonColorSubtonic, this.settings.getColor6());
        setButtonColor(R.id.buttonColorLeading, this.settings.getColor7());
        setButtonColor(R.id.buttonColorSemitone, this.settings.getColorSemitone());
        for (int i = 0; i < buttonColorChromaticId.length; i++) {
            setButtonColor(buttonColorChromaticId[i], this.settings.getColorChromatic(i));
        }

        // ExpandableListView
        final ExpandableListView expandListScale = createExpandableListView(R.id.expandListScale, "Scale");
        // The header only toggles the colour panel: expanding shows layoutColorScale, collapsing
        // sets it to GONE so it takes no space.
        expandListScale.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                findViewById(R.id.layoutColorScale).setVisibility(View.VISIBLE);
            }
        });
        expandListScale.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            @Override
            public void onGroupCollapse(int groupPosition) {
                findViewById(R.id.layoutColorScale).setVisibility(View.GONE);
            }
        });

        // Same arrangement for the chromatic header and layoutColorChromatic.
        final ExpandableListView expandListChromatic = createExpandableListView(R.id.expandListChromatic, "Chromatic");
        expandListChromatic.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                findViewById(R.id.layoutColorChromatic).setVisibility(View.VISIBLE);
            }
        });
        expandListChromatic.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            @Override
            public void onGroupCollapse(int groupPosition) {
                findViewById(R.id.layoutColorChromatic).setVisibility(View.GONE);
            }
        });

        // Spinner
        spinnerScale.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Every scale other than "Chromatic" uses the scale colour panel, so after each
                // selection one panel is expanded and the other collapsed; the test compares the
                // text of the selected item's view.
                if (!((TextView) view).getText().equals("Chromatic")) {
                    expandListScale.expandGroup(0);
                    expandListChromatic.collapseGroup(0);
                }
                else {
                    expandListScale.collapseGroup(0);
                    expandListChromatic.expandGroup(0);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Done after the listener is set so the stored scale also opens its colour panel through
        // onItemSelected.
        spinnerScale.setSelection(adapter.getPosition(this.settings.getScale()));
    }

    /**
     * Builds a one-group adapter whose only group shows the title and has no children, attaches it
     * to the list with the given id and returns that list; callers use its expand and collapse
     * events to show and hide a separate panel.
     */
    @NonNull
    private ExpandableListView createExpandableListView(int id, final String title) {
        //親リストのデータ準備
        List<Map<String, String>> parentList = new ArrayList<>();
        // Anonymous HashMap subclass filled by an instance initializer; the group's text is bound
        // from key1.
        parentList.add(new HashMap<String, String>() {{
            put("key1", title);
        }});

        //子リストのデータ準備
        List<List<Map<String, String>>> allChildList = new ArrayList<>();
        // The child data needs one entry per group, so a single empty list gives the single group
        // zero children.
        allChildList.add(new ArrayList<Map<String, String>>());

        //ExpandableListAdapterをセット
        SimpleExpandableListAdapter adapter = new SimpleExpandableListAdapter(
                this,
                parentList,
                android.R.layout.simple_expandable_list_item_1,
                new String[]{"key1"},
                new int[]{android.R.id.text1, android.R.id.text2},
                allChildList,
                android.R.layout.simple_expandable_list_item_2,
                null, null) {
            // Only the group view is changed: the header text gets the small text appearance.
            @Override
            public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
                View groupView = super.getGroupView(groupPosition, isExpanded, convertView, parent);
                TextView tv1 = (TextView) groupView.findViewById(android.R.id.text1);
                tv1.setTextAppearance(getApplicationContext(), android.R.style.TextAppearance_Small);
                return groupView;
            }
        };
        // Found in the activity layout, so setContentView must already have run.
        final ExpandableListView expandableListView = (ExpandableListView) findViewById(id);
        expandableListView.setAdapter(adapter);
        return expandableListView;
    }

    /**
     * Replaces the button image with a new ColorDrawable; getButtonColor casts the drawable back
     * to ColorDrawable, so every colour button must be set here before finish runs.
     */
    private void setButtonColor(int id, int color) {
        ImageButton btnColor = (ImageButton) findViewById(id);
        btnColor.setImageDrawable(new ColorDrawable(color));
    }

    /**
     * Saves before leaving: each widget is read, converted back into its setting value and handed
     * to Settings, then commit is called once, and only after that super.finish. The up arrow, the
     * back key and any other finish call all pass through here.
     */
    @Override
    public void finish() {
        SeekBar seekBarThreshold = (SeekBar) findViewById(R.id.seekBarThreshold);
        float threshold_val = seekBarThreshold.getProgress();
        // Same map as the threshold listener, so the saved value is the one the label showed.
        float threshold = threshold_val / seekBarThreshold.getMax() * (Settings.THRESHOLD_MAX - Settings.THRESHOLD_MIN) + Settings.THRESHOLD_MIN;
        this.settings.setThreshold(threshold);

        SeekBar seekBarHorizontalZooming = (SeekBar) findViewById(R.id.seekBarHorizontalZooming);
        float horizontalZooming_val = seekBarHorizontalZooming.getProgress();
        float horizontalZooming = horizontalZooming_val / seekBarHorizontalZooming.getMax() * (Settings.HORIZONTAL_ZOOMING_MAX - Settings.HORIZONTAL_ZOOMING_MIN) + Settings.HORIZONTAL_ZOOMING_MIN;
        this.settings.setHorizontalZooming(horizontalZooming);

        SeekBar seekBarVerticalZooming = (SeekBar) findViewById(R.id.seekBarVerticalZooming);
        float verticalZooming_val = seekBarVerticalZooming.getProgress();
        float verticalZooming = verticalZooming_val / seekBarVerticalZooming.getMax() * (Settings.VERTICAL_ZOOMING_MAX - Settings.VERTICAL_ZOOMING_MIN) + Settings.VERTICAL_ZOOMING_MIN;
        this.settings.setVerticalZooming(verticalZooming);

        CheckBox checkBoxSemitone = (CheckBox) findViewById(R.id.checkBoxSemitone);
        this.settings.setIndicateSemitone(checkBoxSemitone.isChecked());

        CheckBox checkBoxDisplaySemitone = (CheckBox) findViewById(R.id.checkBoxDisplaySemitone);
        this.settings.setDisplaySemitone(checkBoxDisplaySemitone.isChecked());

        RadioGroup radioGroupOctaveNumber = (RadioGroup) findViewById(R.id.radioGroupOctaveNumber);
        // When the A3 button is not checked, including when nothing is, A4 is saved.
        if (radioGroupOctaveNumber.getCheckedRadioButtonId() == R.id.radioButtonA3) {
            this.settings.setOctaveNumber("A3");
        }
        else {
            this.settings.setOctaveNumber("A4");
        }

        SeekBar seekBarCalibration = (SeekBar) findViewById(R.id.seekBarCalibration);
        // Removes the offset: progress 0 saves CALIBRATION_MIN.
        int calibration_val = seekBarCalibration.getProgress() + Settings.CALIBRATION_MIN;
        this.settings.setCalibration(calibration_val);

        SeekBar seekBarTranspose = (SeekBar) findViewById(R.id.seekBarTranspose);
        // The bar alone holds the transpose value; the preset radio group is not read.
        int transpose_val = seekBarTranspose.getProgress() + Settings.TRANSPOSE_MIN;
        this.settings.setTranspose(transpose_val);

        CheckBox checkBoxAutoScroll = (CheckBox) findViewById(R.id.checkBoxAutoScroll);
        this.settings.setAutoScroll(checkBoxAutoScroll.isChecked());

        SeekBar seekBarScrollSpeed = (SeekBar) findViewById(R.id.seekBarScrollSpeed);
        int scroll_speed_val = seekBarScrollSpeed.getProgress() + Settings.SCROLL_SPEED_MIN;
        this.settings.setScrollSpeed(scroll_speed_val);

        CheckBox checkBoxDisplayHz = (CheckBox) findViewById(R.id.checkBoxDisplayHz);
        this.settings.setDisplayHz(checkBoxDisplayHz.isChecked());

        CheckBox checkBoxDisplayTuner = (CheckBox) findViewById(R.id.checkBoxDisplayTuner);
        this.settings.setDisplayTuner(checkBoxDisplayTuner.isChecked());

        SeekBar seekBarTunerSmooth = (SeekBar) findViewById(R.id.seekBarTunerSmooth);
        int tuner_smooth_val = seekBarTunerSmooth.getProgress() + Settings.TUNER_SMOOTH_MIN;
        this.settings.setTunerSmooth(tuner_smooth_val);

        RadioGroup radioGroupNoteName = (RadioGroup) findViewById(R.id.radioGroupNoteName);
        // When the English button is not checked, "traditional" is saved.
        if (radioGroupNoteName.getCheckedRadioButtonId() == R.id.radioButtonNoteNameEnglish) {
            this.settings.setNoteName("english");
        }
        else {
            this.settings.setNoteName("traditional");
        }

        CheckBox checkBoxDisplayBpm = (CheckBox) findViewById(R.id.checkBoxDisplayBpm);
        this.settings.setDisplayBpm(checkBoxDisplayBpm.isChecked());

        CheckBox checkBoxDisplayMetronome = (CheckBox) findViewById(R.id.checkBoxDisplayMetronome);
        this.settings.setDisplayMetronome(checkBoxDisplayMetronome.isChecked());

        SeekBar seekBarBpm = (SeekBar) findViewById(R.id.seekBarBpm);
        int bpm_val = seekBarBpm.getProgress() + Settings.BPM_MIN;
        this.settings.setBpm(bpm_val);

        RadioGroup radioGroupMeter = (RadioGroup) findViewById(R.id.radioGroupMeter);
        // With neither meter button checked, "None" is saved, matching the fallback used in
        // onCreate.
        if (radioGroupMeter.getCheckedRadioButtonId() == R.id.radioButtonMeter4) {
            this.settings.setMeter("4/4");
        }
        else if (radioGroupMeter.getCheckedRadioButtonId() == R.id.radioButtonMeter3) {
            this.settings.setMeter("3/4");
        }
        else {
            this.settings.setMeter("None");
        }

        CheckBox checkBoxDisplayButtonHold = (CheckBox) findViewById(R.id.checkBoxDisplayButtonHold);
        this.settings.setDisplayButtonHold(checkBoxDisplayButtonHold.isChecked());

        CheckBox checkBoxDisplayButtonScale = (CheckBox) findViewById(R.id.checkBoxDisplayButtonScale);
        this.settings.setDisplayButtonScale(checkBoxDisplayButtonScale.isChecked());

        CheckBox checkBoxDisplayButtonTempo = (CheckBox) findViewById(R.id.checkBoxDisplayButtonTempo);
        this.settings.setDisplayButtonTempo(checkBoxDisplayButtonTempo.isChecked());

        Spinner spinnerScale = (Spinner) findViewById(R.id.spinnerScale);
        // The spinner's items are taken to be Strings; any other item type throws
        // ClassCastException here.
        this.settings.setScale((String) spinnerScale.getSelectedItem());

        // ColorButton
        this.settings.setColorPitch(getButtonColor(R.id.buttonColorPitch));
        // Colours come back from the button drawables, so defaults applied from the menu and
        // colours chosen in the popup are saved alike.
        this.settings.setColorTempo(getButtonColor(R.id.buttonColorTempo));
        this.settings.setColorMetronome(getButtonColor(R.id.buttonColorMetronome));
        this.settings.setColor1(getButtonColor(R.id.buttonColorTonic));
        this.settings.setColor2(getButtonColor(R.id.buttonColorSupertonic));
        this.settings.setColor3(getButtonColor(R.id.buttonColorMediant));
        this.settings.setColor4(getButtonColor(R.id.buttonColorSubdominant));
        this.settings.setColor5(getButtonColor(R.id.buttonColorDominant));
        this.settings.setColor6(getButtonColor(R.id.buttonColorSubtonic));
        this.settings.setColor7(getButtonColor(R.id.buttonColorLeading));
        this.settings.setColorSemitone(getButtonColor(R.id.buttonColorSemitone));
        for (int i = 0; i < buttonColorChromaticId.length; i++) {
            this.settings.setColorChromatic(i, getButtonColor(buttonColorChromaticId[i]));
        }

        // A single commit after all the setters.
        this.settings.commit();

        super.finish();
    }

    /**
     * Casts the button's drawable to ColorDrawable and delegates to ColorPopupWindow.getColor, so
     * a button whose image is anything else throws ClassCastException.
     */
    private int getButtonColor(int id) {
        ImageButton btnColor = (ImageButton) findViewById(id);
        return ColorPopupWindow.getColor((ColorDrawable) btnColor.getDrawable());
    }

    /**
     * Back leaves through finish, which saves. Since Android 12 the platform's own back handling
     * no longer finishes a root activity, so it is not left to the base class.
     */
    @Override
    public void onBackPressed() {
        this.finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_settings, menu);
        // Returning true shows the inflated menu.
        return true;
    }

    /**
     * home saves and leaves through finish. action_default puts every widget back to its default
     * without saving, since values reach Settings only when finish runs. Other items go to the
     * base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                handled = true;
                break;
            case R.id.action_default:
                SeekBar seekBarThreshold = (SeekBar) findViewById(R.id.seekBarThreshold);
                // Same truncating map as in onCreate, applied to THRESHOLD_DEFAULT.
                int threshold_val = (int) ((Settings.THRESHOLD_DEFAULT - Settings.THRESHOLD_MIN) / (Settings.THRESHOLD_MAX - Settings.THRESHOLD_MIN) * seekBarThreshold.getMax());
                seekBarThreshold.setProgress(threshold_val);

                SeekBar seekBarHorizontalZooming = (SeekBar) findViewById(R.id.seekBarHorizontalZooming);
                // Same truncating map for HORIZONTAL_ZOOMING_DEFAULT.
                int horizontalZooming_val = (int) ((Settings.HORIZONTAL_ZOOMING_DEFAULT - Settings.HORIZONTAL_ZOOMING_MIN) / (Settings.HORIZONTAL_ZOOMING_MAX - Settings.HORIZONTAL_ZOOMING_MIN) * seekBarHorizontalZooming.getMax());
                seekBarHorizontalZooming.setProgress(horizontalZooming_val);

                SeekBar seekBarVerticalZooming = (SeekBar) findViewById(R.id.seekBarVerticalZooming);
                // Same truncating map for VERTICAL_ZOOMING_DEFAULT.
                int verticalZooming_val = (int) ((Settings.VERTICAL_ZOOMING_DEFAULT - Settings.VERTICAL_ZOOMING_MIN) / (Settings.VERTICAL_ZOOMING_MAX - Settings.VERTICAL_ZOOMING_MIN) * seekBarVerticalZooming.getMax());
                seekBarVerticalZooming.setProgress(verticalZooming_val);

                CheckBox checkBoxSemitone = (CheckBox) findViewById(R.id.checkBoxSemitone);
                checkBoxSemitone.setChecked(Settings.INDICATE_SEMITONE_DEFAULT);

                CheckBox checkBoxDisplaySemitone = (CheckBox) findViewById(R.id.checkBoxDisplaySemitone);
                checkBoxDisplaySemitone.setChecked(Settings.DISPLAY_SEMITONE_DEFAULT);

                RadioGroup radioGroupOctaveNumber = (RadioGroup) findViewById(R.id.radioGroupOctaveNumber);
                // A4 is set directly rather than from a Settings constant; the group listener
                // changes the label to "A4 =".
                radioGroupOctaveNumber.check(R.id.radioButtonA4);

                SeekBar seekBarCalibration = (SeekBar) findViewById(R.id.seekBarCalibration);
                seekBarCalibration.setProgress(Settings.CALIBRATION_DEFAULT - Settings.CALIBRATION_MIN);

                SeekBar seekBarTranspose = (SeekBar) findViewById(R.id.seekBarTranspose);
                // The bar listener also checks the preset that matches TRANSPOSE_DEFAULT, or
                // clears the group if none does.
                seekBarTranspose.setProgress(Settings.TRANSPOSE_DEFAULT - Settings.TRANSPOSE_MIN);

                CheckBox checkBoxAutoScroll = (CheckBox) findViewById(R.id.checkBoxAutoScroll);
                checkBoxAutoScroll.setChecked(Settings.AUTO_SCROLL_DEFAULT);

                SeekBar seekBarScrollSpeed = (SeekBar) findViewById(R.id.seekBarScrollSpeed);
                seekBarScrollSpeed.setProgress(Settings.SCROLL_SPEED_DEFAULT - Settings.SCROLL_SPEED_MIN);

                CheckBox checkBoxDisplayHz = (CheckBox) findViewById(R.id.checkBoxDisplayHz);
                checkBoxDisplayHz.setChecked(Settings.DISPLAY_HZ_DEFAULT);

                CheckBox checkBoxDisplayTuner = (CheckBox) findViewById(R.id.checkBoxDisplayTuner);
                checkBoxDisplayTuner.setChecked(Settings.DISPLAY_TUNER_DEFAULT);

                SeekBar seekBarTunerSmooth = (SeekBar) findViewById(R.id.seekBarTunerSmooth);
                seekBarTunerSmooth.setProgress(Settings.TUNER_SMOOTH_DEFAULT - Settings.TUNER_SMOOTH_MIN);

                RadioGroup radioGroupNoteName = (RadioGroup) findViewById(R.id.radioGroupNoteName);
                // English is set directly rather than from a Settings constant.
                radioGroupNoteName.check(R.id.radioButtonNoteNameEnglish);

                CheckBox checkBoxDisplayBpm = (CheckBox) findViewById(R.id.checkBoxDisplayBpm);
                checkBoxDisplayBpm.setChecked(Settings.DISPLAY_BPM_DEFAULT);

                CheckBox checkBoxDisplayMetronome = (CheckBox) findViewById(R.id.checkBoxDisplayMetronome);
                checkBoxDisplayMetronome.setChecked(Settings.DISPLAY_METRONOME_DEFAULT);

                SeekBar seekBarBpm = (SeekBar) findViewById(R.id.seekBarBpm);
                seekBarBpm.setProgress(Settings.BPM_DEFAULT - Settings.BPM_MIN);

                RadioGroup radioGroupMeter = (RadioGroup) findViewById(R.id.radioGroupMeter);
                // 4/4 is set directly rather than from a Settings constant.
                radioGroupMeter.check(R.id.radioButtonMeter4);

                CheckBox checkBoxDisplayButtonHold = (CheckBox) findViewById(R.id.checkBoxDisplayButtonHold);
                checkBoxDisplayButtonHold.setChecked(Settings.DISPLAY_BUTTON_HOLD_DEFAULT);

                CheckBox checkBoxDisplayButtonScale = (CheckBox) findViewById(R.id.checkBoxDisplayButtonScale);
                checkBoxDisplayButtonScale.setChecked(Settings.DISPLAY_BUTTON_SCALE_DEFAULT);

                CheckBox checkBoxDisplayButtonTempo = (CheckBox) findViewById(R.id.checkBoxDisplayButtonTempo);
                checkBoxDisplayButtonTempo.setChecked(Settings.DISPLAY_BUTTON_TEMPO_DEFAULT);

                final Spinner spinnerScale = (Spinner) findViewById(R.id.spinnerScale);
                ArrayAdapter adapter = (ArrayAdapter) spinnerScale.getAdapter();
                // Changing the selection fires onItemSelected, which opens the colour panel for
                // the default scale.
                spinnerScale.setSelection(adapter.getPosition(Settings.SCALE_DEFAULT));

                setButtonColor(R.id.buttonColorPitch, Settings.COLOR_PITCH_DEFAULT);
                setButtonColor(R.id.buttonColorTempo, Settings.COLOR_TEMPO_DEFAULT);
                setButtonColor(R.id.buttonColorMetronome, Settings.COLOR_METRONOME_DEFAULT);
                setButtonColor(R.id.buttonColorTonic, Settings.COLOR_1_DEFAULT);
                setButtonColor(R.id.buttonColorSupertonic, Settings.COLOR_2_DEFAULT);
                setButtonColor(R.id.buttonColorMediant, Settings.COLOR_3_DEFAULT);
                setButtonColor(R.id.buttonColorSubdominant, Settings.COLOR_4_DEFAULT);
                setButtonColor(R.id.buttonColorDominant, Settings.COLOR_5_DEFAULT);
                setButtonColor(R.id.buttonColorSubtonic, Settings.COLOR_6_DEFAULT);
                setButtonColor(R.id.buttonColorLeading, Settings.COLOR_7_DEFAULT);
                setButtonColor(R.id.buttonColorSemitone, Settings.COLOR_SEMITONE_DEFAULT);
                for (int i = 0; i < buttonColorChromaticId.length; i++) {
                    // All twelve chromatic buttons get the same default colour.
                    setButtonColor(buttonColorChromaticId[i], Settings.COLOR_CHROMATIC_DEFAULT);
                }

                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onClick(View v) {
        // The cast assumes only ImageButtons use this activity as click listener; any other view
        // throws ClassCastException.
        ImageButton btnClicked = (ImageButton) v;

        // Opens the colour popup built from layout_color, handing it the clicked button, centred
        // over the whole window.
        PopupWindow popupWindow = new ColorPopupWindow(this, getLayoutInflater().inflate(R.layout.layout_color, null), btnClicked);
        popupWindow.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }
}
