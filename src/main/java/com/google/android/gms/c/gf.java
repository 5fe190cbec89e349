/*
 * Base class for a binder proxy that sends numbered calls to a remote IBinder. c() creates the
 * request parcel with the interface token already written. The caller then writes its arguments
 * and passes the parcel to one of three senders. a() returns the reply for the caller to read and
 * recycle. b() checks the reply for an exception and discards it. c(int, Parcel) sends a one-way
 * call with no reply. All three recycle the request parcel.
 */
package com.google.android.gms.c;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class gf
  implements IInterface
{
  private final String b;
  private final IBinder a;

  protected gf(IBinder remote, String descriptor)
  {
    this.a = remote;
    this.b = descriptor;
  }

  /**
   * Ownership of the returned reply passes to the caller, who must recycle it. If a
   * RuntimeException is thrown, the reply is recycled here before it is rethrown.
   */
  protected final Parcel a(int code, Parcel data)
    throws RemoteException
  {
    Parcel reply = Parcel.obtain();
    try
    {
      this.a.transact(code, data, reply, 0);
      // readException rethrows any exception the remote side wrote into the reply, so a reply that
      // comes back is free of errors.
      reply.readException();
      return reply;
    }
    catch (RuntimeException exception)
    {
      reply.recycle();
      throw exception;
    }
    finally
    {
      data.recycle();
    }
  }

  @Override
  public IBinder asBinder()
  {
    return this.a;
  }

  protected final void b(int code, Parcel data)
    throws RemoteException
  {
    Parcel reply = Parcel.obtain();
    try
    {
      this.a.transact(code, data, reply, 0);
      reply.readException();
      return;
    }
    finally
    {
      data.recycle();
      reply.recycle();
    }
  }

  protected final Parcel c()
  {
    Parcel data = Parcel.obtain();
    data.writeInterfaceToken(this.b);
    return data;
  }

  protected final void c(int code, Parcel data)
    throws RemoteException
  {
    try
    {
      // Flag 1 is IBinder.FLAG_ONEWAY, so transact returns without waiting. No reply parcel is
      // needed.
      this.a.transact(code, data, null, 1);
      return;
    }
    finally
    {
      data.recycle();
    }
  }
}
