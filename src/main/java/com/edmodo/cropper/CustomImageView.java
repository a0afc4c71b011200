/*
 * A compound view that inflates a layout holding a crop view plus Select and Crop buttons, and
 * turns button taps into integer event codes for one registered listener. Select opens a list
 * dialog whose choice becomes the camera or gallery code, while Crop sends the crop code. Images
 * go in through SetImage and come out through GetCroppedImage. The Crop button's enabled state
 * follows whether an image is loaded.
 */
package com.edmodo.cropper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

@Deprecated
public class CustomImageView extends RelativeLayout {

    private CropImageView cropImageView;
    private Button btnSelect, btnCrop;

    /**
     * Null until setEventListener is called, and each dispatch checks for null, so taps before
     * registration are silently dropped.
     */
    private onUserEvent mListener;

    /**
     * Event codes handed to onSendEvent; the listener tells the three user actions apart by these
     * values.
     */
    public static final int SELECT_IMG_FROM_CAMERA = 100;
    public static final int SELECT_IMG_FROM_GALLERY = 101;
    public static final int CROP_IMG = 102;

    public void setEventListener(onUserEvent mListener) {
        this.mListener = mListener;
    }

    public interface onUserEvent {
        void onSendEvent(int nEvent);
    }

    /**
     * Both constructors take an AttributeSet and both run initControl.
     */
    public CustomImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initControl(context);
    }

    public CustomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initControl(context);
    }

    private void initControl(Context context) {
        // In the layout editor nothing is inflated, so the view and button fields stay null.
        if (isInEditMode())
        {
            return;
        }
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.custom_crop_image_view, this);
        cropImageView = (CropImageView) findViewById(R.id.cropImageView1);
        btnSelect = (Button) findViewById(R.id.btnSelect);
        btnCrop = (Button) findViewById(R.id.btnCrop);

        // OnClickListener to handle click on Select button
        btnSelect.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        getContext());
                builder.setTitle(getContext().getString(R.string.select_source_image));
                builder.setItems(R.array.list_sources,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
                                // The index follows the order of the list_sources array: 0 sends
                                // the camera code, 1 the gallery code, and any other index sends
                                // nothing.
                                switch (item) {
                                    case 0:
                                        // Take photo from camera
                                        if (mListener != null) mListener.onSendEvent(SELECT_IMG_FROM_CAMERA);
                                        break;
                                    case 1:
                                        // Select photo from gallery
                                        if (mListener != null) mListener.onSendEvent(SELECT_IMG_FROM_GALLERY);
                                        break;
                                }
                            }
                        });

                builder.create().show();
            }
        });
        // OnClickListener to handle click on Crop button
        btnCrop.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mListener != null) mListener.onSendEvent(CROP_IMG);
            }
        });
        // Posting defers the check until the crop view has processed its queued work, so Crop
        // starts disabled when no bitmap is present.
        cropImageView.post(new Runnable() {
            @Override
            public void run() {
                btnCrop.setEnabled(cropImageView.getBitmap() == null ? false : true);
            }
        });
    }

    /**
     * Loading any image enables Crop.
     */
    public void SetImage(Bitmap bitmap) {
        cropImageView.setImageBitmap(bitmap);
        btnCrop.setEnabled(true);
    }

    public void SetImage(int resource) {
        cropImageView.setImageResource(resource);
        btnCrop.setEnabled(true);
    }

    /**
     * Delegates to the crop view, so the result reflects its current crop window.
     */
    public Bitmap GetCroppedImage() {
        return cropImageView.getCroppedImage();
    }
}
