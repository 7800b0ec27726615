// Stand-in for Glide (com.bumptech.glide): Glide.with(context) hands out a RequestManager.
package com.bumptech.glide;

import android.app.Activity;
import android.content.Context;

public final class Glide {
    private Glide() {
    }

    public static RequestManager with(Context context) {
        if (context instanceof Activity && ((Activity) context).isDestroyed()) {
            throw new IllegalArgumentException("You cannot start a load for a destroyed activity");
        }
        // Each call makes a new manager and lets a null context through, while Glide reuses
        // managers and rejects null.
        return new RequestManager(context);
    }
}
