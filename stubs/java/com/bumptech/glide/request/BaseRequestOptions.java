// Stand-in for Glide's BaseRequestOptions (com.bumptech.glide.request): the options shared by requests.
package com.bumptech.glide.request;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

@SuppressWarnings("unchecked")
public abstract class BaseRequestOptions<T extends BaseRequestOptions<T>> {
    protected int placeholderId;
    protected int errorId;
    protected int fallbackId;
    protected DiskCacheStrategy diskCacheStrategy = DiskCacheStrategy.AUTOMATIC;
    protected boolean isCircleCrop;
    protected int overrideWidth = -1;
    protected int overrideHeight = -1;

    public T placeholder(int resourceId) {
        placeholderId = resourceId;
        return (T) this;
    }

    public T error(int resourceId) {
        errorId = resourceId;
        return (T) this;
    }

    public T fallback(int resourceId) {
        fallbackId = resourceId;
        return (T) this;
    }

    public T diskCacheStrategy(DiskCacheStrategy strategy) {
        diskCacheStrategy = strategy;
        return (T) this;
    }

    public T circleCrop() {
        isCircleCrop = true;
        return (T) this;
    }

    public T override(int width, int height) {
        overrideWidth = width;
        overrideHeight = height;
        return (T) this;
    }

    /** Copies the options that are set in {@code o} onto these. */
    public T apply(BaseRequestOptions<?> o) {
        // An option counts as set only when it differs from its default (0, -1 or AUTOMATIC), so
        // apply never copies a default back; Glide tracks set options with flags and copies them
        // even when they equal the default.
        if (o.placeholderId != 0) {
            placeholderId = o.placeholderId;
        }
        if (o.errorId != 0) {
            errorId = o.errorId;
        }
        if (o.fallbackId != 0) {
            fallbackId = o.fallbackId;
        }
        if (o.diskCacheStrategy != DiskCacheStrategy.AUTOMATIC) {
            diskCacheStrategy = o.diskCacheStrategy;
        }
        if (o.isCircleCrop) {
            isCircleCrop = true;
        }
        if (o.overrideWidth != -1 || o.overrideHeight != -1) {
            overrideWidth = o.overrideWidth;
            overrideHeight = o.overrideHeight;
        }
        return (T) this;
    }
}
