/*
 * Binder contract for a service with five calls: one passing six primitive types, a three-flag
 * configuration call, a boolean query, and two argument-free refresh signals. The service side
 * extends Stub and implements the interface methods. Stub.onTransact unpacks each incoming call by
 * its transaction code and dispatches it to the matching method. Clients pass the IBinder they
 * receive to Stub.asInterface. That returns the local object when both sides share a process, or a
 * Proxy that writes arguments into a Parcel, calls transact and reads the reply. Proxy and Stub
 * must use the same codes and the same field order, or arguments are decoded wrongly.
 */
package com.talsafen.sfly;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/** Binder interface of the VPN service, descriptor com.talsafen.sfly.IVpnAidlInterface. */
public interface VpnAidlInterface extends IInterface {

    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends android.os.Binder implements com.talsafen.sfly.VpnAidlInterface {
        /**
         * Token written first by every Proxy call and checked by enforceInterface on the service
         * side; if the token does not match, the call fails with SecurityException.
         */
        private static final java.lang.String DESCRIPTOR = "com.talsafen.sfly.IVpnAidlInterface";

        /** Construct the stub at attach it to the interface. */
        public Stub() {
            // attachInterface makes queryLocalInterface with DESCRIPTOR return this object, which
            // is how asInterface detects a caller in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.talsafen.sfly.IVpnAidlInterface interface,
         * generating a proxy if needed.
         */
        public static com.talsafen.sfly.VpnAidlInterface asInterface(android.os.IBinder obj) {
            // A null binder, for example before the service connects, gives null, so callers must
            // check the result.
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = (android.os.IInterface) obj.queryLocalInterface(DESCRIPTOR);
            // In the same process the Stub itself is returned and calls run directly, without
            // Parcels; otherwise a Proxy wraps the binder.
            if (((iin != null) && (iin instanceof com.talsafen.sfly.VpnAidlInterface))) {
                return ((com.talsafen.sfly.VpnAidlInterface) iin);
            }
            return new com.talsafen.sfly.VpnAidlInterface.Stub.Proxy(obj);
        }

        @Override public android.os.IBinder asBinder() {
            return this;
        }

        /**
         * For remote callers this runs on a binder thread. Each case checks the token, reads
         * arguments in exactly the order the Proxy wrote them, and calls the implementation. It
         * then writes writeNoException before any result, so Proxy.readException can tell success
         * from a marshalled exception. Unknown codes fall through to Binder.onTransact.
         */
        @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            switch (code) {
                // INTERFACE_TRANSACTION is the system's descriptor query, so no token is enforced
                // here.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_basicTypes: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0;
                    _arg0 = data.readInt();
                    long _arg1;
                    _arg1 = data.readLong();
                    boolean _arg2;
                    // Booleans travel as ints: any nonzero value reads as true, which matches the
                    // 1 or 0 the Proxy writes.
                    _arg2 = (0 != data.readInt());
                    float _arg3;
                    _arg3 = data.readFloat();
                    double _arg4;
                    _arg4 = data.readDouble();
                    java.lang.String _arg5;
                    _arg5 = data.readString();
                    this.basicTypes(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setConfig: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _arg0;
                    // The three flags are read in the order the Proxy writes them: dnsUseProxy,
                    // method, encrypt.
                    _arg0 = (0 != data.readInt());
                    boolean _arg1;
                    _arg1 = (0 != data.readInt());
                    boolean _arg2;
                    _arg2 = (0 != data.readInt());
                    this.setConfig(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_isPcSpeedOn: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = this.isPcSpeedOn();
                    reply.writeNoException();
                    // The boolean result goes into the reply as 1 or 0, after the no-exception
                    // marker.
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                case TRANSACTION_updateNetControlApps: {
                    data.enforceInterface(DESCRIPTOR);
                    this.updateNetControlApps();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_updateRouteApps: {
                    data.enforceInterface(DESCRIPTOR);
                    this.updateRouteApps();
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client-side wrapper around a remote binder. Each method obtains two Parcels, writes the
         * token and then the arguments, and recycles both in finally, even when transact throws.
         */
        private static class Proxy implements com.talsafen.sfly.VpnAidlInterface {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override public android.os.IBinder asBinder() {
                return mRemote;
            }

            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override public void basicTypes(int anInt, long aLong, boolean aBoolean, float aFloat, double aDouble, java.lang.String aString) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(anInt);
                    _data.writeLong(aLong);
                    _data.writeInt(((aBoolean) ? (1) : (0)));
                    _data.writeFloat(aFloat);
                    _data.writeDouble(aDouble);
                    _data.writeString(aString);
                    // Flags 0 make this a blocking two-way call, so the thread waits until the
                    // service returns. transact throws RemoteException, for example
                    // DeadObjectException when the service process has died.
                    mRemote.transact(Stub.TRANSACTION_basicTypes, _data, _reply, 0);
                    // Rethrows an exception that the service side wrote into the reply in place of
                    // writeNoException.
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override public void setConfig(boolean dnsUseProxy, boolean method, boolean encrypt) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(((dnsUseProxy) ? (1) : (0)));
                    _data.writeInt(((method) ? (1) : (0)));
                    _data.writeInt(((encrypt) ? (1) : (0)));
                    mRemote.transact(Stub.TRANSACTION_setConfig, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override public boolean isPcSpeedOn() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_isPcSpeedOn, _data, _reply, 0);
                    _reply.readException();
                    // Read after readException, in the same order the service writes its reply.
                    _result = (0 != _reply.readInt());
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override public void updateNetControlApps() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_updateNetControlApps, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override public void updateRouteApps() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_updateRouteApps, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION, and Proxy and Stub share these constants,
         * so changing a value changes what code each call is sent under.
         */
        static final int TRANSACTION_basicTypes = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_setConfig = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_isPcSpeedOn = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_updateNetControlApps = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_updateRouteApps = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
    }

    public void basicTypes(int anInt, long aLong, boolean aBoolean, float aFloat, double aDouble, java.lang.String aString) throws android.os.RemoteException;

    public void setConfig(boolean dnsUseProxy, boolean method, boolean encrypt) throws android.os.RemoteException;

    public boolean isPcSpeedOn() throws android.os.RemoteException;

    public void updateNetControlApps() throws android.os.RemoteException;

    public void updateRouteApps() throws android.os.RemoteException;
}
