package com.google.android.gms.c;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/**
 * Stand-in for the Play Services Parcelable.Creator of fl (no served package holds it under this
 * name). It reads back the fields in the slots that fl.writeToParcel writes.
 */
public final class fm implements Parcelable.Creator<fl>
{
  @Override
  public final fl createFromParcel(Parcel parcel)
  {
    int end = SafeParcelReader.validateObjectHeader(parcel);
    int versionCode = 0;
    String name = null;
    long timestamp = 0L;
    Long longValue = null;
    Float floatValue = null;
    String stringValue = null;
    String origin = null;
    Double doubleValue = null;
    while (parcel.dataPosition() < end)
    {
      int header = SafeParcelReader.readHeader(parcel);
      switch (SafeParcelReader.getFieldId(header))
      {
        case 1: versionCode = SafeParcelReader.readInt(parcel, header); break;
        case 2: name = SafeParcelReader.createString(parcel, header); break;
        case 3: timestamp = SafeParcelReader.readLong(parcel, header); break;
        case 4: longValue = SafeParcelReader.readLongObject(parcel, header); break;
        case 5: floatValue = SafeParcelReader.readFloatObject(parcel, header); break;
        case 6: stringValue = SafeParcelReader.createString(parcel, header); break;
        case 7: origin = SafeParcelReader.createString(parcel, header); break;
        case 8: doubleValue = SafeParcelReader.readDoubleObject(parcel, header); break;
        default: SafeParcelReader.skipUnknownField(parcel, header); break;
      }
    }
    SafeParcelReader.ensureAtEnd(parcel, end);
    return new fl(versionCode, name, timestamp, longValue, floatValue, stringValue, origin, doubleValue);
  }

  @Override
  public final fl[] newArray(int size)
  {
    return new fl[size];
  }
}
