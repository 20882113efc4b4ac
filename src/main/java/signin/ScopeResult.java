/*
 * Parcelable pairing a list of scope strings with a token; a() maps a present token to Status.k
 * and a null token to Status.m.
 */
package signin;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Status;

import java.util.List;

public final class ScopeResult
  extends u2.a_2
  implements s2.j_2
{
  public static final Parcelable.Creator<ScopeResult> CREATOR = new ScopeResultCreator();
  private final List<String> scopes;
  private final String token;
  
  public ScopeResult(List<String> paramList, String paramString)
  {
    scopes = paramList;
    token = paramString;
  }
  
  public final Status a()
  {
    if (token != null) {
      return Status.k;
    }
    return Status.m;
  }
  
  public final void writeToParcel(Parcel paramParcel, int paramInt)
  {
    // The incoming flags are overwritten and not used; unlike the other responses there is no
    // version field, only ids 1 and 2.
    paramInt = u2.c_2.a(paramParcel);
    u2.c_2.o(paramParcel, 1, scopes, false);
    u2.c_2.m(paramParcel, 2, token, false);
    u2.c_2.b(paramParcel, paramInt);
  }
}
