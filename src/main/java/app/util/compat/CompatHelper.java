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

    public static void checkOnHandlerThread(Handler paramHandler) {
        if (Looper.myLooper() != paramHandler.getLooper()) {
            throw new IllegalStateException("Must be called on the handler thread");
        }
    }

    public static Boolean watchCache;

    /**
     * 检查是否是类似手表的设备（只检查一次）.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
    public static boolean isWatch(Context paramContext) {
        // Cached after the first call. The feature is only queried on API levels that define it.
        if (watchCache == null) {
            if (
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH
                    && paramContext.getPackageManager().hasSystemFeature(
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
    public static boolean isWatchDeviceSupported(Context paramContext) {
        // Anything that is not a watch is rejected before any further feature query.
        if (!isWatch(paramContext))return false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The cn.google feature is checked once and cached. The Oreo check is not cached and
            // runs on every call.
            if (googleCnCache == null) {
                if (isAtLeastLollipop()
                        && paramContext.getPackageManager().hasSystemFeature("cn.google")
                ) googleCnCache = true;
                else googleCnCache = false;
            }
            // On N and later, only devices with cn.google that are below O count as supported.
            if (!googleCnCache || isAtLeastOreo())  return false;
        }
        return true;
    }

    public static boolean isWideAspect(Rect paramRect) {
        // True only when the width is more than double the height. Exactly 2:1 is not wide.
        return paramRect.width() > 2.0F * paramRect.height();
    }

    public static void setBundleClassLoader(Bundle paramBundle) {
        // A null bundle is ignored.
        if (paramBundle != null)
            paramBundle.setClassLoader(MediaSessionCompat.class.getClassLoader());
    }

    public static void setLeftSquare(Rect paramRect1, Rect paramRect2) {
        // A rect narrower than it is tall has no room for a left square, so the result is empty.
        if (paramRect2.width() < paramRect2.height()) paramRect1.setEmpty();
        else paramRect1.set(paramRect2.left, paramRect2.top,
                paramRect2.left + paramRect2.height(), paramRect2.bottom);
    }

    public static void setRightSquare(Rect paramRect1, Rect paramRect2) {
        // In the same narrow case the right part is the whole rect, the complement of the empty
        // left square.
        if (paramRect2.width() < paramRect2.height()) paramRect1.set(paramRect2);
        else paramRect1.set(paramRect2.left + paramRect2.height(), paramRect2.top,
                paramRect2.right, paramRect2.bottom);
    }

    public static void setSquareCentered(Rect paramRect1, Rect paramRect2) {
        int i = Math.min(paramRect2.width(), paramRect2.height());
        paramRect1.set(paramRect2.centerX() - i / 2, paramRect2.centerY() - i / 2,
                paramRect2.centerX() + i / 2, paramRect2.centerY() + i / 2);
    }

    public static void setTopHalf(Rect paramRect1, Rect paramRect2) {
        paramRect1.set(paramRect2.left, paramRect2.top,
                paramRect2.right, (paramRect2.bottom + paramRect2.top) / 2);
    }

    public static void setBottomHalf(Rect paramRect1, Rect paramRect2) {
        paramRect1.set(paramRect2.left, (paramRect2.bottom + paramRect2.top) / 2,
                paramRect2.right, paramRect2.bottom);
    }

    public static void shrinkRectToRatio(Rect paramRect1, Rect paramRect2, float paramFloat) {
        paramRect1.set(paramRect2);
        // Insets each side by half of the removed fraction. For example, ratio 0.8 on 100x50 gives
        // f = 0.1, insets of 10 and 5, and an 80x40 result around the same center.
        float f = (1.0F - paramFloat) / 2.0F;
        paramRect1.inset((int)(f * paramRect1.width()), (int)(f * paramRect1.height()));
    }

    public static void intersectKeepCenter(Rect paramRect1, Rect paramRect2) {
        // An empty rect is left unchanged, so an empty input stays empty.
        if (paramRect1.isEmpty()) return;
        int i = paramRect1.centerX();
        int j = paramRect1.centerY();
        // If the rects do not overlap, the result is empty instead of keeping the old bounds.
        if (!paramRect1.intersect(paramRect2))
            paramRect1.setEmpty();
        else {
            // Squares the intersection about its own center, then tries to move it back to the
            // original center.
            setSquareCentered(paramRect1, paramRect1);
            int k = i - paramRect1.centerX();
            int m = j - paramRect1.centerY();
            paramRect1.offset(k, m);
            // The shift back is undone if it would leave paramRect2, so the result always stays
            // inside paramRect2.
            if (!paramRect2.contains(paramRect1)) paramRect1.offset(-k, -m);
        }
    }

    public static void notifyListener(ActivityListener paramCompatListener) {
        if (paramCompatListener != null) {
            paramCompatListener.onSetupStep(2);
        }
    }

    public static void persistFlagAndNotify(Activity paramActivity,
             ActivityListener paramCompatListener, String paramString) {
        SharedPreferences localSharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(paramActivity.getApplicationContext());
        // commit writes synchronously, so the flag is stored before the listener is told.
        localSharedPreferences.edit().putBoolean(paramString, true).commit();
        if (paramCompatListener != null) {
            paramCompatListener.onSetupStep(1);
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

    public static void forceSetFactory2(LayoutInflater inflater,
                                        LayoutInflater.Factory2 factory2) {
        // The reflective lookup runs only once. The flag is set even when the field is missing, so
        // a failed lookup is not retried and later calls do nothing.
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
                // Writes the field directly, bypassing any setter checks. A failure is only
                // logged.
                mFactory2Field.set(inflater, factory2);
            } catch (IllegalAccessException ex) {
                Log.e(TAG, "forceSetFactory2 could not set the Factory2 on LayoutInflater "
                        + inflater + "; inflation may have unexpected results.", ex);
            }
        }
    }

    private static final String TAG = "LayoutInflaterCompatHC";

    public static Field mFactory2Field;
    public static boolean sCheckedField;

    /** 旧版本的 onPull 没有 displacement 参数 */
    public static void onPullCompat(EdgeEffect paramEdgeEffect, float paramFloat1, float paramFloat2) {
        // Before Lollipop, onPull takes only the pull distance, and the second value is dropped.
        if (isAtLeastLollipop()) paramEdgeEffect.onPull(paramFloat1, paramFloat2);
        else paramEdgeEffect.onPull(paramFloat1);
    }

    public static float dpToPx(Context paramContext, float paramFloat) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, paramFloat,
                paramContext.getResources().getDisplayMetrics());
    }

    public static Paint createCheckerboardPaint(Context paramContext) {
        Paint localPaint = new Paint();
        Bitmap localBitmap = BitmapFactory.decodeResource(paramContext.getResources(), R.drawable.checker_background);
        localPaint.setShader(new BitmapShader(localBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
        // The stroke width is given in dp so it scales with screen density.
        localPaint.setStrokeWidth(dpToPx(paramContext, 1.5F));
        localPaint.setStyle(Paint.Style.FILL);
        localPaint.setAntiAlias(true);
        return localPaint;
    }

    public static Paint createStrokePaint(Context paramContext) {
        Paint localPaint = new Paint();
        localPaint.setColor(-8355712);
        localPaint.setStrokeWidth(dpToPx(paramContext, 1.5F));
        localPaint.setStyle(Paint.Style.STROKE);
        localPaint.setAntiAlias(true);
        return localPaint;
    }

    //———————————— Parcel 字段读写 ————————————


    public static String readString(Parcel paramParcel, int paramInt) {
        int i = extractSize(paramParcel, paramInt);
        int j = paramParcel.dataPosition();
        // Size 0 is what writeStringField writes for a null string when asked to keep the field,
        // so it reads back as null.
        if (i == 0) {
            return null;
        }
        String str = paramParcel.readString();
        // Jumps to start plus declared size whatever readString consumed, so the next field is
        // read from the right place.
        paramParcel.setDataPosition(i + j);
        return str;
    }

    public static int beginObjectHeader(Parcel paramParcel) {
        return writeSizePlaceholder(paramParcel, 20293);
    }

    public static void finishObjectWrite(Parcel paramParcel, int paramInt) {
        int i = paramParcel.dataPosition();
        // The size int sits just before the payload start, so it is 4 bytes back. It is
        // overwritten with the payload byte count. For example, a payload from 100 to 132 stores
        // 32 at 96.
        paramParcel.setDataPosition(paramInt - 4);
        paramParcel.writeInt(i - paramInt);
        // Restores the write position so later fields follow the payload instead of overwriting
        // it.
        paramParcel.setDataPosition(i);
    }

    public static void writeIntField(Parcel paramParcel, int paramInt1, int paramInt2) {
        writeSizeHeader(paramParcel, paramInt1, 4);
        paramParcel.writeInt(paramInt2);
    }

    public static int readInt(Parcel paramParcel, int paramInt) {
        enforceObjectSize(paramParcel, paramInt, 4);
        return paramParcel.readInt();
    }

    public static void writeStringField(Parcel paramParcel, int paramInt, String paramString, boolean paramBoolean) {
        // A null value writes nothing unless the flag is set. In that case a short header with
        // size 0 marks the field as present and null.
        if (paramString == null) {
            if (paramBoolean) {
                writeSizeHeader(paramParcel, paramInt, 0);
            }
            return;
        }
        int i = writeSizePlaceholder(paramParcel, paramInt);
        paramParcel.writeString(paramString);
        finishObjectWrite(paramParcel, i);
    }

    public static <T extends Parcelable> void writeParcelableWithSize(Parcel paramParcel, T paramT, int paramInt) {
        int i = paramParcel.dataPosition();
        // A placeholder int that is overwritten with the byte length of the element once it has
        // been written.
        paramParcel.writeInt(1);
        int j = paramParcel.dataPosition();
        paramT.writeToParcel(paramParcel, paramInt);
        int k = paramParcel.dataPosition();
        paramParcel.setDataPosition(i);
        // The length counts only the element bytes, from j to k, and not the length int itself.
        paramParcel.writeInt(k - j);
        paramParcel.setDataPosition(k);
    }


    public static void writeParcelableField(Parcel paramParcel, int paramInt1, Parcelable paramParcelable, int paramInt2, boolean paramBoolean) {
        if (paramParcelable == null) {
            if (paramBoolean) {
                writeSizeHeader(paramParcel, paramInt1, 0);
            }
            return;
        }
        int i = writeSizePlaceholder(paramParcel, paramInt1);
        paramParcelable.writeToParcel(paramParcel, paramInt2);
        finishObjectWrite(paramParcel, i);
    }

    public static <T extends Parcelable> void writeParcelableArray(Parcel paramParcel, int paramInt1, T[] paramArrayOfT, int paramInt2, boolean paramBoolean) {
        if (paramArrayOfT == null) {
            if (paramBoolean) {
                writeSizeHeader(paramParcel, paramInt1, 0);
            }
            return;
        }
        int i = writeSizePlaceholder(paramParcel, paramInt1);
        int j = paramArrayOfT.length;
        // The element count comes before the elements, inside the sized field.
        paramParcel.writeInt(j);
        for (int k = 0; k < j; k++) {
            // A null element is written as length 0 with no body.
            if (paramArrayOfT[k] == null) {
                paramParcel.writeInt(0);
            } else {
                writeParcelableWithSize(paramParcel, paramArrayOfT[k], paramInt2);
            }
        }
        finishObjectWrite(paramParcel, i);
    }

    public static void writeBooleanField(Parcel paramParcel, int paramInt, boolean paramBoolean) {
        writeSizeHeader(paramParcel, paramInt, 4);
        paramParcel.writeInt(paramBoolean ? 1 : 0);
    }

    public static boolean objectsEqual(Object paramObject1, Object paramObject2) {
        // Two nulls count as equal. A null first argument equals only null.
        return (paramObject1 == paramObject2) || ((paramObject1 != null) && (paramObject1.equals(paramObject2)));
    }

    public static void checkArgument(boolean paramBoolean) {
        if (!paramBoolean)
            throw new IllegalArgumentException();
    }

    public static <T extends Parcelable> T readParcelable(Parcel paramParcel, int paramInt, Parcelable.Creator<T> paramCreator) {
        int i = extractSize(paramParcel, paramInt);
        int j = paramParcel.dataPosition();
        if (i == 0) {
            return null;
        }
        T t = paramCreator.createFromParcel(paramParcel);
        // Same skip as in readString: the creator may read less than the declared size, and the
        // position still lands on the next field.
        paramParcel.setDataPosition(i + j);
        return t;
    }

    public static <T> T[] readTypedArray(Parcel paramParcel, int paramInt, Parcelable.Creator<T> paramCreator) {
        int i = extractSize(paramParcel, paramInt);
        int j = paramParcel.dataPosition();
        if (i == 0) {
            return null;
        }
        T[] arrayOfT = paramParcel.createTypedArray(paramCreator);
        paramParcel.setDataPosition(i + j);
        return arrayOfT;
    }

    public static <T> T checkNotNull(T paramT) {
        if (paramT == null) {
            throw new NullPointerException("null reference");
        }
        return paramT;
    }

    public static String checkNotEmpty(String paramString) {
        if (TextUtils.isEmpty(paramString)) {
            throw new IllegalArgumentException("Given String is empty or null");
        }
        return paramString;
    }

    public static Bundle readBundle(Parcel paramParcel, int paramInt) {
        int i = extractSize(paramParcel, paramInt);
        int j = paramParcel.dataPosition();
        if (i == 0) {
            return null;
        }
        Bundle localBundle = paramParcel.readBundle();
        paramParcel.setDataPosition(i + j);
        return localBundle;
    }

    public static IBinder readStrongBinder(Parcel paramParcel, int paramInt) {
        int i = extractSize(paramParcel, paramInt);
        int j = paramParcel.dataPosition();
        if (i == 0) {
            return null;
        }
        IBinder localIBinder = paramParcel.readStrongBinder();
        paramParcel.setDataPosition(i + j);
        return localIBinder;
    }

    public static boolean readBoolean(Parcel paramParcel, int paramInt) {
        enforceObjectSize(paramParcel, paramInt, 4);
        return paramParcel.readInt() != 0;
    }

    /**
     * Reads the object header written by beginObjectHeader and returns the end position of the
     * object. Callers pass that end to checkNoOverread.
     */
    public static int readObjectHeader(Parcel paramParcel) {
        int i = paramParcel.readInt();
        int j = extractSize(paramParcel, i);
        int k = paramParcel.dataPosition();
        // Only the low 16 bits carry the id. The high half is the size or the long-form marker.
        if ((i & 0xFFFF) != 20293) {
            String str = String.valueOf(Integer.toHexString(i));
            throw new SafeParcelReader.ParseException(
                    str.length() != 0 ?
                            "Expected object header. Got 0x".concat(str) :
                            new String("Expected object header. Got 0x"), paramParcel);
        }
        int m = j + k;
        // m < k catches int overflow from a huge size. m > dataSize rejects a size that runs past
        // the parcel.
        if (m < k || m > paramParcel.dataSize()) {
            throw new SafeParcelReader.ParseException(new StringBuilder(54).append("Size read is invalid start=").append(k)
                    .append(" end=").append(m).toString(), paramParcel);
        }
        return m;
    }

    public static void appendSimpleNameAndHash(Object paramObject, StringBuilder paramStringBuilder) {
        if (paramObject == null) {
            paramStringBuilder.append("null");
            return;
        }
        String str1 = paramObject.getClass().getSimpleName();
        // Anonymous classes have an empty simple name. The name after the last dot of the full
        // class name is used instead.
        if (str1.length() <= 0) {
            str1 = paramObject.getClass().getName();
            int i = str1.lastIndexOf('.');
            if (i > 0) {
                str1 = str1.substring(i + 1);
            }
        }
        paramStringBuilder.append(str1);
        // The brace opened here is not closed by this method.
        paramStringBuilder.append('{');
        String str2 = Integer.toHexString(System.identityHashCode(paramObject));
        paramStringBuilder.append(str2);
    }

    public static void enforceObjectSize(Parcel paramParcel, int paramInt1, int paramInt2) {
        int i = extractSize(paramParcel, paramInt1);
        // Fixed-size fields such as int and boolean must declare exactly 4 bytes. Any other size
        // throws instead of being read as the wrong type.
        if (i != paramInt2) {
            String str1 = Integer.toHexString(i);
            String str2 = new StringBuilder(46 + String.valueOf(str1).length())
                    .append("Expected size ")
                    .append(paramInt2)
                    .append(" got ")
                    .append(i)
                    .append(" (0x").append(str1).append(")").toString();
            throw new SafeParcelReader.ParseException(str2, paramParcel);
        }
    }

    public static void checkNoOverread(Parcel paramParcel, int paramInt) {
        // The reader must stop exactly at the end returned by readObjectHeader. Reading short or
        // past it both throw.
        if (paramParcel.dataPosition() != paramInt) {
            throw new SafeParcelReader.ParseException(new StringBuilder(37).append("Overread allowed size end=").append(paramInt).toString(),
                    paramParcel);
        }
    }

    public static int writeSizePlaceholder(Parcel paramParcel, int paramInt) {
        // Writes the long-form header: 0xFFFF in the high half marks that the size follows in its
        // own int. The size is written as 0 here and backfilled by finishObjectWrite. The returned
        // position is where the payload starts.
        paramParcel.writeInt(0xFFFF0000 | paramInt);
        paramParcel.writeInt(0);
        return paramParcel.dataPosition();
    }

    public static void writeSizeHeader(Parcel paramParcel, int paramInt1, int paramInt2) {
        // Sizes that fit below 0xFFFF are packed into the high half of the header int. For
        // example, id 3 and size 4 give (4 << 16) | 3 = 0x00040003. Larger sizes use the two-int
        // long form, since 0xFFFF in the high half is reserved as the long-form marker.
        if (paramInt2 >= 65535) {
            paramParcel.writeInt(0xFFFF0000 | paramInt1);
            paramParcel.writeInt(paramInt2);
        } else {
            paramParcel.writeInt((paramInt2 << 16) | paramInt1);
        }
    }

    public static int extractSize(Parcel paramParcel, int paramInt) {
        // -65536 is 0xFFFF0000 as an int. Any other high half is the size itself. Only the long
        // form costs one more readInt, so the parcel position moves only in that case.
        if ((paramInt & 0xFFFF0000) != -65536) {
            // The mask drops the sign bits that the arithmetic shift copies in, so 0x8000xxxx
            // yields 0x8000 and not a negative size.
            return paramInt >> 16 & 0xFFFF;
        }
        return paramParcel.readInt();
    }

    public static void skipField(Parcel paramParcel, int paramInt) {
        int i = extractSize(paramParcel, paramInt);
        // Moves past a field without reading it. This works for both header forms because
        // extractSize has already consumed the extra int of the long form.
        paramParcel.setDataPosition(i + paramParcel.dataPosition());
    }

    public static void checkState(boolean paramBoolean, Object paramObject) {
        if (!paramBoolean) {
            throw new IllegalStateException(String.valueOf(paramObject));
        }
    }

    public static <T> T checkNotNull(T paramT, Object paramObject) {
        if (paramT == null) {
            throw new NullPointerException(String.valueOf(paramObject));
        }
        return paramT;
    }

    public static <T> T requireNotNull(T paramT, Object paramObject) {
        if (paramT == null) {
            throw new NullPointerException(String.valueOf(paramObject));
        }
        return paramT;
    }

    /** 获取 Bundle（以防旧版本不支持）*/
    public static Bundle getNotificationExtras(Notification notification) {
        // From API 19 the extras field is used directly. Older levels go through NotificationCompat.
        if (Build.VERSION.SDK_INT >= 19) return notification.extras;
        else return NotificationCompat.getExtras(notification);
    }

    public static boolean getPreferenceBoolean(Context paramContext, String paramString) {
        SharedPreferences localSharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(paramContext.getApplicationContext());
        return localSharedPreferences.getBoolean(paramString, false);
    }

    public static Objects.ToStringHelper toStringHelper(Object paramObject) {
        return Objects.toStringHelper(paramObject);
    }

    public static int getMarginStartCompat(ViewGroup.MarginLayoutParams paramMarginLayoutParams) {
        return paramMarginLayoutParams.getMarginStart();
    }

    public static int getMarginEndCompat(ViewGroup.MarginLayoutParams paramMarginLayoutParams) {
        return paramMarginLayoutParams.getMarginEnd();
    }
}
