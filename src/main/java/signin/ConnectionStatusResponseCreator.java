/*
 * Rebuilds a ConnectionStatusResponse from a Parcel by reading field headers up to the end
 * position and picking each field by its id.
 */
package signin;

import android.os.Parcel;
import android.os.Parcelable;

public final class ConnectionStatusResponseCreator
  implements Parcelable.Creator
{
  public final Object createFromParcel(Parcel paramParcel)
  {
    int end = u2.b_2.u(paramParcel);
    r2.b_2 localConnectionResult = null;
    com.google.android.gms.common.internal.m_2 localAccountAccessor = null;
    int i = 0;
    while (paramParcel.dataPosition() < end)
    {
      int header = u2.b_2.o(paramParcel);
      // Fields may come in any order: an unknown id is passed to u2.b_2.t, a missing field keeps 0
      // or null, and a repeated field keeps its last value.
      switch (u2.b_2.l(header))
      {
      default: 
        u2.b_2.t(paramParcel, header);
        break;
      case 1: 
        i = u2.b_2.q(paramParcel, header);
        break;
      case 2: 
        localConnectionResult = u2.b_2.e(paramParcel, header, r2.b_2.CREATOR);
        break;
      case 3: 
        localAccountAccessor = u2.b_2.e(paramParcel, header, com.google.android.gms.common.internal.m_2.CREATOR);
      }
    }
    u2.b_2.k(paramParcel, end);
    return new ConnectionStatusResponse(i, localConnectionResult, localAccountAccessor);
  }
  
  public final Object[] newArray(int paramInt)
  {
    return new ConnectionStatusResponse[paramInt];
  }
}
