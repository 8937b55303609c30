/*
 * Converts between Drawable and Bitmap and makes a blurred copy of a bitmap. The blur is a
 * separable box filter: each blur call averages along rows and writes its result transposed, so
 * two calls with width and height swapped cover rows and then columns and restore the layout.
 * Three such rounds approximate a Gaussian blur.
 */
package cn.drasato.xxt.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Bitmap 与 Drawable 的转换和模糊处理
 */
public class BitmapUtil {

    /** 模糊半径（像素） */
    private static final int BLUR_RADIUS = 10;
    /** 模糊次数，三次方框模糊接近高斯模糊 */
    private static final int BLUR_ITERATIONS = 3;

    /**
     * Drawable 转为 Bitmap
     */
    public static Bitmap DrawableToBitmap(Drawable drawable) {
        // A bitmap-backed drawable yields its own bitmap, not a copy.
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Intrinsic size is -1 for drawables that have none; taking the max with 1 keeps
        // createBitmap from failing on zero or negative sizes and gives a 1x1 bitmap.
        int width = Math.max(drawable.getIntrinsicWidth(), 1);
        int height = Math.max(drawable.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Bitmap 转为 Drawable
     */
    public static Drawable BitmapToDrawable(Bitmap bitmap, Resources res) {
        return new BitmapDrawable(res, bitmap);
    }

    /**
     * 方框模糊：横向、纵向各做一次，重复 BLUR_ITERATIONS 次；返回新的 Bitmap
     */
    public static Bitmap BoxBlurFilter(Bitmap bmp) {
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        // Two full-size buffers take turns as source and target; after each pair of passes the
        // result is back in in, in the original row layout.
        int[] in = new int[width * height];
        int[] out = new int[width * height];
        bmp.getPixels(in, 0, width, 0, 0, width, height);
        for (int i = 0; i < BLUR_ITERATIONS; i++) {
            // 每次把横向结果转置写入 out，再对 out 做同样处理，就完成了纵向一趟
            blur(in, out, width, height, BLUR_RADIUS);
            // out now holds width rows of height pixels (the original columns), so the sizes are
            // swapped; the transposed output lands back in in.
            blur(out, in, height, width, BLUR_RADIUS);
        }
        Bitmap blurred = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // After the last round, in holds the final pixels.
        blurred.setPixels(in, 0, width, 0, 0, width, height);
        return blurred;
    }

    /**
     * 对 in 的每一行做半径 radius 的均值（边缘像素延伸），结果转置写入 out
     */
    private static void blur(int[] in, int[] out, int width, int height, int radius) {
        int widthMinus1 = width - 1;
        // Each output is the mean of 2*radius+1 samples; with radius 10 that is 21 pixels.
        int tableSize = 2 * radius + 1;
        int inIndex = 0;
        for (int y = 0; y < height; y++) {
            // Row y of the input becomes column y of the output, stepping by height for each
            // pixel.
            int outIndex = y;
            int ta = 0, tr = 0, tg = 0, tb = 0;
            // Primes the sums with the window centred on x = 0; positions left of the edge repeat
            // pixel 0, so with radius 10 pixel 0 is counted 11 times.
            for (int i = -radius; i <= radius; i++) {
                int rgb = in[inIndex + clamp(i, 0, widthMinus1)];
                // Each channel is summed separately; the largest sum, 21 * 255, fits easily in an
                // int.
                ta += (rgb >>> 24) & 0xff;
                tr += (rgb >> 16) & 0xff;
                tg += (rgb >> 8) & 0xff;
                tb += rgb & 0xff;
            }
            for (int x = 0; x < width; x++) {
                // Integer division truncates, so each average rounds down.
                out[outIndex] = ((ta / tableSize) << 24) | ((tr / tableSize) << 16)
                        | ((tg / tableSize) << 8) | (tb / tableSize);
                // Slides the window one step: add the pixel entering at x+radius+1 and remove the
                // one leaving at x-radius, both clamped to the row, so each pixel costs the same
                // whatever the radius.
                int i1 = x + radius + 1;
                if (i1 > widthMinus1) {
                    i1 = widthMinus1;
                }
                int i2 = x - radius;
                if (i2 < 0) {
                    i2 = 0;
                }
                int rgb1 = in[inIndex + i1];
                int rgb2 = in[inIndex + i2];
                ta += ((rgb1 >>> 24) & 0xff) - ((rgb2 >>> 24) & 0xff);
                tr += ((rgb1 >> 16) & 0xff) - ((rgb2 >> 16) & 0xff);
                tg += ((rgb1 >> 8) & 0xff) - ((rgb2 >> 8) & 0xff);
                tb += (rgb1 & 0xff) - (rgb2 & 0xff);
                outIndex += height;
            }
            // Moves to the start of the next input row.
            inIndex += width;
        }
    }

    /**
     * Limits x to [a, b]; e.g. clamp(-3, 0, 99) returns 0.
     */
    private static int clamp(int x, int a, int b) {
        return x < a ? a : (x > b ? b : x);
    }
}
