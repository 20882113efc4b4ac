/*
 * Proxy over an IBinder under the descriptor string given to the superclass; signIn writes its
 * response argument and then the callbacks into the parcel from J(), and passes it with code 12 to
 * l0.
 */
package signin;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class SignInServiceProxy
  extends d3.a_2
{
  SignInServiceProxy(IBinder paramIBinder)
  {
    super(paramIBinder, "com.google.android.gms.signin.internal.ISignInService");
  }
  
  public final void signIn(ResolveAccountResponse paramResolveAccountResponse, SignInCallbacks paramSignInCallbacks)
    throws RemoteException
  {
    Parcel localParcel = J();
    d3.c_2.b(localParcel, paramResolveAccountResponse);
    d3.c_2.c(localParcel, paramSignInCallbacks);
    l0(12, localParcel);
  }
}
