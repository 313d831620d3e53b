/*
 * Turns image bytes into a GIF drawable and, when the parser was built with autoStart, starts its
 * animation before returning it. Null input, any Exception and any other Throwable thrown while
 * decoding all yield a new white ColorDrawable, so parse never returns null.
 */
package com.yy.mobile.image;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.yy.mobile.util.log.MLog;

/**
 * <p>
 * <b>类描述 :</b><br>
 * 实现DrawableParser, 解析Gif.
 */
public class YYGifDrawableParser implements DrawableParser {

    private static final String TAG = "YYGifDrawableParser";


    private boolean mAutoStart;

    public YYGifDrawableParser(boolean autoStart) {
        this.mAutoStart = autoStart;
    }

    @Override
    public Drawable parse(byte[] result) {
        try {
            if (result == null) {
                MLog.error(TAG, "Gif parse error, data is null.");
                return new ColorDrawable(Color.WHITE);
            } else {
                RecycleGifDrawable drawable = new RecycleGifDrawable(result);
                if (mAutoStart) {
                    drawable.start();
                }
                return drawable;
            }
        } catch (Exception e) {
            MLog.error(TAG, "Gif parse exception.", e);
            return new ColorDrawable(Color.WHITE);
        } catch (Throwable tr) {
            // Errors, which the Exception clause above does not catch, end up here and get the
            // same white fallback.
            MLog.error(TAG, "Gif parse error.", tr);
            return new ColorDrawable(Color.WHITE);
        }
    }
}
