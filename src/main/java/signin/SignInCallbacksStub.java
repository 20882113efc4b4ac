/*
 * Abstract receiving side for callbacks registered under the descriptor string passed to the
 * superclass; subclasses supply the SignInCallbacks methods, and C2 turns incoming transaction
 * codes into argument reads from the request parcel.
 */
package signin;

import android.os.Parcel;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

public abstract class SignInCallbacksStub
  extends d3.b_2
  implements SignInCallbacks
{
  public SignInCallbacksStub()
  {
    super("com.google.android.gms.signin.internal.ISignInCallbacks");
  }
  
  protected final boolean C2(int paramInt, Parcel paramParcel1, Parcel paramParcel2, int paramInt1)
  {
    // Only transaction 8 is dispatched; the others just consume their arguments.
    switch (paramInt)
    {
    case 3: 
      d3.c_2.a(paramParcel1, r2.b_2.CREATOR);
      d3.c_2.a(paramParcel1, SignInResponse.CREATOR);
      break;
    case 4: 
    case 6: 
      d3.c_2.a(paramParcel1, Status.CREATOR);
      break;
    case 7: 
      d3.c_2.a(paramParcel1, Status.CREATOR);
      d3.c_2.a(paramParcel1, GoogleSignInAccount.CREATOR);
      break;
    case 8: 
      onConnectionStatus(d3.c_2.a(paramParcel1, ConnectionStatusResponse.CREATOR));
      break;
    case 9: 
      d3.c_2.a(paramParcel1, ScopeResult.CREATOR);
      break;
    default: 
      return false;
    }
    // Known codes get a no-exception reply and return true; unknown codes return false and leave
    // the reply parcel untouched.
    paramParcel2.writeNoException();
    return true;
  }
}
