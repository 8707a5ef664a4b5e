// Stands in for the shrunk name of Glide's RequestManager (4.8.0): a(model) is load; the builder it returns names
// apply and into a(...).
package com.bumptech.glide;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.widget.ImageView;

import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.target.ViewTarget;

public class j extends RequestManager {
    public j(@NonNull Glide glide, @NonNull Lifecycle lifecycle, @NonNull RequestManagerTreeNode treeNode,
             @NonNull Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    @NonNull
    @Override
    public <ResourceType> Builder<ResourceType> as(@NonNull Class<ResourceType> resourceClass) {
        return new Builder<>(glide, this, resourceClass, context);
    }

    public Builder<Drawable> a(String string) {
        return (Builder<Drawable>) load(string);
    }

    public Builder<Drawable> a(Integer resourceId) {
        return (Builder<Drawable>) load(resourceId);
    }

    public Builder<Drawable> a(Object model) {
        return (Builder<Drawable>) load(model);
    }

    /** Glide's RequestBuilder under its shrunk member names. */
    public static class Builder<TranscodeType> extends RequestBuilder<TranscodeType> {
        protected Builder(Glide glide, RequestManager requestManager, Class<TranscodeType> transcodeClass,
                          Context context) {
            super(glide, requestManager, transcodeClass, context);
        }

        public Builder<TranscodeType> a(@NonNull RequestOptions requestOptions) {
            return (Builder<TranscodeType>) apply(requestOptions);
        }

        public ViewTarget<ImageView, TranscodeType> a(@NonNull ImageView view) {
            return into(view);
        }

        public <Y extends Target<TranscodeType>> Y a(@NonNull Y target) {
            return into(target);
        }
    }
}
