/*
 * Binds a Headers object to a full-width banner image, choosing the image by device type and
 * orientation, and tags the banner with the header's link.
 */
package unnamed;

import android.app.Activity;
import android.content.res.Configuration;
import android.net.Uri;
import android.view.View;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.common.Priority;
import com.facebook.imagepipeline.request.ImageRequest;

import com.valnomex.whitelabel.managers.store.model.Headers;
import com.valnomex.whitelabel.views.WrapContentDraweeView;

public class HeaderHolder extends BindableViewHolder {

    private WrapContentDraweeView cover;

    public HeaderHolder(View itemView) {
        super(itemView);
        cover = (WrapContentDraweeView) itemView;
    }

    @Override
    public void bind(final Object obj, final Activity activity) {
        if (obj instanceof Headers) {
            final Headers headers = (Headers) obj;

            String coverUrl = null;
            String cloneUrl = null;

            // Tablets get the image for the current orientation and prefetch the other one to the
            // disk cache at low priority, so after a rotation it can load from disk; phones use
            // the single image URL and prefetch nothing.
            if (DeviceUtils.isTablet(activity)) {
                int orientation = activity.getResources().getConfiguration().orientation;

                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    coverUrl = headers.getPortraitImageUrl();
                    cloneUrl = headers.getLandscapeImageUrl();
                } else {
                    coverUrl = headers.getLandscapeImageUrl();
                    cloneUrl = headers.getPortraitImageUrl();
                }
            } else {
                coverUrl = headers.getImageUrl();
            }

            // A null URL leaves whatever image a recycled banner showed before.
            if (coverUrl != null) {
                cover.setImageURI(Uri.parse(coverUrl));
            }

            if (cloneUrl != null) {
                Fresco.getImagePipeline().prefetchToDiskCache(ImageRequest.fromUri(cloneUrl), cover, Priority.LOW);
            }
            // The link is set as the tag even when no image URL was found.
            cover.setTag(headers.getLink());
        }
    }
}
