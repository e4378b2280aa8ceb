/*
 * Generates a repeatable palette of k colours spread apart in YUV space, converts them to opaque
 * RGB ints, and also holds theme and text-contrast helpers. generatePalette reseeds the shared
 * Random to 0 and samples k in-range colours. Each round it then finds the closest pair and asks
 * findDistantColor for a colour at least that far from all of them, replacing one colour of the
 * pair. It stops when no candidate is found or after k*1000 rounds. The same k and bounds always
 * give the same palette.
 */
package app.chat;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;

import com.lorvavo.alrara.R;

import java.util.Random;

public class ColorUtils {
    /**
     * Every sampling method draws from this one generator, so a palette depends only on its
     * arguments.
     */
    private static final Random random = new Random(0);

    public static int[] generatePalette(int k, float minColorBrightness, float maxColorBrightness) {
        random.setSeed(0);

        float[][] colors = new float[k][3];
        int step = 1000;

        for (int i = 0; i < k; i++) {
            System.arraycopy(randomYuvColor(
                    minColorBrightness, maxColorBrightness
            ), 0, colors[i], 0, 3);
        }

        int kVal = k * step;

        for (int i = 0; i < kVal; i++) {
            // This is above any squared distance the sampled ranges allow (about 3.3 at most), so
            // the first pair compared is always taken. With k of 1 there is no pair, no candidate
            // can reach 8888, and the loop breaks at once.
            float closestColorDistance = 8888;
            int closestColorIndex = 0;

            for (int i2 = 1; i2 < colors.length; i2++) {

                for (int j = 0; j < i2; j++) {
                    float distance = distanceSquared(colors[i2], colors[j]);

                    if (distance < closestColorDistance) {
                        // The later colour of the pair is recorded, so for k of 2 or more
                        // colors[0] is never replaced.
                        closestColorIndex = i2;
                        closestColorDistance = distance;
                    }
                }
            }

            // The replacement is at least as far from every current colour as the closest pair
            // was, including the colour it replaces, so a round never lowers the smallest gap.
            float[] distantColor = findDistantColor(
                    closestColorDistance, minColorBrightness, maxColorBrightness, colors);

            if (distantColor == null) {
                break;
            }

            colors[closestColorIndex] = distantColor;
        }

        int[] result = new int[colors.length];

        for (int i = 0; i < colors.length; i++) {
            int[] rgb = new int[3];
            yuvToRgb(colors[i][0], colors[i][1], colors[i][2], rgb);

            // Each channel becomes two hex digits and is parsed back as an opaque colour, e.g.
            // (127, 127, 127) gives #7f7f7f.
            result[i] = Color.parseColor(String.format("#%02x%02x%02x", rgb[0], rgb[1], rgb[2]));
        }
        return result;
    }

    /**
     * Tries colorsIn.length*100 - 1 random candidates, e.g. 499 for five colours. Returns null if
     * none is at least minDistance from all of them.
     */
    private static float[] findDistantColor(
            float minDistance, float minBrightness, float maxBrightness, float[][] colorsIn) {
        for (int i = 1; i < colorsIn.length * 100; i++) {
            float[] newColor = randomYuvColor(minBrightness, maxBrightness);

            boolean farEnough = true;

            for (int i2 = 0; i2 < colorsIn.length; i2++) {

                if (distanceSquared(newColor, colorsIn[i2]) < minDistance) {
                    farEnough = false;
                }
            }

            if (farEnough) {
                return newColor;
            }
        }

        return null;
    }

    /**
     * Rejection sampling. Channels from yuvToRgb are mapped back to 0-1 for the range test. A
     * candidate also needs one channel above minBrightness and one below maxBrightness. If the
     * bounds exclude every in-range colour, this never returns.
     */
    private static float[] randomYuvColor(float minBrightness, float maxBrightness) {
        for (; ; ) {
            float y = random.nextFloat();
            // y falls in [0, 1), u in [-0.436, 0.436) and v in [-0.615, 0.615).
            float u = 2 * random.nextFloat() * 0.436f - 0.436f;
            float v = 2 * random.nextFloat() * 0.615f - 0.615f;

            int[] rgb = new int[3];
            yuvToRgb(y, u, v, rgb);
            float r = rgb[0] / 255f, g = rgb[1] / 255f, b = rgb[2] / 255f;

            if ((0 <= r && r <= 1)
                    && (0 <= g && g <= 1)
                    && (0 <= b && b <= 1)
                    && (r > minBrightness || g > minBrightness || b > minBrightness)
                    && (r < maxBrightness || g < maxBrightness || b < maxBrightness)) {
                float[] yuv = new float[3];
                yuv[0] = y;
                yuv[1] = u;
                yuv[2] = v;

                return yuv;
            }
        }
    }

    /**
     * Squared Euclidean distance over the length of u, so v must be at least as long. The root is
     * skipped because the shown callers only compare results.
     */
    private static float distanceSquared(float[] u, float[] v) {
        float result = 0;
        for (int i = 0; i < u.length; i++) {
            float x = u[i] - v[i];
            result += x * x;
        }

        return result;
    }

    /**
     * Channels are scaled to 0-255 and cast, which truncates toward zero: y 0.5, u 0, v 0 gives
     * (127, 127, 127).
     */
    public static void yuvToRgb(float y, float u, float v, int[] val) {
        // val needs three entries, and channels can land outside 0-255. For example, y 1 and v
        // 0.615 give red 433, which randomYuvColor rejects.
        val[0] = (int) (255 * (y * 1 + u * 0 + v * 1.13983f));
        val[1] = (int) (255 * (y * 1 + u * -.39465f + v * -.58060f));
        val[2] = (int) (255 * (y * 1 + u * 2.03211f + v * 0));
    }

    /**
     * Dark mode reads the colorPrimary resource directly; otherwise the drawable_color theme
     * attribute is resolved.
     */
    public static int getPrimaryColor(Context context) {
        if (ThemeUtils.isDarkMode(context))
            return context.getResources().getColor(R.color.colorPrimary);
        else
            return ColorUtils.resolveAttrColor(context, R.attr.drawable_color);
    }

    /**
     * The boolean from resolveAttribute is not checked, so value.data is returned as it stands;
     * only a thrown exception gives opaque black.
     */
    public static int resolveAttrColor(Context context, int attr) {
        try {
            TypedValue value = new TypedValue();
            context.getTheme()
                    .resolveAttribute(attr, value, true);
            return value.data;
        } catch (Exception e) {
            new StringBuilder().append("Error: ").append(e.getMessage());
            e.printStackTrace();
        }
        return Color.BLACK;
    }

    public static boolean isLight(int color) {
        // d is one minus the weighted luma over 255, and the method returns true when d is at
        // least 0.5. So black (d 1) gives true and white (d 0) gives false.
        double d = 1 - (((double) Color.red(color) * 0.299) + ((double) Color.green(color) * 0.587) + ((double) Color.blue(color) * 0.114)) / 255;
        return !(d < 0.5);
    }


    public static class ContrastColors {

        private static int invertColor(int color) {
            int r = 255 - Color.red(color);
            int g = 255 - Color.green(color);
            int b = 255 - Color.blue(color);
            return Color.rgb(r, g, b);
        }

        /**
         * A luma above 186 always gives black, since it also passes contrastTextColor's 128
         * cut-off. Darker colours get each inverted channel subtracted from the channel mean h.
         */
        public static int getReadableTextColor(int color) {
            int r = Color.red(color);
            int g = Color.green(color);
            int b = Color.blue(color);
            double yiq = (r * 0.299) + (g * 0.587) + (b * 0.114);

            int image_threshold = 186;

            //Background color is brighter than this value then this should be dark color
            if (yiq > image_threshold) {
                return contrastTextColor(r, g, b);
            } else {
                int h = (r + g + b) / 3;
                int threshold = 1;
                int contrast = invertColor(color);
                int colorV = grayComplement(contrast, h);
                if (colorV - color < threshold) {
                    return grayComplement(color, h);
                }
                return colorV;
            }
        }

        public static int contrastTextColor(int r, int g, int b) {
            // The division is done in integers before widening, so a luma of 127.9 becomes 127 and
            // gives white.
            double y = (299 * r + 587 * g + 114 * b) / 1000;
            return y >= 128 ? Color.BLACK : Color.WHITE;
        }

        public static int grayComplement(int color, int component) {
            int r = component - Color.red(color);
            int g = component - Color.green(color);
            int b = component - Color.blue(color);
            return Color.rgb(r, g, b);
        }
    }
}
