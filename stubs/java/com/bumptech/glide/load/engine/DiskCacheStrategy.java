// Stand-in for Glide's DiskCacheStrategy (com.bumptech.glide.load.engine): whether fetched data is kept on disk.
package com.bumptech.glide.load.engine;

import com.bumptech.glide.load.DataSource;

public final class DiskCacheStrategy {
    public static final DiskCacheStrategy ALL = new DiskCacheStrategy();
    public static final DiskCacheStrategy AUTOMATIC = new DiskCacheStrategy();

    private DiskCacheStrategy() {
    }

    public boolean isDataCacheable(DataSource dataSource) {
        return dataSource == DataSource.REMOTE;
    }
}
