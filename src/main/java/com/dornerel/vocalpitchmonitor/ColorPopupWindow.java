/*
 * Lets the user pick an opaque colour for an ImageButton in a popup. The constructor copies the
 * button's current colour into three channel bars and the preview. One shared listener then
 * redraws the preview from all three bars on every change. Only OK writes back, as a new
 * ColorDrawable on the button, and both OK and Cancel dismiss the popup.
 */
package com.dornerel.vocalpitchmonitor;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.SeekBar;

/**
 * The colour chooser. Its content, R.layout.layout_color, has red, green and blue bars that start
 * at the button's colour and a preview. OK gives the button the chosen colour; Cancel leaves it.
 */
public class ColorPopupWindow extends PopupWindow {

    public ColorPopupWindow(Context context, View contentView, final ImageButton button) {
        super(context);
        setContentView(contentView);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable, so the bars and buttons take input and Back closes the popup.
        setFocusable(true);

        final SeekBar seekBarRed = (SeekBar) contentView.findViewById(R.id.seekBarRed);
        final SeekBar seekBarGreen = (SeekBar) contentView.findViewById(R.id.seekBarGreen);
        final SeekBar seekBarBlue = (SeekBar) contentView.findViewById(R.id.seekBarBlue);
        final View viewPreview = contentView.findViewById(R.id.viewColorPreview);

        // The button must hold a ColorDrawable; any other drawable throws ClassCastException here.
        int color = getColor((ColorDrawable) button.getDrawable());
        seekBarRed.setProgress(Color.red(color));
        seekBarGreen.setProgress(Color.green(color));
        seekBarBlue.setProgress(Color.blue(color));
        // Set by hand because the listener is attached only further down, so the setProgress calls
        // above never redraw the preview.
        viewPreview.setBackgroundColor(color);

        SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Reads all three bars, not only the one that moved, and ignores fromUser.
                // Color.rgb always gives full alpha, so a translucent starting colour comes back
                // opaque.
                viewPreview.setBackgroundColor(Color.rgb(seekBarRed.getProgress(), seekBarGreen.getProgress(), seekBarBlue.getProgress()));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        seekBarRed.setOnSeekBarChangeListener(listener);
        seekBarGreen.setOnSeekBarChangeListener(listener);
        seekBarBlue.setOnSeekBarChangeListener(listener);

        contentView.findViewById(R.id.buttonColorOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Bars at 10, 20 and 30 give Color.rgb(10, 20, 30), which is 0xFF0A141E.
                button.setImageDrawable(new ColorDrawable(Color.rgb(seekBarRed.getProgress(), seekBarGreen.getProgress(), seekBarBlue.getProgress())));
                dismiss();
            }
        });
        contentView.findViewById(R.id.buttonColorCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public static int getColor(ColorDrawable drawable) {
        return drawable.getColor();
    }
}
