/*
 * Maps an animation's elapsed fraction, normally from 0 to 1, to an eased progress value. It does
 * this through stateless shared curves: linear, plus in, out and in-out forms of power (quad,
 * cubic, quart), sine, exponential, circular, elastic, back and bounce curves. Most curves are
 * closed-form formulas; in-out forms double the input and split at the midpoint, and the bounce in
 * and in-out forms reuse the bounce-out curve. Each is a TimeInterpolator, so an animator can take
 * one directly, as PhaseAnimator does. The elastic and back curves leave the 0 to 1 output range
 * between the ends.
 */
package animation;

import android.animation.TimeInterpolator;

public class Easings {
    /**
     * Adds no members beyond TimeInterpolator, so any Easing can be passed wherever Android
     * expects an interpolator.
     */
    public interface Easing extends TimeInterpolator {
        @Override
        float getInterpolation(float input);
    }

    public static final Easing LINEAR = new Easing() {
        @Override
        public float getInterpolation(float interpolation) {
            return interpolation;
        }
    };

    public static final Easing QUAD_IN = new Easing() {
        @Override
        public float getInterpolation(float interpolation) {
            return interpolation * interpolation;
        }
    };

    public static final Easing QUAD_OUT = new Easing() {
        @Override
        public float getInterpolation(float interpolation) {
            // At 0.5 this gives -0.5 * (0.5 - 2) = 0.75, the mirror of QUAD_IN's 0.25.
            return -interpolation * (interpolation - 2.f);
        }
    };

    public static final Easing QUAD_IN_OUT = new Easing() {
        @Override
        public float getInterpolation(float interpolation) {
            float t = interpolation;
            // Doubles the input in place and uses an ease-in parabola for the first half: input
            // 0.25 gives t = 0.5 and 0.5 * 0.25 = 0.125.
            if ((t *= 2.f) < 1.f) return 0.5f * t * t;
            // The pre-decrement moves t into the second half: input 0.75 gives t = 0.5, then -0.5
            // * (0.5 * -1.5 - 1) = 0.875, mirroring the first half.
            return -0.5f * (--t * (t - 2.f) - 1.f);
        }
    };

    public static final Easing CUBIC_IN = new Easing() {
        @Override
        public float getInterpolation(float interpolation) {
            return (float) Math.pow(interpolation, 3.);
        }
    };

    public static final Easing CUBIC_OUT = new Easing() {
        @Override
        public float getInterpolation(float interpolation) {
            // At 0.5, (-0.5)^3 + 1 = 0.875; at 0 it gives -1 + 1 = 0.
            return (float) Math.pow(interpolation - 1.f, 3.) + 1.f;
        }
    };

    public static final Easing CUBIC_IN_OUT = new Easing() {
        @Override
        public float getInterpolation(float interpolation) {
            float t = interpolation;
            if ((t *= 2.f) < 1.f) return 0.5f * (float) Math.pow(t, 3.);
            // The second half shifts t down by 2 before cubing: input 0.75 gives t = 1.5, (-0.5)^3
            // = -0.125, and 0.5 * 1.875 = 0.9375.
            return 0.5f * ((float) Math.pow(t - 2, 3.) + 2.f);
        }
    };

    public static final Easing QUART_IN = new Easing() {
        @Override
        public float getInterpolation(float interpolation) {
            return (float) Math.pow(interpolation, 4.);
        }
    };

    public static final Easing QUART_OUT = new Easing() {
        @Override
        public float getInterpolation(float interpolation) {
            return -((float)Math.pow(interpolation - 1.f, 4.) - 1.f);
        }
    };

    public static final Easing QUART_IN_OUT = new Easing() {
        @Override
        public float getInterpolation(float interpolation) {
            float t = interpolation;
            if ((t *= 2.f) < 1.f) return 0.5f * (float) Math.pow(t, 4.);
            // Input 0.75 gives t = 1.5, (-0.5)^4 = 0.0625, and -0.5 * (0.0625 - 2) = 0.96875.
            return -0.5f * ((float) Math.pow(t - 2, 4.) - 2);
        }
    };

    public static final Easing SINE_OUT = new Easing() {
        @Override
        public float getInterpolation(float interpolation) {
            return (float) Math.sin(interpolation * (Math.PI / 2));
        }
    };

    public static final Easing SINE_IN = new Easing() {
        @Override
        public float getInterpolation(float interpolation) {
            return -(float) Math.cos(interpolation * (Math.PI / 2)) + 1.f;
        }
    };

    public static final Easing SINE_IN_OUT = new Easing() {
        @Override
        public float getInterpolation(float interpolation) {
            // Half a cosine period over the input: 0 gives 0, 0.5 gives -0.5 * (0 - 1) = 0.5, and
            // 1 gives 1.
            return -0.5f * ((float) Math.cos(Math.PI * interpolation) - 1.f);
        }
    };

    public static final Easing EXPO_IN = new Easing() {
        @Override
        public float getInterpolation(float interpolation) {
            // The formula alone gives 2^-10, about 0.001, at input 0, so 0 is special-cased to
            // start exactly at 0; at 1 it gives 2^0 = 1.
            return interpolation != 0.f ? (float) Math.pow(2., 10.f * (interpolation - 1.f)) : 0.f;
        }
    };

    public static final Easing EXPO_OUT = new Easing() {
        @Override
        public float getInterpolation(float interpolation) {
            // Mirror of EXPO_IN: the formula only reaches 1 - 2^-10 at input 1, so 1 is
            // special-cased.
            return interpolation != 1.f ? -(float) Math.pow(2., -10.f * interpolation) + 1.f : 1.f;
        }
    };

    public static final Easing EXPO_IN_OUT = new Easing() {
        @Override
        public float getInterpolation(float interpolation) {
            // Both ends are pinned for the same reason as in EXPO_IN and EXPO_OUT; at 0.5 the else
            // branch gives 0.5 * (-1 + 2) = 0.5.
            if (interpolation == 0.f) return 0.f;
            if (interpolation == 1.f) return 1.f;

            float t = interpolation;
            if ((t *= 2.f) < 1.f)
                return 0.5f * (float) Math.pow(2., 10.f * (t - 1.f));
            else
                return 0.5f * (-(float) Math.pow(2., -10.f * (t - 1.f)) + 2.f);
        }
    };

    public static final Easing CIRC_IN = new Easing() {
        @Override
        public float getInterpolation(float interpolation) {
            // Inputs outside -1 to 1 make the square root's argument negative and return NaN; at
            // 0.5 it gives 1 - sqrt(0.75), about 0.134.
            return -((float) Math.sqrt(1.f - interpolation * interpolation) - 1.f);
        }
    };

    public static final Easing CIRC_OUT = new Easing() {
        @Override
        public float getInterpolation(float interpolation) {
            return (float) Math.sqrt(1.f - ((interpolation - 1.f) * (interpolation - 1.f)));
        }
    };

    public static final Easing CIRC_IN_OUT = new Easing() {
        @Override
        public float getInterpolation(float interpolation) {
            float t = interpolation;
            if ((t *= 2.f) < 1.f) return -0.5f * ((float) Math.sqrt(1.f - t * t) - 1.f);
            // Java evaluates the left operand first, so (t -= 2.f) shifts t before it is
            // multiplied by the new t: input 0.75 gives t = -0.5, 1 - 0.25 under the root, and 0.5
            // * (0.866 + 1), about 0.933.
            return 0.5f * ((float) Math.sqrt(1.f - (t -= 2.f) * t) + 1.f);
        }
    };

    public static final Easing ELASTIC_IN = new Easing() {
        @Override
        public float getInterpolation(float interpolation) {
            if (interpolation == 0.f) return 0.f;
            if (interpolation == 1.f) return 1.f;

            float p = 0.3f;
            // s = 0.3 / (2π) * π/2 = 0.075, a quarter of the period p, which puts the sine at -1
            // when t = 0, so the formula also lands on 1 at input 1.
            float s = p / (2.f * (float) Math.PI) * (float) Math.asin(1.);
            float t = interpolation - 1.f;

            // With t = input - 1, the factor 2^(10t) grows from about 0.001 to 1, so the
            // oscillation widens toward the end and the result can go below 0.
            return -((float) Math.pow(2.f, 10.f * t) * (float) Math.sin((t - s) * (2.f * (float) Math.PI) / p));
        }
    };

    public static final Easing ELASTIC_OUT = new Easing() {
        @Override
        public float getInterpolation(float interpolation) {
            if (interpolation == 0.f) return 0.f;
            if (interpolation == 1.f) return 1.f;

            float p = 0.3f;
            float s = p / (2.f * (float) Math.PI) * (float) Math.asin(1.);
            float t = interpolation;

            // Mirror of ELASTIC_IN: the factor 2^(-10t) decays, so the swings around 1 shrink
            // toward the end, and results can exceed 1.
            return 1.f + ((float) Math.pow(2.f, -10.f * t) * (float) Math.sin((t - s) * (2.f * (float) Math.PI) / p));
        }
    };

    public static final Easing ELASTIC_IN_OUT = new Easing() {
        @Override
        public float getInterpolation(float interpolation) {
            if (interpolation == 0.f) return 0.f;
            float t = interpolation * 2.f;
            // Input 1 doubles to exactly 2 and is pinned to 1, just as input 0 is pinned above.
            if (t == 2.f) return 1.f;

            float s = (float) Math.asin(1.) * 0.07161972f;

            // The first half uses the elastic-in shape scaled by -0.5 with t shifted into -1 to 0.
            // The second half uses the elastic-out shape halved and lifted by 1 with t shifted
            // into 0 to 1.
            if (t < 1.f) {
                t -= 1.f;
                return (float) Math.pow(2.f, 10.f * t) * (float) Math.sin((t * 1.f - s) * (2.f * (float) Math.PI) * 2.2222223f) * -0.5f;
            }
            t -= 1.f;
            return (float) Math.pow(2.f, -10.f * t) * 0.5f * (float) Math.sin((t * 1.f - s) * (2.f * (float) Math.PI) * 2.2222223f) + 1.f;
        }
    };

    public static final Easing BACK_IN = new Easing() {
        @Override
        public float getInterpolation(float interpolation) {
            // The bracket is negative for small inputs, pulling the value below 0 before it rises:
            // input 0.5 gives 0.25 * (1.35079 - 1.70158), about -0.088.
            return interpolation * interpolation * (interpolation * 2.70158f - 1.70158f);
        }
    };

    public static final Easing BACK_OUT = new Easing() {
        @Override
        public float getInterpolation(float interpolation) {
            float t = interpolation - 1.f;
            // With t = input - 1, input 0 gives 1 * (-2.70158 + 1.70158) + 1 = 0 and input 1 gives
            // 1; between them the curve overshoots 1.
            return t * t * (t * 2.70158f + 1.70158f) + 1.f;
        }
    };

    public static final Easing BACK_IN_OUT = new Easing() {
        @Override
        public float getInterpolation(float interpolation) {
            float t = interpolation;

            if ((t *= 2) < 1.f)
                return 0.5f * (t * t * (3.5949094f * t - 2.5949094f));
            // The assignment inside the expression shifts t by 2 before the rest reads it: input
            // 0.5 gives t = -1, 1 * (-1) + 2 = 1, halved to 0.5; input 1 gives t = 0 and 0.5 * 2 =
            // 1.
            return 0.5f * ((t -= 2.f) * t * (3.5949094f * t + 2.5949094f) + 2.f);
        }
    };

    public static final Easing BOUNCE_IN = new Easing() {
        @Override
        public float getInterpolation(float interpolation) {
            // Mirrors BOUNCE_OUT in time and value, so input 0 gives 1 - BOUNCE_OUT(1), about 0.
            // BOUNCE_OUT is declared later but is only read when this method runs, after the
            // static fields are set.
            return 1.f - BOUNCE_OUT.getInterpolation(1.f - interpolation);
        }
    };

    public static final Easing BOUNCE_OUT = new Easing() {
        @Override
        public float getInterpolation(float interpolation) {
            float t = interpolation;
            // Four parabolic arcs share one coefficient; the first climbs from 0 (0.2 gives 7.5625
            // * 0.04 = 0.3025) and reaches about 1 at its boundary. Each later branch shifts t by
            // its arc's vertex before the product reads it, then adds that arc's lowest value,
            // each nearer to 1.
            if (t < 0.36363637f)
                return 7.5625f * t * t;
            else if (t < 0.72727275f)
                return 7.5625f * (t -= 0.54545456f) * t + 0.75f;
            else if (t < 0.90909094f)
                return 7.5625f * (t -= 0.8181818f) * t + 0.9375f;
            // At input 1 this gives 7.5625 * 0.0455^2 + 0.984375, about 1.
            return 7.5625f * (t -= 0.95454544f) * t + 0.984375f;
        }
    };

    public static final Easing BOUNCE_IN_OUT = new Easing() {
        @Override
        public float getInterpolation(float interpolation) {
            float t = interpolation;
            if (t < 0.5f)
                return BOUNCE_IN.getInterpolation(t * 2.f) * 0.5f;
            // Each half compresses a full bounce curve into half the input and output range; input
            // 0.5 gives BOUNCE_OUT(0) * 0.5 + 0.5 = 0.5.
            return BOUNCE_OUT.getInterpolation(t * 2.f - 1.f) * 0.5f + 0.5f;
        }
    };
}
