/*
 * A placeholder fragment that leaves the toolbar alone and builds, in code, a full-size frame
 * holding one centered label showing a number.
 */
package com.meldeza.pf.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.meldeza.common.ui.widgetsex.toolbar.Toolbar;

import java.util.Random;

public class EmptyFragment extends FragmentWithToolbar {
    @Override
    protected String getFragmentName() {
        // This name is sent with the close event when exit is called.
        return "EmptyFragment";
    }

    /**
     * Leaves the toolbar unchanged.
     */
    @Override
    protected void cfgToolbarByFragment(Toolbar toolbar, long duration) {

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is built in code rather than from a layout resource, and the frame fills its
        // parent.
        FrameLayout layout = new FrameLayout(getContext());
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        TextView tv = new TextView(getContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        tv.setLayoutParams(params);
        // Random is seeded with a fixed value, so every instance shows the same first number.
        tv.setText(String.valueOf(new Random(0xFF).nextInt()));
        layout.addView(tv);
        return layout;
    }
}
