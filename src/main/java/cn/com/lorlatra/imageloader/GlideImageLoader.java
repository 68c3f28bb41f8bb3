package cn.com.lorlatra.imageloader;

import android.content.Context;
import android.widget.ImageView;

import cn.com.lorlatra.view.BannerLayout;

import com.bumptech.glide.Glide;

/**
 * Loads banner images with Glide, from a URL or a local path.
 */
public class GlideImageLoader implements BannerLayout.ImageLoader {

    @Override
    public void displayImage(Context context, String path, ImageView imageView) {
        Glide.with(context).load(path).into(imageView);
    }
}
