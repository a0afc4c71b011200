/*
 * Lazily created singleton that loads bitmaps from uris through an LRU cache. Keys are a prefix
 * plus the uri, so the plain bitmap and the rounded crop of one uri are cached separately. init
 * must supply a Context before either getter runs, since both load through it and fall back to the
 * icon_photo resource when the uri yields nothing.
 */
package com.meldeza.pf.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import com.meldeza.common.Utils;
import com.meldeza.common.util.DrawUtils;
import com.meldeza.pf.App;
import com.meldeza.pf.R;

public final class ImageCache {

    /**
     * volatile is what lets the double-checked locking in getInstance publish a fully built
     * instance to other threads.
     */
    private volatile static ImageCache instance;

    public static ImageCache getInstance() {
        ImageCache localInstance = instance;
        if (localInstance == null) {
            synchronized (ImageCache.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new ImageCache();
                }
            }
        }
        return localInstance;
    }

    private static String basePrefix = "I";
    private static String roundPrefix = "R";

    private LruCache<String, Bitmap> mCache;
    private Context context;

    public void init(Context context) {

        this.context = context;

    }

    private ImageCache() {
        // Capacity is 3 * 1024 units of sizeOf, which counts whole kilobytes, so about 3 MB; a 100
        // x 100 ARGB_8888 bitmap is 40000 bytes and counts as 39.
        mCache = new LruCache<String, Bitmap>(3 * 1024) {

            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount() / 1024;
            }
        };

    }

    public Bitmap getBitmap(String uri) {

        String key = basePrefix + uri;
        Bitmap bitmap = mCache.get(key);

        if (bitmap == null) {
            Bitmap source = Utils.getBitmapFromUri(context, uri);

            if (source == null) {
                source = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_photo);
            }

            bitmap = source;
            // The fallback icon is cached under this uri too, so later calls do not retry the
            // load.
            mCache.put(key, bitmap);
        }

        return bitmap;

    }


    public Bitmap getRoundBitmap(String uri) {

        String key = roundPrefix + uri;

        Bitmap bitmap = mCache.get(key);

        if (bitmap == null) {

            Bitmap source = Utils.getBitmapFromUri(context, uri);

            if (source == null) {
                App.SystemLog("ImageCache source is null");
                source = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_photo);
            }

            bitmap = DrawUtils.getRoundedCroppedBitmap(source);

            mCache.put(key, bitmap);

        }

        return bitmap;

    }
}
