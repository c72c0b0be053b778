package c.b.a.a.c.l;

/**
 * Stand-in for the obfuscated library class that holds two values.
 */
public final class o {

    public final Object a;
    public final Object b;

    public o(Object a, Object b) {
        this.a = a;
        this.b = b;
    }
}
