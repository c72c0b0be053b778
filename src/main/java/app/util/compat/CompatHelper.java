/*
 * Collects small Android helpers: device-feature checks cached in static Boolean fields, Rect
 * geometry that writes into a caller-given destination, Paint and preference helpers, and readers
 * and writers for a field-header Parcel format. Each written field starts with one header int
 * holding the field id in the low 16 bits and the size in the high 16 bits. When the high half is
 * all ones, a separate size int follows instead. Variable-length fields write a zero placeholder
 * that finishObjectWrite later patches. Readers call extractSize first, since it consumes that
 * extra size int, then read the payload and jump to start plus size. An object begins with
 * beginObjectHeader or readObjectHeader, whose returned end can be checked with checkNoOverread.
 */
package app.util.compat;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.EdgeEffect;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.common.internal.Objects;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.rarepebble.colorpicker.R;

import app.core.volume.common.ActivityListener;

import java.lang.reflect.Field;

public class CompatHelper {

    public static Boolean deviceFeatureCache;

    /**
     * Throws unless the calling thread's Looper is the handler's Looper, so work meant for that
     * handler's thread fails fast elsewhere.
     */
    public static void checkOnHandlerThread(Handler handler) {
        if (Looper.myLooper() != handler.getLooper()) {
            throw new IllegalStateException("Must be called on the handler thread");
        }
    }

    /**
     * Null means the watch check has not run yet; isWatch stores the answer on the first call and
     * never resets it.
     */
    public static Boolean watchCache;

    /**
     * 检查是否是类似手表的设备（只检查一次）.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
    public static boolean isWatch(Context context) {
        // Below KITKAT_WATCH the cache becomes false without querying the PackageManager.
        if (watchCache == null) {
            if (
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH
                    && context.getPackageManager().hasSystemFeature(
                            PackageManager.FEATURE_WATCH)) {
                watchCache = true;
            } else {
                watchCache = false;
            }
        }
        return watchCache;
    }

    public static Boolean googleCnCache;

    /** 是否是手表；Android N 及以上还要求具有 cn.google 特性且低于 Android O（特性只检查一次） */
    @TargetApi(Build.VERSION_CODES.O)
    public static boolean isWatchDeviceSupported(Context context) {
        // Non-watch devices fail at once, so googleCnCache is only filled in for watches.
        if (!isWatch(context))return false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (googleCnCache == null) {
                if (isAtLeastLollipop()
                        && context.getPackageManager().hasSystemFeature("cn.google")
                ) googleCnCache = true;
                else googleCnCache = false;
            }
            // On N and later the device passes only with the feature present and SDK_INT below O.
            // Below N any watch passes.
            if (!googleCnCache || isAtLeastOreo())  return false;
        }
        return true;
    }

    /**
     * Strictly more than twice as wide as tall, so 300x100 gives true and 200x100 gives false.
     */
    public static boolean isWideAspect(Rect rect) {
        return rect.width() > 2.0F * rect.height();
    }

    public static void setBundleClassLoader(Bundle bundle) {
        // Points the bundle at the media-support library's class loader so Parcelables of that
        // library inside it can be unmarshalled. A null bundle is ignored.
        if (bundle != null)
            bundle.setClassLoader(MediaSessionCompat.class.getClassLoader());
    }

    /**
     * Takes the leftmost square of side src.height(). For src (0,0,100,40) dst becomes
     * (0,0,40,40). A src taller than wide gives an empty dst.
     */
    public static void setLeftSquare(Rect dst, Rect src) {
        if (src.width() < src.height()) dst.setEmpty();
        else dst.set(src.left, src.top,
                src.left + src.height(), src.bottom);
    }

    /**
     * Takes what remains right of the left square, so (0,0,100,40) gives (40,0,100,40). A src
     * taller than wide is copied whole, the complement of setLeftSquare's empty result.
     */
    public static void setRightSquare(Rect dst, Rect src) {
        if (src.width() < src.height()) dst.set(src);
        else dst.set(src.left + src.height(), src.top,
                src.right, src.bottom);
    }

    /**
     * Square of the shorter side around src's center. For (0,0,100,60), size is 60 and the center
     * is (50,30), giving (20,0,80,60). An odd size loses one pixel to size / 2, so 5 yields a side
     * of 4.
     */
    public static void setSquareCentered(Rect dst, Rect src) {
        int size = Math.min(src.width(), src.height());
        dst.set(src.centerX() - size / 2, src.centerY() - size / 2,
                src.centerX() + size / 2, src.centerY() + size / 2);
    }

    /**
     * Splits at the integer midpoint, so with top 0 and bottom 11 the top half ends at 5 and
     * setBottomHalf starts at 5.
     */
    public static void setTopHalf(Rect dst, Rect src) {
        dst.set(src.left, src.top,
                src.right, (src.bottom + src.top) / 2);
    }

    public static void setBottomHalf(Rect dst, Rect src) {
        dst.set(src.left, (src.bottom + src.top) / 2,
                src.right, src.bottom);
    }

    /**
     * Keeps ratio of each side around the same center. With ratio 0.5 on a 100x60 src, f is 0.25
     * and the inset is 25 and 15, leaving 50x30. A ratio above 1 makes f negative and grows the
     * rect.
     */
    public static void shrinkRectToRatio(Rect dst, Rect src, float ratio) {
        dst.set(src);
        float f = (1.0F - ratio) / 2.0F;
        dst.inset((int)(f * dst.width()), (int)(f * dst.height()));
    }

    /**
     * Clips rect to bounds, squares the clipped part and tries to move the square back to rect's
     * original center. Empty rects are left untouched, and no overlap empties the rect.
     */
    public static void intersectKeepCenter(Rect rect, Rect bounds) {
        if (rect.isEmpty()) return;
        int centerX = rect.centerX();
        int centerY = rect.centerY();
        if (!rect.intersect(bounds))
            rect.setEmpty();
        else {
            // Passing rect as both dst and src works because setSquareCentered reads every src
            // value before dst.set writes.
            setSquareCentered(rect, rect);
            int dx = centerX - rect.centerX();
            int dy = centerY - rect.centerY();
            rect.offset(dx, dy);
            // The shift back is undone if it would leave bounds, so the result always stays
            // inside bounds.
            if (!bounds.contains(rect)) rect.offset(-dx, -dy);
        }
    }

    /**
     * Reports setup step 2 to the listener when one is given. persistFlagAndNotify reports step 1.
     */
    public static void notifyListener(ActivityListener listener) {
        if (listener != null) {
            listener.onSetupStep(2);
        }
    }

    public static void persistFlagAndNotify(Activity activity,
             ActivityListener listener, String key) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(activity.getApplicationContext());
        // commit writes synchronously, so a later getPreferenceBoolean with the same key sees
        // true. Its boolean result is not checked.
        prefs.edit().putBoolean(key, true).commit();
        if (listener != null) {
            listener.onSetupStep(1);
        }
    }

    /** 是否是 Android 5.0 Lollipop 或更新 */
    public static boolean isAtLeastLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /** 是否是 Android 8.0 Oreo 或更新 */
    public static boolean isAtLeastOreo() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /**
     * Writes the inflater's private mFactory2 field by reflection, bypassing LayoutInflater's
     * public setter.
     */
    public static void forceSetFactory2(LayoutInflater inflater,
                                        LayoutInflater.Factory2 factory2) {
        // The field lookup runs once. sCheckedField is set even when the field is missing, so
        // later calls skip both the lookup and the set.
        if (!sCheckedField) {
            try {
                mFactory2Field = LayoutInflater.class.getDeclaredField("mFactory2");
                mFactory2Field.setAccessible(true);
            } catch (NoSuchFieldException e) {
                Log.e(TAG, "forceSetFactory2 Could not find field 'mFactory2' on class " +
                        LayoutInflater.class.getName()
                        + "; inflation may have unexpected results.", e);
            }
            sCheckedField = true;
        }
        if (mFactory2Field != null) {
            try {
                mFactory2Field.set(inflater, factory2);
            } catch (IllegalAccessException ex) {
                Log.e(TAG, "forceSetFactory2 could not set the Factory2 on LayoutInflater "
                        + inflater + "; inflation may have unexpected results.", ex);
            }
        }
    }

    private static final String TAG = "LayoutInflaterCompatHC";

    /**
     * Cached reflective handle, or null when lookup failed or has not run.
     */
    public static Field mFactory2Field;
    public static boolean sCheckedField;

    /** 旧版本的 onPull 没有 displacement 参数 */
    public static void onPullCompat(EdgeEffect edgeEffect, float pullDistance, float displacement) {
        // Below Lollipop the displacement value is dropped.
        if (isAtLeastLollipop()) edgeEffect.onPull(pullDistance, displacement);
        else edgeEffect.onPull(pullDistance);
    }

    /**
     * Converts with the display density, so 1.5 dp at density 2.0 gives 3.0 px.
     */
    public static float dpToPx(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }

    public static Paint createCheckerboardPaint(Context context) {
        Paint paint = new Paint();
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.checker_background);
        // The decoded bitmap tiles in both directions, so any filled shape shows a repeating
        // checker pattern.
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
        paint.setStrokeWidth(dpToPx(context, 1.5F));
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        return paint;
    }

    public static Paint createStrokePaint(Context context) {
        Paint paint = new Paint();
        paint.setColor(-8355712);
        paint.setStrokeWidth(dpToPx(context, 1.5F));
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        return paint;
    }

    //———————————— Parcel 字段读写 ————————————


    public static String readString(Parcel parcel, int header) {
        // extractSize must run before start is taken because in the long header form it reads the
        // size int. A size of 0 marks a null string.
        int size = extractSize(parcel, header);
        int start = parcel.dataPosition();
        if (size == 0) {
            return null;
        }
        String value = parcel.readString();
        // Jumping to start plus size skips any bytes the string reader left, so the next header is
        // read at the right place.
        parcel.setDataPosition(size + start);
        return value;
    }

    public static int beginObjectHeader(Parcel parcel) {
        // Opens an object with the long-form placeholder. The returned position must be passed to
        // finishObjectWrite after all fields are written.
        return writeSizePlaceholder(parcel, 20293);
    }

    public static void finishObjectWrite(Parcel parcel, int start) {
        int end = parcel.dataPosition();
        // start is the position just after the zero size int, so start minus 4 addresses the
        // placeholder that receives end minus start.
        parcel.setDataPosition(start - 4);
        parcel.writeInt(end - start);
        parcel.setDataPosition(end);
    }

    public static void writeIntField(Parcel parcel, int fieldId, int value) {
        // Fixed 4-byte fields use the short header form, since the size fits in the high 16 bits.
        // For field 3 the header is (4 << 16) | 3.
        writeSizeHeader(parcel, fieldId, 4);
        parcel.writeInt(value);
    }

    public static int readInt(Parcel parcel, int header) {
        // A header whose size is not exactly 4 throws before any payload is read.
        enforceObjectSize(parcel, header, 4);
        return parcel.readInt();
    }

    public static void writeStringField(Parcel parcel, int fieldId, String value, boolean writeNull) {
        // A null string writes nothing, or a zero-size header when writeNull is set, and
        // readString turns that zero size back into null.
        if (value == null) {
            if (writeNull) {
                writeSizeHeader(parcel, fieldId, 0);
            }
            return;
        }
        int start = writeSizePlaceholder(parcel, fieldId);
        parcel.writeString(value);
        finishObjectWrite(parcel, start);
    }

    /**
     * value must not be null. writeParcelableArray writes 0 for null elements before calling this.
     */
    public static <T extends Parcelable> void writeParcelableWithSize(Parcel parcel, T value, int flags) {
        int sizePosition = parcel.dataPosition();
        // Reserves the length int. The 1 is overwritten once the element's length is known.
        parcel.writeInt(1);
        int start = parcel.dataPosition();
        value.writeToParcel(parcel, flags);
        int end = parcel.dataPosition();
        parcel.setDataPosition(sizePosition);
        // The length counts only the element bytes, from start to end, and not the length int
        // itself.
        parcel.writeInt(end - start);
        parcel.setDataPosition(end);
    }


    /**
     * Uses the same null rules as writeStringField. The payload length is patched by
     * finishObjectWrite.
     */
    public static void writeParcelableField(Parcel parcel, int fieldId, Parcelable value, int flags, boolean writeNull) {
        if (value == null) {
            if (writeNull) {
                writeSizeHeader(parcel, fieldId, 0);
            }
            return;
        }
        int start = writeSizePlaceholder(parcel, fieldId);
        value.writeToParcel(parcel, flags);
        finishObjectWrite(parcel, start);
    }

    public static <T extends Parcelable> void writeParcelableArray(Parcel parcel, int fieldId, T[] array, int flags, boolean writeNull) {
        if (array == null) {
            if (writeNull) {
                writeSizeHeader(parcel, fieldId, 0);
            }
            return;
        }
        int start = writeSizePlaceholder(parcel, fieldId);
        int count = array.length;
        // Payload layout: the element count, then for each element either 0 for null or a length
        // int followed by the element bytes.
        parcel.writeInt(count);
        for (int index = 0; index < count; index++) {
            if (array[index] == null) {
                parcel.writeInt(0);
            } else {
                writeParcelableWithSize(parcel, array[index], flags);
            }
        }
        finishObjectWrite(parcel, start);
    }

    public static void writeBooleanField(Parcel parcel, int fieldId, boolean value) {
        writeSizeHeader(parcel, fieldId, 4);
        parcel.writeInt(value ? 1 : 0);
    }

    public static boolean objectsEqual(Object first, Object second) {
        // Both null gives true. A null first with a non-null second gives false. Otherwise
        // first.equals decides.
        return (first == second) || ((first != null) && (first.equals(second)));
    }

    public static void checkArgument(boolean condition) {
        if (!condition)
            throw new IllegalArgumentException();
    }

    /**
     * Reading follows readString: a size of 0 yields null, and the position is reset to start plus
     * size after the creator runs.
     */
    public static <T extends Parcelable> T readParcelable(Parcel parcel, int header, Parcelable.Creator<T> creator) {
        int size = extractSize(parcel, header);
        int start = parcel.dataPosition();
        if (size == 0) {
            return null;
        }
        T t = creator.createFromParcel(parcel);
        parcel.setDataPosition(size + start);
        return t;
    }

    public static <T> T[] readTypedArray(Parcel parcel, int header, Parcelable.Creator<T> creator) {
        int size = extractSize(parcel, header);
        int start = parcel.dataPosition();
        if (size == 0) {
            return null;
        }
        T[] array = parcel.createTypedArray(creator);
        parcel.setDataPosition(size + start);
        return array;
    }

    public static <T> T checkNotNull(T reference) {
        if (reference == null) {
            throw new NullPointerException("null reference");
        }
        return reference;
    }

    public static String checkNotEmpty(String string) {
        if (TextUtils.isEmpty(string)) {
            throw new IllegalArgumentException("Given String is empty or null");
        }
        return string;
    }

    public static Bundle readBundle(Parcel parcel, int header) {
        int size = extractSize(parcel, header);
        int start = parcel.dataPosition();
        if (size == 0) {
            return null;
        }
        // readBundle without a loader argument, so unmarshalling inner classes relies on the
        // parcel's default loader.
        Bundle bundle = parcel.readBundle();
        parcel.setDataPosition(size + start);
        return bundle;
    }

    public static IBinder readStrongBinder(Parcel parcel, int header) {
        int size = extractSize(parcel, header);
        int start = parcel.dataPosition();
        if (size == 0) {
            return null;
        }
        IBinder binder = parcel.readStrongBinder();
        parcel.setDataPosition(size + start);
        return binder;
    }

    public static boolean readBoolean(Parcel parcel, int header) {
        enforceObjectSize(parcel, header, 4);
        // Any non-zero int reads as true. writeBooleanField writes only 1 or 0.
        return parcel.readInt() != 0;
    }

    public static int readObjectHeader(Parcel parcel) {
        int header = parcel.readInt();
        int size = extractSize(parcel, header);
        int start = parcel.dataPosition();
        // The low 16 bits must match the id beginObjectHeader writes. A short-form header still
        // had its size taken from the high half above.
        if ((header & 0xFFFF) != 20293) {
            throw new SafeParcelReader.ParseException(
                    "Expected object header. Got 0x" + Integer.toHexString(header), parcel);
        }
        int end = size + start;
        // end < start catches int overflow from a huge size. end > dataSize rejects a size that
        // runs past the parcel.
        if (end < start || end > parcel.dataSize()) {
            throw new SafeParcelReader.ParseException("Size read is invalid start=" + start
                    + " end=" + end, parcel);
        }
        return end;
    }

    /**
     * Appends the simple class name and the identity hash in hex. Anonymous classes have an empty
     * simple name, so the last segment of the full name is used.
     */
    public static void appendSimpleNameAndHash(Object object, StringBuilder builder) {
        if (object == null) {
            builder.append("null");
            return;
        }
        String name = object.getClass().getSimpleName();
        if (name.length() <= 0) {
            name = object.getClass().getName();
            int dotIndex = name.lastIndexOf('.');
            if (dotIndex > 0) {
                name = name.substring(dotIndex + 1);
            }
        }
        builder.append(name);
        builder.append('{');
        String hash = Integer.toHexString(System.identityHashCode(object));
        builder.append(hash);
    }

    public static void enforceObjectSize(Parcel parcel, int header, int expected) {
        // In the long header form this consumes the size int, so the payload read must follow
        // right after.
        int size = extractSize(parcel, header);
        if (size != expected) {
            String message = "Expected size " + expected + " got " + size
                    + " (0x" + Integer.toHexString(size) + ")";
            throw new SafeParcelReader.ParseException(message, parcel);
        }
    }

    /**
     * Throws unless reading stopped exactly at end, such as the end returned by readObjectHeader.
     */
    public static void checkNoOverread(Parcel parcel, int end) {
        if (parcel.dataPosition() != end) {
            throw new SafeParcelReader.ParseException("Overread allowed size end=" + end,
                    parcel);
        }
    }

    /**
     * Long-form header with a zero size int. The returned position marks where the payload starts.
     */
    public static int writeSizePlaceholder(Parcel parcel, int fieldId) {
        parcel.writeInt(0xFFFF0000 | fieldId);
        parcel.writeInt(0);
        return parcel.dataPosition();
    }

    public static void writeSizeHeader(Parcel parcel, int fieldId, int size) {
        // A size of 65535 or more cannot use the short form: it does not fit, or with exactly
        // 0xFFFF it would look like the long-form marker to extractSize.
        if (size >= 65535) {
            parcel.writeInt(0xFFFF0000 | fieldId);
            parcel.writeInt(size);
        } else {
            parcel.writeInt((size << 16) | fieldId);
        }
    }

    public static int extractSize(Parcel parcel, int header) {
        // The long-form marker is a high half of all ones, as written by writeSizePlaceholder. Any
        // other value holds the size directly in the high 16 bits.
        if ((header & 0xFFFF0000) != -65536) {
            return header >> 16 & 0xFFFF;
        }
        return parcel.readInt();
    }

    public static void skipField(Parcel parcel, int header) {
        int size = extractSize(parcel, header);
        // Skips a field of either header form, because extractSize has already consumed any extra
        // size int.
        parcel.setDataPosition(size + parcel.dataPosition());
    }

    public static void checkState(boolean condition, Object message) {
        if (!condition) {
            throw new IllegalStateException(String.valueOf(message));
        }
    }

    public static <T> T checkNotNull(T reference, Object message) {
        if (reference == null) {
            throw new NullPointerException(String.valueOf(message));
        }
        return reference;
    }

    public static <T> T requireNotNull(T reference, Object message) {
        if (reference == null) {
            throw new NullPointerException(String.valueOf(message));
        }
        return reference;
    }

    /** 获取 Bundle（以防旧版本不支持）*/
    public static Bundle getNotificationExtras(Notification notification) {
        // From API 19 the extras field is used directly. Older levels go through NotificationCompat.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) return notification.extras;
        else return NotificationCompat.getExtras(notification);
    }

    public static boolean getPreferenceBoolean(Context context, String key) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context.getApplicationContext());
        // Missing keys read as false, so a flag stored by persistFlagAndNotify is true only after
        // that call.
        return prefs.getBoolean(key, false);
    }

    public static Objects.ToStringHelper toStringHelper(Object object) {
        // Passes the call through to the Play services Objects helper.
        return Objects.toStringHelper(object);
    }

    public static int getMarginStartCompat(ViewGroup.MarginLayoutParams layoutParams) {
        // Relative start margin, which follows the layout direction, unlike leftMargin.
        return layoutParams.getMarginStart();
    }

    public static int getMarginEndCompat(ViewGroup.MarginLayoutParams layoutParams) {
        return layoutParams.getMarginEnd();
    }
}
