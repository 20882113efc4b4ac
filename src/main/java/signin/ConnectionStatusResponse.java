/*
 * Parcelable carrying a version code, an r2.b_2 and an m_2 across a Parcel. writeToParcel stores
 * them under field ids 1, 2 and 3, the same ids ConnectionStatusResponseCreator reads back to
 * rebuild the object through the package-private constructor.
 */
package signin;

import android.os.Parcel;
import android.os.Parcelable;

public final class ConnectionStatusResponse
  extends u2.a_2
{
  public static final Parcelable.Creator<ConnectionStatusResponse> CREATOR = new ConnectionStatusResponseCreator();
  private final com.google.android.gms.common.internal.m_2 accountAccessor;
  private final r2.b_2 connectionResult;
  final int versionCode;
  
  ConnectionStatusResponse(int paramInt, r2.b_2 paramConnectionResult, com.google.android.gms.common.internal.m_2 paramAccountAccessor)
  {
    versionCode = paramInt;
    connectionResult = paramConnectionResult;
    accountAccessor = paramAccountAccessor;
  }
  
  public final r2.b_2 getConnectionResult()
  {
    return connectionResult;
  }
  
  public final com.google.android.gms.common.internal.m_2 getAccountAccessor()
  {
    return accountAccessor;
  }
  
  public final void writeToParcel(Parcel paramParcel, int paramInt)
  {
    // Every field write sits between the u2.c_2.a call and the u2.c_2.b call that is given its
    // result.
    int i = u2.c_2.a(paramParcel);
    u2.c_2.h(paramParcel, 1, versionCode);
    u2.c_2.l(paramParcel, 2, connectionResult, paramInt, false);
    u2.c_2.l(paramParcel, 3, accountAccessor, paramInt, false);
    u2.c_2.b(paramParcel, i);
  }
}
