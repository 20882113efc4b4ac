/*
 * Rebuilds a ResolveAccountResponse from a Parcel by reading field headers up to the end position;
 * id 1 gives the version code and id 2 the resolution.
 */
package signin;

import android.os.Parcel;
import android.os.Parcelable;

import t2.u_2;

public final class ResolveAccountResponseCreator
  implements Parcelable.Creator
{
  public final Object createFromParcel(Parcel paramParcel)
  {
    int end = u2.b_2.u(paramParcel);
    int i = 0;
    u_2 localAccountResolution = null;
    while (paramParcel.dataPosition() < end)
    {
      int header = u2.b_2.o(paramParcel);
      switch (u2.b_2.l(header))
      {
      // Unknown ids go to u2.b_2.t; absent fields leave the version code at 0 and the resolution
      // null.
      default: 
        u2.b_2.t(paramParcel, header);
        break;
      case 1: 
        i = u2.b_2.q(paramParcel, header);
        break;
      case 2: 
        localAccountResolution = u2.b_2.e(paramParcel, header, u_2.CREATOR);
      }
    }
    u2.b_2.k(paramParcel, end);
    return new ResolveAccountResponse(i, localAccountResolution);
  }
  
  public final Object[] newArray(int paramInt)
  {
    return new ResolveAccountResponse[paramInt];
  }
}
