/*
 * Checks that YYGifDrawableParser turns GIF bytes into a RecycleGifDrawable of the image's size,
 * with autoStart on or off, and answers a white ColorDrawable for null or cut-short data. The
 * bytes are built in memory by gif, so the expected size and first-frame colour come straight from
 * its arguments.
 */
package com.yy.mobile.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class YYGifDrawableParserTest {

    /**
     * A GIF of width x height with one frame per colour, each frame filled with its colour. The
     * image data sends a clear code before every pixel, so the LZW table never grows and every
     * code takes 3 bits.
     */
    private static byte[] gif(int width, int height, int... colors) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes("GIF89a".getBytes());
        // Width and height are written as one low byte each, so both must stay below 256. 0xF1
        // announces a four-entry global colour table, which the loop fills with the colours and
        // pads with black.
        out.writeBytes(new byte[]{(byte) width, 0, (byte) height, 0, (byte) 0xF1, 0, 0});
        for (int i = 0; i < 4; i++) {
            int color = i < colors.length ? colors[i] : 0;
            out.writeBytes(new byte[]{(byte) Color.red(color), (byte) Color.green(color), (byte) Color.blue(color)});
        }
        for (int frame = 0; frame < colors.length; frame++) {
            out.writeBytes(new byte[]{0x21, (byte) 0xF9, 4, 0, 10, 0, 0, 0});
            out.writeBytes(new byte[]{0x2C, 0, 0, 0, 0, (byte) width, 0, (byte) height, 0, 0, 2});
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            int bits = 0;
            int count = 0;
            for (int pixel = 0; pixel <= width * height; pixel++) {
                // Code 4 is the clear code and 5 the end code for the minimum code size 2 set in
                // the image descriptor. Frame n draws with colour index n, so at most four colours
                // fit.
                int[] codes = pixel < width * height ? new int[]{4, frame} : new int[]{5};
                for (int code : codes) {
                    // Codes are packed least significant bit first. For frame 0, clear (4) and
                    // index 0 fill bits 0 to 5, and the next clear lands at bit 6. Count then
                    // reaches 9, so the low byte 0x04 is written and 1 bit carries over.
                    bits |= code << count;
                    count += 3;
                    for (; count >= 8; count -= 8, bits >>= 8) {
                        data.write(bits);
                    }
                }
            }
            if (count > 0) {
                data.write(bits);
            }
            // All codes go into one sub-block, so its length byte holds only while the frame's
            // data stays under 256 bytes; the zero after it ends the block list.
            out.write(data.size());
            out.writeBytes(data.toByteArray());
            out.write(0);
        }
        out.write(0x3B);
        return out.toByteArray();
    }

    private static void assertWhite(Drawable drawable) {
        assertEquals(Color.WHITE, ((ColorDrawable) drawable).getColor());
    }

    @Test
    public void parsesGifBytesElseAnswersWhite() {
        byte[] gif = gif(3, 2, Color.RED, Color.BLUE);
        for (boolean autoStart : new boolean[]{true, false}) {
            Drawable drawable = new YYGifDrawableParser(autoStart).parse(gif);
            assertTrue(drawable instanceof RecycleGifDrawable);
            assertEquals(3, drawable.getIntrinsicWidth());
            assertEquals(2, drawable.getIntrinsicHeight());
            Drawable firstFrame = ((RecycleGifDrawable) drawable).getDrawable();
            assertEquals(Color.RED, ((BitmapDrawable) firstFrame).getBitmap().getPixel(0, 0));
        }

        YYGifDrawableParser parser = new YYGifDrawableParser(true);
        assertWhite(parser.parse(null));
        // Half the GIF stops mid-stream, which must also give white.
        assertWhite(parser.parse(Arrays.copyOf(gif, gif.length / 2)));
    }
}
