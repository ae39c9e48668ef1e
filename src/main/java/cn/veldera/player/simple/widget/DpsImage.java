/*
 * An AppCompatImageView that loads a remote image by URL through Glide. The request is tied to the
 * view's context, and the loaded image is set on this view when it is ready.
 */
package cn.veldera.player.simple.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.bumptech.glide.Glide;

public class DpsImage extends AppCompatImageView {

    public DpsImage(Context context) {
        super(context);
    }

    public DpsImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DpsImage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setImageUrl(String url) {
        Glide.with(getContext())
                .load(url)
                .into(this);
    }
}
