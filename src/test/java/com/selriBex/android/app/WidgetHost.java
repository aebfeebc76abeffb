package com.selriBex.android.app;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Plays the home screen's part for the widgets under Robolectric.
 */
public class WidgetHost {
    /**
     * What a widget shows: its texts in order, then which logo.
     */
    static String shows(View widget) {
        StringBuilder shown = new StringBuilder();
        for (int id : new int[] {R.id.speed1, R.id.speedUnit1, R.id.speed2, R.id.speedUnit2, R.id.temperature, R.id.humidity}) {
            TextView text = widget.findViewById(id);
            if (text != null) {
                shown.append(text.getText()).append(' ');
            }
        }
        ImageView logo = widget.findViewById(widget.findViewById(R.id.windcamLogo1) != null ? R.id.windcamLogo1 : R.id.windcamLogo2);
        boolean connected = logo.getDrawable().getConstantState()
                == widget.getContext().getDrawable(R.drawable.windcam_logo).getConstantState();
        return shown + (connected ? "connected" : "disconnected");
    }
}
