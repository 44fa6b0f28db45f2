/*
 * Wraps a Glide RequestManager, holding the request being built in mutable fields. load sets the
 * type request and the drawable builder. asBitmap derives a bitmap builder, after which every
 * option and into go to that builder instead of the drawable one. load must come first, because
 * asBitmap and every option use the builders it sets.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.BitmapRequestBuilder;
import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

/**
 * The app's image loader: with(context).load(...)[.asBitmap()][.options...].into(imageView). Glide does
 * the loading; this class keeps the one request being built and hands each call on to it.
 */
public class ImageLoader {

    private final RequestManager requestManager;
    /**
     * Kept apart from drawableRequest because asBitmap exists on DrawableTypeRequest, not on
     * DrawableRequestBuilder.
     */
    private DrawableTypeRequest<?> typeRequest;
    private DrawableRequestBuilder<?> drawableRequest;
    /**
     * Null until asBitmap is called; once set, it takes precedence in every option and in into.
     */
    private BitmapRequestBuilder<?, Bitmap> bitmapRequest;

    private ImageLoader(RequestManager requestManager) {
        this.requestManager = requestManager;
    }

    /**
     * Each call builds a fresh loader, so separate requests never share builder state.
     */
    public static ImageLoader with(Context context) {
        return new ImageLoader(Glide.with(context));
    }

    public ImageLoader load(String url) {
        typeRequest = requestManager.load(url);
        drawableRequest = typeRequest;
        return this;
    }

    public ImageLoader load(Uri uri) {
        typeRequest = requestManager.load(uri);
        drawableRequest = typeRequest;
        return this;
    }

    public ImageLoader loadUri(Uri uri) {
        return load(uri);
    }

    public ImageLoader asBitmap() {
        // Options applied before this call stay on the drawable builder and are not carried over,
        // so asBitmap belongs directly after load.
        bitmapRequest = typeRequest.asBitmap();
        return this;
    }

    public ImageLoader override(int width, int height) {
        // The field is reassigned because each Glide option returns the builder that later calls
        // must continue from.
        if (bitmapRequest != null) {
            bitmapRequest = bitmapRequest.override(width, height);
        } else {
            drawableRequest = drawableRequest.override(width, height);
        }
        return this;
    }

    public ImageLoader diskCacheStrategy(DiskCacheStrategy strategy) {
        if (bitmapRequest != null) {
            bitmapRequest = bitmapRequest.diskCacheStrategy(strategy);
        } else {
            drawableRequest = drawableRequest.diskCacheStrategy(strategy);
        }
        return this;
    }

    public ImageLoader centerCrop() {
        if (bitmapRequest != null) {
            bitmapRequest = bitmapRequest.centerCrop();
        } else {
            drawableRequest = drawableRequest.centerCrop();
        }
        return this;
    }

    public ImageLoader placeholder(int resId) {
        if (bitmapRequest != null) {
            bitmapRequest = bitmapRequest.placeholder(resId);
        } else {
            drawableRequest = drawableRequest.placeholder(resId);
        }
        return this;
    }

    public void into(ImageView imageView) {
        if (bitmapRequest != null) {
            bitmapRequest.into(imageView);
        } else {
            drawableRequest.into(imageView);
        }
    }
}
