/*
 * A plain DrawableResource that can only be built through wrap(), which returns null for a null
 * drawable.
 */
package drawable;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.engine.Resource;

/**
 * 对Drawable的简单封装，方便直接使用。
 */
final class SimpleDrawableResource extends DrawableResource {

    private SimpleDrawableResource(Drawable drawable) {
        super(drawable);
    }

    static Resource wrap(Drawable drawable) {
        return drawable != null ? new SimpleDrawableResource(drawable)
                : null;
    }

    @Override
    public int getSize() {
        // Estimates four bytes per pixel of intrinsic size: 10x20 gives 800. A zero or negative
        // product, such as width -1 with height 20, is raised to 1.
        return Math.max(1, drawable.getIntrinsicWidth() * drawable.getIntrinsicHeight() * 4);
    }

    @Override
    public Class getResourceClass() {
        return drawable.getClass();
    }

    @Override
    public void recycle() {
    }

}
