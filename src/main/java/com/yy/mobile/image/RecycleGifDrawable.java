package com.yy.mobile.image;

import android.graphics.ImageDecoder;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.DrawableWrapper;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A GIF decoded by the platform's ImageDecoder (an AnimatedImageDrawable on a device). It draws
 * and sizes as the decoded drawable does, and starts and stops it where that one is Animatable.
 */
public class RecycleGifDrawable extends DrawableWrapper implements Animatable {

    /**
     * @throws IOException when the data can't be decoded
     */
    public RecycleGifDrawable(byte[] data) throws IOException {
        super(ImageDecoder.decodeDrawable(ImageDecoder.createSource(ByteBuffer.wrap(data))));
    }

    @Override
    public void start() {
        if (getDrawable() instanceof Animatable) {
            ((Animatable) getDrawable()).start();
        }
    }

    @Override
    public void stop() {
        if (getDrawable() instanceof Animatable) {
            ((Animatable) getDrawable()).stop();
        }
    }

    @Override
    public boolean isRunning() {
        return getDrawable() instanceof Animatable && ((Animatable) getDrawable()).isRunning();
    }
}
