// Stand-in for Glide's RequestManager (com.bumptech.glide): starts image requests for a URL or a resource id.
package com.bumptech.glide;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class RequestManager {
    private final Context mContext;

    RequestManager(Context context) {
        mContext = context;
    }

    public RequestBuilder<Drawable> load(String url) {
        return new RequestBuilder<>(mContext, url);
    }

    public RequestBuilder<Drawable> load(Integer resourceId) {
        return new RequestBuilder<>(mContext, resourceId);
    }
}
