/*
 * Gives callers the shared Universal Image Loader singleton.
 */
package com.pellarel.perfect.utils;

import com.nostra13.universalimageloader.core.ImageLoader;

public class ImageLoaderUtil {
    public static ImageLoader getImageLoader() {
        return ImageLoader.getInstance();
    }
}
