/*
 * Lays out a gallery icon in the top-left cell and avatar icons in a grid to its right, and
 * reports taps through Callback. setAvatars adds one ImageView per avatar and records which avatar
 * each view stands for. onMeasure derives the cell size and row count from the width, and onLayout
 * places the children using those same fields. onClick maps the tapped view back to its avatar,
 * and the host dialog reads the gallery icon's centre to aim its help overlay.
 */
package com.meldeza.pf.dialogs.person;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.meldeza.common.Utils;
import com.meldeza.common.ui.UI;
import com.meldeza.pf.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AvatarGridView extends ViewGroup implements View.OnClickListener {
    public interface Callback {
        void getFromGallery();
        void setAvatar(PersonAvatar avatar);
    }

    private int padding;

    private ImageView ivFromGallery;

    private List<ImageView> ivAvatarList;

    private Map<ImageView, PersonAvatar> avatarMap;

    private Callback callback;

    private int iconSize;

    private int rows = 1;

    /**
     * Avatar columns only; one extra column on the left holds the gallery icon, so the width is
     * split columns + 1 ways.
     */
    private int columns = 3;

    public AvatarGridView(Context context) {
        this(context, null);
    }

    public AvatarGridView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AvatarGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        ivFromGallery = new ImageView(context);
        ivFromGallery.setImageResource(R.drawable.icon_gallery);
        ivFromGallery.setId(R.id.get_from_gallery);
        ivFromGallery.setOnClickListener(this);
        addView(ivFromGallery);
        // Inset on every side of each cell, so each icon's side is iconSize minus twice this.
        padding = Utils.dpToPx(16);
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void setAvatars(List<PersonAvatar> avatars) {
        // A null list leaves the existing avatar views untouched; the map is the only link from a
        // tapped view back to its avatar.
        if (avatars != null) {
            ivAvatarList = new ArrayList<>();
            avatarMap = new HashMap<>();
            for (PersonAvatar avatar : avatars) {
                ImageView iv = new ImageView(getContext());
                iv.setImageResource(avatar.getResId());
                iv.setOnClickListener(this);
                addView(iv);
                ivAvatarList.add(iv);
                avatarMap.put(iv, avatar);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        // For example, a 1080 px width gives 1080/4 = 270 px cells.
        iconSize = parentWidth/(columns + 1);
        int rows = 1;
        if (ivAvatarList != null) {
            // Ceiling division with at least one row: 7 avatars over 3 columns gives 2 + 1 = 3
            // rows, so 270 px cells make the view 810 px tall; with no avatars there is still one
            // row for the gallery icon.
            rows = Math.max(1, ivAvatarList.size()/columns + (ivAvatarList.size() % columns == 0 ? 0 : 1));
        }
        this.rows = rows;
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(rows*iconSize, MeasureSpec.EXACTLY));

        ivFromGallery.measure(MeasureSpec.makeMeasureSpec(iconSize - 2*padding, MeasureSpec.EXACTLY),
                              MeasureSpec.makeMeasureSpec(iconSize - 2*padding, MeasureSpec.EXACTLY));

        if (ivAvatarList != null) {
            for (ImageView iv: ivAvatarList) {
                iv.measure(MeasureSpec.makeMeasureSpec(iconSize - 2*padding, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(iconSize - 2*padding, MeasureSpec.EXACTLY));
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        ivFromGallery.layout(padding, padding, iconSize - padding, iconSize - padding);

        if (ivAvatarList != null) {
            int n = ivAvatarList.size();
            for (int i = 0; i < n; i++) {
                // Avatar i sits at row i/columns and col i%columns, shifted right one cell: i = 4
                // gives row 1, col 1, so its left edge is 2*270 + padding.
                int row = i/columns;
                int col = i - row*columns;
                ImageView iv = ivAvatarList.get(i);
                iv.layout(col*iconSize + iconSize + padding, row*iconSize + padding, (col + 1)*iconSize + iconSize - padding, (row + 1)*iconSize - padding);
            }
        }
    }

    @Override
    public void onClick(View v) {
        UI.safeClick(() -> {
            // The gallery icon is recognised by its id; any other tapped child is looked up in
            // avatarMap.
            if (v.getId() == R.id.get_from_gallery) {
                if (callback != null) {
                    callback.getFromGallery();
                }
            } else {
                PersonAvatar config = avatarMap.get(v);
                if (config != null & callback != null) {
                    callback.setAvatar(config);
                }
            }
        });
    }

    public Point getHelpTargetPositionXY() {
        // Centre of the gallery icon in this view's coordinates, taken from its laid-out position
        // and size, so it only has meaning after layout.
        int x = (int)ivFromGallery.getX() + ivFromGallery.getWidth()/2;
        int y = (int)ivFromGallery.getY() + ivFromGallery.getHeight()/2;
        return new Point(x, y);
    }

}
