/*
 * Adapts an Android Drawable to Glide's Resource and Initializable interfaces and leaves size,
 * class and recycling to subclasses. The constructor rejects null. get() hands out a copy when the
 * drawable can make one, and initialize() prepares the bitmap behind a bitmap or GIF drawable for
 * drawing.
 */
package drawable;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.engine.Initializable;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.gif.GifDrawable;

/**
 * 尽管名字是Resource，但并不是Android的res资源概念。
 */
public abstract class DrawableResource implements Resource, Initializable {
    // 待管理的资源
    protected final Drawable drawable;

    public DrawableResource(Drawable drawable) {
        this.drawable = com.bumptech.glide.util.Preconditions.checkNotNull(drawable);
    }

    @Override
    public final Drawable get() {
        // Without a ConstantState, every caller gets the same instance, so a change to its state
        // is seen by all of them.
        final Drawable.ConstantState constantState = drawable.getConstantState();
        if (constantState == null) {
            return drawable;
        } else {
            // 有ConstantState时返回一个新的Drawable实例
            return constantState.newDrawable();
        }
    }

    @Override
    public void initialize() {
        Bitmap bitmap;
        if (drawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        } else if (drawable instanceof GifDrawable) {
            bitmap = ((GifDrawable) drawable).getFirstFrame();
        } else {
            return;
        }

        // 提前准备位图的绘制数据
        bitmap.prepareToDraw();
    }
}
