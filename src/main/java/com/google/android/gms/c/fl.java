/*
 * A parcelable record of a name, a timestamp, an origin and one optional value, which may be a
 * Long, a Double or a String. The Object-taking constructor checks the value's runtime type and
 * stores it in the matching field. The versioned constructor assigns fields directly and can carry
 * several values at once. a() gives back one of the stored values. writeToParcel writes every
 * field under fixed field ids 1 to 8.
 */
package com.google.android.gms.c;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.common.internal.Preconditions;

public final class fl extends AbstractSafeParcelable
{
  public static final Parcelable.Creator<fl> CREATOR = new fm();
  private int d_3;
  public final String a;
  public final String c;
  public final long b;
  private Double h;
  private Float f;
  private String g;
  private Long e;

  /**
   * Assigns the fields as given, so more than one of e, h and g may be non-null here.
   */
  fl(int versionCode, String name, long timestamp, Long longValue, Float floatValue, String stringValue, String origin, Double doubleValue)
  {
    this.d_3 = versionCode;
    this.a = name;
    this.b = timestamp;
    this.e = longValue;
    // f is always cleared, so a float value survives only as the Double in h.
    this.f = null;
    // Version 1 stored the value as a Float; it is carried over as a Double.
    if (versionCode == 1)
      this.h = floatValue != null ? Double.valueOf(floatValue.doubleValue()) : null;
    else
      this.h = doubleValue;
    this.g = stringValue;
    this.c = origin;
  }

  /**
   * Maps data.c to the name, data.d to the timestamp, data.e to the value and data.b to the origin
   * of the constructor below.
   */
  fl(fn data)
  {
    this(data.c, data.d, data.e, data.b);
  }

  /**
   * Marks the record as version 2 and sets at most one value field. Preconditions.checkNotEmpty
   * rejects a null or empty name. Any other value type is rejected, so an Integer 5 or a Float
   * 1.5f throws IllegalArgumentException.
   */
  fl(String name, long timestamp, Object value, String origin)
  {
    Preconditions.checkNotEmpty(name);
    this.d_3 = 2;
    this.a = name;
    this.b = timestamp;
    this.c = origin;
    if (value == null)
    {
      this.e = null;
      this.f = null;
      this.h = null;
      this.g = null;
    }
    else if ((value instanceof Long))
    {
      this.e = ((Long)value);
      this.f = null;
      this.h = null;
      this.g = null;
    }
    else if ((value instanceof String))
    {
      this.e = null;
      this.f = null;
      this.h = null;
      this.g = ((String)value);
    }
    else
    {
      if (!(value instanceof Double))
        throw new IllegalArgumentException("User attribute given of un-supported type");
      this.e = null;
      this.f = null;
      this.h = ((Double)value);
      this.g = null;
    }
  }

  /**
   * Checks the fields in a fixed order: Long, then Double, then String. The order only matters for
   * records built by the versioned constructor, where several fields can be set. If all three are
   * null, it returns null.
   */
  public final Object a()
  {
    if (this.e != null)
      return this.e;
    if (this.h != null)
      return this.h;
    return this.g;
  }

  @Override
  public final void writeToParcel(Parcel parcel, int flags)
  {
    int header = SafeParcelWriter.beginObjectHeader(parcel);
    SafeParcelWriter.writeInt(parcel, 1, this.d_3);
    SafeParcelWriter.writeString(parcel, 2, this.a, false);
    SafeParcelWriter.writeLong(parcel, 3, this.b);
    SafeParcelWriter.writeLongObject(parcel, 4, this.e, false);
    // Field 5 is always written as null; the value is carried in field 8 as a Double instead.
    SafeParcelWriter.writeFloatObject(parcel, 5, (Float) null, false);
    SafeParcelWriter.writeString(parcel, 6, this.g, false);
    SafeParcelWriter.writeString(parcel, 7, this.c, false);
    SafeParcelWriter.writeDoubleObject(parcel, 8, this.h, false);
    SafeParcelWriter.finishObjectHeader(parcel, header);
  }
}
