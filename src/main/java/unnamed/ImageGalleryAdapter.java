/*
 * Pager adapter for a gallery of images with captions. instantiateItem inflates one frame per
 * position and binds the caption text right away. It then waits for the first layout pass so that
 * Fresco can request the image at the view's measured size. Tapping a frame fades its caption out
 * or back in. setItems supplies the items, ignores null and notifies the pager through refresh,
 * and context must be set by a subclass before any page is created.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.valnomex.helsingborgsdagblad.R;

import java.util.List;

public class ImageGalleryAdapter extends PagerAdapter {

    protected Context context;
    private List<GalleryImage> items;

    /**
     * Fades from opaque to transparent over 250 ms with an accelerating curve. Visibility changes
     * only when the animation ends, so the holder still reads as VISIBLE during the fade, and a
     * second tap in that time starts another fade-out.
     */
    private void fadeOut(final View target){
        AlphaAnimation fadeOut = new AlphaAnimation(1f, 0f);
        fadeOut.setDuration(250);
        fadeOut.setInterpolator(new AccelerateInterpolator());
        fadeOut.setAnimationListener(new AnimationEndListener(){
            @Override
            public void onAnimationEnd(Animation animation) {
                target.setVisibility(View.INVISIBLE);
            }
        });

        target.startAnimation(fadeOut);
    }

    /**
     * A lone title is shown in the description view, which allows up to 4 lines, not in the
     * one-line title view. For example, title "Harbour" with an empty description hides the title
     * view and puts "Harbour" in the description view. When both are empty the whole holder
     * becomes GONE, and the tap handler then never shows it. Both text views are first reset to
     * visible with their line limits, and the branches below then hide what is not needed.
     */
    private void bindCaption(final LinearLayout captionHolder, final GalleryImage image){
        String title = image.getTitle();
        boolean hasTitle = !TextUtils.isEmpty(title);

        String description = image.getDescription();
        boolean hasDescription = !TextUtils.isEmpty(description);

        TextView captionTitle = (TextView) captionHolder.findViewById(R.id.caption_title);
        TextView captionDescription = (TextView) captionHolder.findViewById(R.id.caption_description);

        captionTitle.setVisibility(View.VISIBLE);
        captionTitle.setMaxLines(1);
        captionTitle.setSingleLine(true);
        captionDescription.setVisibility(View.VISIBLE);
        captionDescription.setSingleLine(false);
        captionDescription.setMaxLines(4);

        if (!hasTitle && !hasDescription)
            captionHolder.setVisibility(View.GONE);
        else
            captionHolder.setVisibility(View.VISIBLE);

        if (hasTitle && hasDescription){
            captionTitle.setText(title);
            captionDescription.setText(description);
        } else if (hasTitle){
            captionTitle.setVisibility(View.GONE);
            captionDescription.setText(title);
        } else if (hasDescription){
            captionTitle.setVisibility(View.GONE);
            captionDescription.setText(description);
        }
    }

    /**
     * Fades from transparent to opaque over 250 ms with a decelerating curve; the tap handler
     * calls it only for an INVISIBLE holder, which is marked VISIBLE when the animation ends.
     */
    private void fadeIn(final View target){
        AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
        fadeIn.setDuration(250);
        fadeIn.setInterpolator(new DecelerateInterpolator());
        fadeIn.setAnimationListener(new AnimationEndListener(){
            @Override
            public void onAnimationEnd(Animation animation) {
                target.setVisibility(View.VISIBLE);
            }
        });

        target.startAnimation(fadeIn);
    }

    /**
     * A null list keeps the current items and sends no notification; the same list object is
     * stored, not copied.
     */
    public ImageGalleryAdapter setItems(List<GalleryImage> items) {
        if (items != null) {
            this.items = items;
            refresh();
        }

        return this;
    }

    public void refresh() {
        this.notifyDataSetChanged();
    }

    @Override
    public void destroyItem(ViewGroup view, int position, Object object) {
        view.removeView((FrameLayout) object);
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {
        // Stays null if inflating, adding to the container or anything else in the outer try
        // throws, and null is then returned as the page object.
        FrameLayout itemView = null;

        try {
            final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            itemView = (FrameLayout)inflater.inflate(R.layout.holder_article_gallery_image, container, false);
            final SimpleDraweeView image = (SimpleDraweeView) itemView.findViewById(R.id.image);
            final LinearLayout captionHolder = (LinearLayout) itemView.findViewById(R.id.caption_holder);

            try {
                // items.get throws for a position outside the list; that is caught below, and the
                // frame is still added without an image or caption.
                final GalleryImage caption = items.get(position);
                itemView.setTag(caption.getId());
                // The view's width and height are zero until it is laid out, so the image request
                // waits for the first global layout.
                final ViewTreeObserver observer = image.getViewTreeObserver();
                observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        // The listener removes itself on its first call, so each page requests its
                        // image only once. removeOnGlobalLayoutListener exists from Jelly Bean on,
                        // and older releases use removeGlobalOnLayoutListener.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            image.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        } else {
                            image.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }

                        try{
                            // request the image at the view's laid-out size
                            final ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(caption.getImageUrl())).setResizeOptions(new ResizeOptions(image.getWidth(), image.getHeight())).build();
                            // Passing the current controller lets Fresco reuse it where it can,
                            // instead of always building a new one.
                            final DraweeController controller = Fresco.newDraweeControllerBuilder().setOldController(image.getController())
                                    .setImageRequest(request)
                                    .build();
                            image.setController(controller);
                        } catch (Exception e){
                            Logger.warn(e);
                        }
                    }
                });

                // Runs at once, before the image arrives, so the caption shows as soon as the page
                // is added.
                this.bindCaption(captionHolder, caption);

            } catch (Exception e){
                Logger.error(e);
            }

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A GONE holder has no text, so taps do nothing; otherwise a VISIBLE holder
                    // fades out and an INVISIBLE one fades in.
                    if (captionHolder.getVisibility() != View.GONE){
                        if (captionHolder.getVisibility() == View.VISIBLE){
                            fadeOut(captionHolder);
                        } else {
                            fadeIn(captionHolder);
                        }
                    }
                }
            });
            container.addView(itemView);
        } catch (Exception e){
            Logger.error(e);
            itemView = null;
        }

        return itemView;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Pages are matched by equality with the FrameLayout returned from instantiateItem.
        return view.equals(object);
    }
}
