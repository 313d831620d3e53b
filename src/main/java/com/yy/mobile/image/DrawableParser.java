package com.yy.mobile.image;

import android.graphics.drawable.Drawable;

/**
 * Turns loaded image bytes into a Drawable.
 */
public interface DrawableParser {
    Drawable parse(byte[] data);
}
