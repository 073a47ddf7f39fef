/*
 * Keeps a companion service alive. On creation and on every memory-trim callback, it checks
 * whether the process named by PROCESS_NAME is running. If that process is not running, it starts
 * DaemonService1 through a binder stub, and it hands the same stub to any client that binds.
 * Returning START_STICKY asks the system to recreate this service after it is killed.
 */
package com.quavedor.haoxue_gaokao.alarmservice;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

public class DaemonService2 extends Service {

	private static final String PROCESS_NAME = "com.quavedor.haoxue_gaokao";

	@Override
	public void onTrimMemory(int level) {
		keepService1();
	}

	@Override
	public void onCreate() {
		keepService1();
	}

	private void keepService1() {
		boolean isRun = Utils.isProcessRunning(this, PROCESS_NAME);
		if (!isRun) {
			try {
				service1Starter.startService();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// The cast holds because an AIDL Stub extends Binder, so a bound client gets the stub's
		// startService and stopService calls.
		return (IBinder) service1Starter;
	}

	private IStrongService service1Starter = new IStrongService.Stub() {

		@Override
		public void stopService() throws RemoteException {
			Intent i = new Intent(getBaseContext(), DaemonService1.class);
			getBaseContext().stopService(i);
		}

		@Override
		public void startService() throws RemoteException {
			Intent i = new Intent(getBaseContext(), DaemonService1.class);
			getBaseContext().startService(i);
		}
	};
}
