// Stand-in for Glide's RequestBuilder (com.bumptech.glide): loads a URL or a resource id into an ImageView.
package com.bumptech.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A URL is fetched over HTTP (or from the disk cache) and decoded on a background thread, then set on
 * the view on the main thread; a resource id is set directly.
 */
public class RequestBuilder<TranscodeType> extends BaseRequestOptions<RequestBuilder<TranscodeType>> {
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(4, r -> {
        Thread thread = new Thread(r, "glide-source");
        thread.setDaemon(true);
        return thread;
    });
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    // The latest request per view; an older request that finishes later is dropped.
    private static final Map<ImageView, Target<?>> CURRENT = new WeakHashMap<>();

    private final Context mContext;
    private final Object mModel;
    private RequestListener<TranscodeType> mListener;

    RequestBuilder(Context context, Object model) {
        mContext = context;
        mModel = model;
    }

    public RequestBuilder<TranscodeType> listener(RequestListener<TranscodeType> listener) {
        mListener = listener;
        return this;
    }

    /**
     * This runs on any thread here, whereas Glide throws IllegalArgumentException when
     * into(ImageView) is called off the main thread.
     */
    public Target<TranscodeType> into(final ImageView view) {
        final Target<TranscodeType> target = new Target<TranscodeType>() {
        };
        CURRENT.put(view, target);
        if (mModel == null) {
            onFailed(view, target, new GlideException("Received null model"));
            return target;
        }
        if (placeholderId != 0) {
            view.setImageResource(placeholderId);
        }
        // A resource id is turned into a drawable at once on the calling thread and override is
        // not applied to it, whereas Glide loads a resource like any other model, in the
        // background and at the requested size.
        if (mModel instanceof Integer) {
            Drawable drawable = mContext.getDrawable((Integer) mModel);
            if (isCircleCrop && drawable instanceof BitmapDrawable) {
                drawable = new BitmapDrawable(mContext.getResources(), circle(((BitmapDrawable) drawable).getBitmap()));
            }
            onReady(view, target, drawable, DataSource.LOCAL);
            return target;
        }
        final String url = (String) mModel;
        EXECUTOR.execute(() -> {
            try {
                DataSource[] source = new DataSource[1];
                Bitmap bitmap = transform(decode(fetch(url, source)));
                MAIN.post(() -> onReady(view, target, new BitmapDrawable(view.getResources(), bitmap), source[0]));
            } catch (Exception e) {
                MAIN.post(() -> onFailed(view, target, new GlideException("Failed to load resource", e)));
            }
        });
        return target;
    }

    private byte[] fetch(String url, DataSource[] source) throws Exception {
        File cached = null;
        if (diskCacheStrategy.isDataCacheable(DataSource.REMOTE)) {
            StringBuilder key = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(url.getBytes("UTF-8"))) {
                key.append(Integer.toHexString((b & 0xff) | 0x100).substring(1));
            }
            cached = new File(new File(mContext.getCacheDir(), "image_manager_disk_cache"), key.toString());
            if (cached.isFile()) {
                source[0] = DataSource.DATA_DISK_CACHE;
                return Files.readAllBytes(cached.toPath());
            }
        }
        URLConnection connection = new URL(url).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        }
        byte[] bytes = out.toByteArray();
        if (cached != null) {
            cached.getParentFile().mkdirs();
            try (FileOutputStream file = new FileOutputStream(cached)) {
                file.write(bytes);
            }
        }
        source[0] = DataSource.REMOTE;
        return bytes;
    }

    private static Bitmap decode(byte[] bytes) throws GlideException {
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (bitmap == null) {
            throw new GlideException("Failed to decode image data of " + bytes.length + " bytes");
        }
        return bitmap;
    }

    private Bitmap transform(Bitmap bitmap) {
        // Without override the bitmap keeps its full decoded size, whereas Glide by default sizes
        // the load to the ImageView's measured size.
        if (overrideWidth > 0 && overrideHeight > 0
                && (bitmap.getWidth() > overrideWidth || bitmap.getHeight() > overrideHeight)) {
            float scale = Math.min(overrideWidth / (float) bitmap.getWidth(), overrideHeight / (float) bitmap.getHeight());
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        }
        return isCircleCrop ? circle(bitmap) : bitmap;
    }

    private static Bitmap circle(Bitmap source) {
        int size = Math.min(source.getWidth(), source.getHeight());
        Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix matrix = new Matrix();
        matrix.setTranslate(-(source.getWidth() - size) / 2f, -(source.getHeight() - size) / 2f);
        shader.setLocalMatrix(matrix);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(shader);
        new Canvas(result).drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return result;
    }

    @SuppressWarnings("unchecked")
    private void onReady(ImageView view, Target<TranscodeType> target, Drawable drawable, DataSource dataSource) {
        if (CURRENT.get(view) != target) {
            return;
        }
        CURRENT.remove(view);
        if (mListener == null || !mListener.onResourceReady((TranscodeType) drawable, mModel, target, dataSource, true)) {
            view.setImageDrawable(drawable);
        }
    }

    private void onFailed(ImageView view, Target<TranscodeType> target, GlideException e) {
        if (CURRENT.get(view) != target) {
            return;
        }
        CURRENT.remove(view);
        if (mListener == null || !mListener.onLoadFailed(e, mModel, target, true)) {
            int id = mModel == null && fallbackId != 0 ? fallbackId : errorId != 0 ? errorId : placeholderId;
            if (id != 0) {
                view.setImageResource(id);
            }
        }
    }
}
