/*
 * A single layer of toolbar content, inflated from a layout with a navigation button frame and
 * left and right linear regions. setElements replaces all three regions' contents, and clear
 * empties them. Toolbar stacks two of these and cross-fades between them.
 */
package com.meldeza.common.ui.widgetsex.toolbar;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.meldeza.common.R;

import java.util.List;

class ElementsLayer extends FrameLayout
{
    private FrameLayout navButtonFrame;
    private LinearLayout leftRegion;
    private LinearLayout rightRegion;

    ElementsLayer(Context context)
    {
        super(context);

        // Inflated into this view; the three lookups below depend on these ids existing in that
        // layout.
        inflate(context, R.layout.__cm_toolbar_layer, this);

        navButtonFrame = (FrameLayout) findViewById(R.id.nav_btn_frame);
        leftRegion = (LinearLayout) findViewById(R.id.left_region);
        rightRegion = (LinearLayout) findViewById(R.id.right_region);
    }

    /**
     * Each region is emptied first, so repeated calls replace rather than add. A null nav button
     * puts an empty ToolbarImage in the frame, and null lists are skipped. Android's addView
     * throws if an element still has a parent, so elements must not be attached elsewhere when
     * passed in.
     */
    void setElements(ToolbarElement navButton, List<ToolbarElement> leftRegionElements, List<ToolbarElement> rightRegionElements)
    {
        navButtonFrame.removeAllViews();
        leftRegion.removeAllViews();
        rightRegion.removeAllViews();

        if(navButton != null)
        {
            navButtonFrame.addView(navButton);
        }
        else
        {
            navButtonFrame.addView(new ToolbarImage(getContext()));
        }

        if(leftRegionElements != null)
        {
            for (ToolbarElement e : leftRegionElements)
            {
                // Each element wraps its width and fills the region's height.
                e.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
                leftRegion.addView(e);
            }
        }

        if(rightRegionElements != null)
        {
            for (ToolbarElement e : rightRegionElements)
            {
                e.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
                rightRegion.addView(e);
            }
        }
    }

    /**
     * Unlike setElements, no placeholder is added to the nav frame. This releases the elements so
     * another layer can take them.
     */
    void clear()
    {
        navButtonFrame.removeAllViews();
        leftRegion.removeAllViews();
        rightRegion.removeAllViews();
    }
}
