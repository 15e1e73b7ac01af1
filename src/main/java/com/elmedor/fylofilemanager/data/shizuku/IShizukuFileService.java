/*
 * Defines a Binder IPC contract for reading files through a remote service. A caller gets a Proxy
 * from Stub.asInterface, and each Proxy method writes the interface token and its arguments into a
 * Parcel, calls transact with that method's code, and reads the reply. A service subclasses Stub,
 * and onTransact decodes the same codes and dispatches each one to the service's implementation.
 * File contents and directory listings travel as ParcelFileDescriptors, metadata as a String and
 * the uid as an int. _Parcel writes a 1 or 0 presence flag before each parcelable so that null
 * descriptors survive the trip.
 */
package com.elmedor.fylofilemanager.data.shizuku;

public interface IShizukuFileService extends android.os.IInterface {
  /**
   * The interface token: Proxy writes it first in every request, onTransact enforces it for codes
   * in the user call range, and INTERFACE_TRANSACTION returns it.
   */
  public static final String DESCRIPTOR = "com.elmedor.fylofilemanager.data.shizuku.IShizukuFileService";

  /**
   * Every method returns null or 0 and destroy does nothing; asBinder is null, so an instance has
   * no binder that could be sent to another process.
   */
  public static class Default implements IShizukuFileService {
    @Override
    public String stat(String path) {
      return null;
    }

    @Override
    public android.os.ParcelFileDescriptor listDirectory(String path) {
      return null;
    }

    @Override
    public int uid() {
      return 0;
    }

    @Override
    public android.os.ParcelFileDescriptor openRead(String path) {
      return null;
    }

    @Override
    public void destroy() {
    }

    @Override
    public android.os.IBinder asBinder() {
      return null;
    }
  }

  public abstract static class Stub extends android.os.Binder implements IShizukuFileService {
    /**
     * Both sides must use the same codes, so changing one breaks peers that hold the other value.
     * destroy's code is 100 below LAST_CALL_TRANSACTION (16777215), which keeps it inside the call
     * range, so its token is enforced too.
     */
    static final int TRANSACTION_destroy = (16777115);

    static final int TRANSACTION_listDirectory = (2);

    static final int TRANSACTION_openRead = (4);

    static final int TRANSACTION_stat = (3);

    static final int TRANSACTION_uid = (5);

    public Stub() {
      // Registers this object under DESCRIPTOR so that queryLocalInterface in the same process
      // returns it directly.
      this.attachInterface(this, DESCRIPTOR);
    }

    /**
     * Returns null for a null binder. It returns the object itself when the binder lives in this
     * process and implements the interface, and otherwise a Proxy that marshals each call over the
     * binder.
     */
    public static IShizukuFileService asInterface(android.os.IBinder obj) {
      if ((obj==null)) {
        return null;
      }
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin!=null)&&(iin instanceof IShizukuFileService))) {
        return ((com.elmedor.fylofilemanager.data.shizuku.IShizukuFileService)iin);
      }
      return new com.elmedor.fylofilemanager.data.shizuku.IShizukuFileService.Stub.Proxy(obj);
    }

    @Override
    public android.os.IBinder asBinder() {
      return this;
    }

    @Override
    public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
      // Only codes in the user range carry the token; system codes such as INTERFACE_TRANSACTION
      // are sent without it, so enforcing the token there would reject them.
      if (code >= android.os.IBinder.FIRST_CALL_TRANSACTION && code <= android.os.IBinder.LAST_CALL_TRANSACTION) {
        data.enforceInterface(DESCRIPTOR);
      }
      if (code == INTERFACE_TRANSACTION) {
        reply.writeString(DESCRIPTOR);
        return true;
      }
      switch (code)
      {
        case TRANSACTION_stat:
          {
            String _arg0;
            _arg0 = data.readString();
            String _result = this.stat(_arg0);
            // writeNoException must come before the result, because Proxy calls readException
            // first and then reads the value in the same order.
            reply.writeNoException();
            reply.writeString(_result);
            break;
          }
        case TRANSACTION_listDirectory:
          {
            String _arg0;
            _arg0 = data.readString();
            android.os.ParcelFileDescriptor _result = this.listDirectory(_arg0);
            reply.writeNoException();
            // PARCELABLE_WRITE_RETURN_VALUE lets the descriptor close its own file descriptor once
            // it is written; a null result is sent as a 0 flag.
            _Parcel.writeParcelable(reply, _result, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
            break;
          }
        case TRANSACTION_uid:
          {
            int _result = this.uid();
            reply.writeNoException();
            reply.writeInt(_result);
            break;
          }
        case TRANSACTION_openRead:
          {
            String _arg0;
            _arg0 = data.readString();
            android.os.ParcelFileDescriptor _result = this.openRead(_arg0);
            reply.writeNoException();
            _Parcel.writeParcelable(reply, _result, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
            break;
          }
        case TRANSACTION_destroy:
          {
            this.destroy();
            reply.writeNoException();
            break;
          }
        default:
          {
            // Unknown codes go to Binder, which handles the standard system transactions and
            // returns false for the rest.
            return super.onTransact(code, data, reply, flags);
          }
      }
      return true;
    }

    public static class Proxy implements IShizukuFileService {
      /**
       * The remote binder: every call goes through it, and asBinder exposes it.
       */
      private android.os.IBinder mRemote;

      public Proxy(android.os.IBinder remote) {
        mRemote = remote;
      }

      @Override
      public android.os.IBinder asBinder() {
        return mRemote;
      }

      public String getInterfaceDescriptor() {
        return DESCRIPTOR;
      }

      @Override
      public String stat(String path) throws android.os.RemoteException {
        // Parcels come from a pool and are recycled in finally, so they are returned even when
        // transact or readException throws.
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        String _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(path);
          mRemote.transact(Stub.TRANSACTION_stat, _data, _reply, 0);
          // readException rethrows an exception that the service wrote into the reply in place of
          // a result.
          _reply.readException();
          _result = _reply.readString();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      @Override
      public android.os.ParcelFileDescriptor listDirectory(String path) throws android.os.RemoteException {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        android.os.ParcelFileDescriptor _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(path);
          mRemote.transact(Stub.TRANSACTION_listDirectory, _data, _reply, 0);
          _reply.readException();
          // Reads the presence flag written by _Parcel.writeParcelable; a 0 yields null, so
          // callers must check for a missing descriptor.
          _result = (android.os.ParcelFileDescriptor) _Parcel.readParcelable(_reply, android.os.ParcelFileDescriptor.CREATOR);
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      @Override
      public int uid() throws android.os.RemoteException {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        int _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // Sends only the token; the reply carries one int.
          mRemote.transact(Stub.TRANSACTION_uid, _data, _reply, 0);
          _reply.readException();
          _result = _reply.readInt();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      @Override
      public android.os.ParcelFileDescriptor openRead(String path) throws android.os.RemoteException {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        android.os.ParcelFileDescriptor _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(path);
          mRemote.transact(Stub.TRANSACTION_openRead, _data, _reply, 0);
          _reply.readException();
          _result = (android.os.ParcelFileDescriptor) _Parcel.readParcelable(_reply, android.os.ParcelFileDescriptor.CREATOR);
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      @Override
      public void destroy() throws android.os.RemoteException {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // No result is expected, but the reply is still read so that a remote exception reaches
          // the caller.
          mRemote.transact(Stub.TRANSACTION_destroy, _data, _reply, 0);
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
    }
  }

  /**
   * Keeps reads and writes symmetric: a leading int of 1 means an object follows, and 0 means
   * null.
   */
  class _Parcel {
    private static <T> T readTypedObject(
        android.os.Parcel parcel,
        android.os.Parcelable.Creator<T> c) {
      if (parcel.readInt() != 0) {
        return c.createFromParcel(parcel);
      } else {
        return null;
      }
    }

    private static <T extends android.os.Parcelable> void writeTypedObject(
        android.os.Parcel parcel, T value, int parcelableFlags) {
      if (value != null) {
        parcel.writeInt(1);
        value.writeToParcel(parcel, parcelableFlags);
      } else {
        parcel.writeInt(0);
      }
    }

    /**
     * The raw Creator type lets callers pass ParcelFileDescriptor.CREATOR; the result must be
     * cast.
     */
    public static Object readParcelable(
        android.os.Parcel parcel,
        android.os.Parcelable.Creator c) {
      return readTypedObject(parcel, c);
    }

    public static void writeParcelable(android.os.Parcel parcel,
        android.os.Parcelable p, int parcelableFlags) {
      writeTypedObject(parcel, p, parcelableFlags);
    }
  }


  public String stat(String path) throws android.os.RemoteException;

  public android.os.ParcelFileDescriptor listDirectory(String path) throws android.os.RemoteException;

  public int uid() throws android.os.RemoteException;

  public android.os.ParcelFileDescriptor openRead(String path) throws android.os.RemoteException;

  public void destroy() throws android.os.RemoteException;
}
