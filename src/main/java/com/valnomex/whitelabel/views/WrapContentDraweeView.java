/*
 * Loads images through Fresco and, once an intermediate or final image is known, sets the view's
 * aspect ratio to the image's width over height. Layout then derives the wrap_content side from
 * the fixed side.
 */
package com.valnomex.whitelabel.views;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.util.AttributeSet;

import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;

/**
 * A SimpleDraweeView that takes the aspect ratio of the image it loads, so a view with one side
 * set to wrap_content fits the image.
 */
public class WrapContentDraweeView extends SimpleDraweeView {

    /**
     * One listener is shared by every controller this view builds. Both callbacks resize, so a
     * low-resolution preview already gives the right shape before the final image arrives.
     */
    private final ControllerListener<ImageInfo> listener = new BaseControllerListener<ImageInfo>() {
        @Override
        public void onIntermediateImageSet(String id, ImageInfo imageInfo) {
            updateAspectRatio(imageInfo);
        }

        @Override
        public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable animatable) {
            updateAspectRatio(imageInfo);
        }
    };

    public WrapContentDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** setImageURI(Uri) and setImageURI(String) come here too. */
    @Override
    @SuppressWarnings("unchecked")
    public void setImageURI(Uri uri, Object callerContext) {
        // setOldController lets Fresco reuse the current controller where it can, instead of
        // replacing it on every load.
        setController(getControllerBuilder()
                .setControllerListener(listener)
                .setCallerContext(callerContext)
                .setUri(uri)
                .setOldController(getController())
                .build());
    }

    private void updateAspectRatio(ImageInfo imageInfo) {
        // Unknown or zero sizes are skipped so no infinite or NaN ratio is set. For example, an
        // 800×600 image gives 1.333.
        if (imageInfo != null && imageInfo.getWidth() > 0 && imageInfo.getHeight() > 0) {
            setAspectRatio((float) imageInfo.getWidth() / imageInfo.getHeight());
        }
    }
}
