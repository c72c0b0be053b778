package c.c.a;

/**
 * Stand-in for the colour-picker library's resource ids; its checkerboard points at the app's
 * placeholder drawable.
 */
public final class R {

    public static final int checker_background = it.claudio.chimera.virtual.volume.R.drawable.checker_background;
}
