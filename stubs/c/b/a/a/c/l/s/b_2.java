package c.b.a.a.c.l.s;

import android.os.Parcel;

/**
 * Stand-in for the obfuscated library exception thrown when a parcel cannot be parsed.
 */
public class b_2 extends RuntimeException {

    public b_2(String message, Parcel parcel) {
        super(message + " Parcel: pos=" + parcel.dataPosition() + " size=" + parcel.dataSize());
    }
}
