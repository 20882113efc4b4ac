/*
 * Parcelable holding a version code and a t2.u_2 resolution, written under field ids 1 and 2,
 * which ResolveAccountResponseCreator reads back.
 */
package signin;

import android.os.Parcel;
import android.os.Parcelable;

import t2.u_2;

public final class ResolveAccountResponse
  extends u2.a_2
{
  public static final Parcelable.Creator<ResolveAccountResponse> CREATOR = new ResolveAccountResponseCreator();
  final u_2 resolution;
  final int versionCode;
  
  ResolveAccountResponse(int paramInt, u_2 paramResolution)
  {
    versionCode = paramInt;
    resolution = paramResolution;
  }
  
  public final void writeToParcel(Parcel paramParcel, int paramInt)
  {
    int i = u2.c_2.a(paramParcel);
    u2.c_2.h(paramParcel, 1, versionCode);
    u2.c_2.l(paramParcel, 2, resolution, paramInt, false);
    u2.c_2.b(paramParcel, i);
  }
}
