// Stand-in for Glide's Target (com.bumptech.glide.request.target): what a load is put into.
package com.bumptech.glide.request.target;

public interface Target<R> {
    /** Asks for the image at its own size, unscaled. */
    int SIZE_ORIGINAL = Integer.MIN_VALUE;
}
