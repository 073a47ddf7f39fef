package com.quavedor.haoxue_gaokao.alarmservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * What each daemon service offers the other through its binder: start or stop its partner.
 */
public interface IStrongService extends IInterface {

    void startService() throws RemoteException;

    void stopService() throws RemoteException;

    abstract class Stub extends Binder implements IStrongService {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
