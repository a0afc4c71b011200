/*
 * Grid of tappable color swatches built row by row. Each addLine call appends a horizontal row to
 * this vertical layout and fills it with one ColorMarker per color string. Every marker sends its
 * clicks to this palette, which reads the marker's color and forwards it to the optional
 * OnMarkerPressListener. In edit mode the constructor adds five sample rows so the layout preview
 * shows content.
 */
package com.meldeza.common.ui.color;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.meldeza.common.Utils;

import java.util.HashSet;
import java.util.Set;

public class ColorPalette extends LinearLayout implements View.OnClickListener {
    private OnMarkerPressListener onMarkerPressListener;
    private Set<ColorMarker> markers;
    private int padding;
    private int markerSize;

    public ColorPalette(Context context) {
        this(context, null);
    }

    public ColorPalette(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColorPalette(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
        markers = new HashSet<>();
        // Markers are 36 dp square with 2 dp of padding above and below in each row.
        markerSize = Utils.dpToPx(context, 36);
        padding = Utils.dpToPx(context, 2);

        if (isInEditMode()) {
            addLine(new String[]{"#CCCCCC", "#FF0000", "#FFAAEE", "#FF00FF", "#00AAEE", "#110111"});
            addLine(new String[]{"#FFAAEE", "#FF00FF", "#00AAEE", "#110111", "#CCCCCC", "#FF0000"});
            addLine(new String[]{"#CCCCCC", "#FF0000", "#FFAAEE", "#FF00FF", "#00AAEE", "#110111"});
            addLine(new String[]{"#FFAAEE", "#FF00FF", "#00AAEE", "#110111", "#CCCCCC", "#FF0000"});
            addLine(new String[]{"#CCCCCC", "#FF0000", "#FFAAEE", "#FF00FF", "#00AAEE", "#110111"});
        }
    }

    public void setOnMarkerPressListener(OnMarkerPressListener onMarkerPressListener) {
        this.onMarkerPressListener = onMarkerPressListener;
    }

    public void addLine(String[] colorVals){
        Context context = getContext();
        LinearLayout lineLayout = new LinearLayout(context);
        lineLayout.setOrientation(HORIZONTAL);
        // Row height is the marker size plus padding on both sides; with 36 dp markers and 2 dp
        // padding, that is 40 dp.
        lineLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, markerSize + 2 * padding));

        // new line
        addView(lineLayout);

        // An empty array still adds a row of full height with no markers.
        for (String colorVal : colorVals) {
            FrameLayout markerRaiser = new FrameLayout(context);

            // A zero width with weight 1 splits the row evenly. Six colors each get a sixth of the
            // width, while the marker inside stays fixed size and centered.
            LayoutParams params = new LayoutParams(0, LayoutParams.MATCH_PARENT);
            params.weight = 1;
            markerRaiser.setLayoutParams(params);
            lineLayout.addView(markerRaiser);

            // new marker
            ColorMarker marker = new ColorMarker(context);
            // Color.parseColor throws IllegalArgumentException for an unrecognized string; by then
            // the row and earlier markers are already added.
            marker.setMarkerColor(Color.parseColor(colorVal));
            FrameLayout.LayoutParams params_marker = new FrameLayout.LayoutParams(markerSize, markerSize);
            params_marker.gravity = Gravity.CENTER;
            marker.setLayoutParams(params_marker);
            marker.setOnClickListener(this);
            markerRaiser.addView(marker);
        }
    }

    public void reset() {
        // Removes every row, including the edit-mode samples; the listener stays registered.
        removeAllViews();
    }

    @Override
    public void onClick(View view) {
        // The cast holds because addLine sets this listener only on ColorMarker views.
        int color = ((ColorMarker) view).getMarkerColor();
        if (onMarkerPressListener != null) {
            onMarkerPressListener.onPress(color);
        }
    }

    public interface OnMarkerPressListener {
        void onPress(int markerColor);
    }
}
