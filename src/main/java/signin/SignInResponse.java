/*
 * Parcelable holding a version code, a result code and an optional Intent, written under field ids
 * 1, 2 and 3; a() maps result code 0 to Status.k and any other code to Status.m.
 */
package signin;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Status;

public final class SignInResponse extends u2.a_2 implements s2.j_2 {
  public static final Parcelable.Creator<SignInResponse> CREATOR = new SignInResponseCreator();
  final int versionCode;
  private int resultCode;
  private Intent data;
  
  public SignInResponse() {
    // Version 2, result code 0 and no Intent, so a() on a default instance gives Status.k.
    this(2, 0, null);
  }
  
  SignInResponse(int paramInt1, int paramInt2, Intent paramIntent) {
    versionCode = paramInt1;
    resultCode = paramInt2;
    data = paramIntent;
  }
  
  public final Status a() {
    if (resultCode == 0) {
      return Status.k;
    }
    return Status.m;
  }
  
  public final void writeToParcel(Parcel paramParcel, int paramInt) {
    int i = u2.c_2.a(paramParcel);
    u2.c_2.h(paramParcel, 1, versionCode);
    u2.c_2.h(paramParcel, 2, resultCode);
    u2.c_2.l(paramParcel, 3, data, paramInt, false);
    u2.c_2.b(paramParcel, i);
  }
}
