/*
 * Keeps a partner service running: on creation, and on each memory-trim callback, it checks
 * whether the daemon2 process is listed as running and, if it is not, starts DaemonService2
 * through its own binder stub. onStartCommand asks the system to restart this service after it is
 * killed. onBind hands out the same stub, so a bound client can start or stop DaemonService2.
 */
package com.quavedor.haoxue_gaokao.alarmservice;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

/**
 * The partner of DaemonService2, in the app's main process: it starts DaemonService2 again
 * whenever that service's own process is found not running.
 */
public class DaemonService1 extends Service {

	private static final String PROCESS_NAME = "com.quavedor.haoxue_gaokao:daemon2";

	@Override
	public void onTrimMemory(int level) {
		keepService2();
	}

	@Override
	public void onCreate() {
		keepService2();
	}

	private void keepService2() {
		if (!Utils.isProcessRunning(this, PROCESS_NAME)) {
			try {
				service2Starter.startService();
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
		return (IBinder) service2Starter;
	}

	private IStrongService service2Starter = new IStrongService.Stub() {

		@Override
		public void stopService() throws RemoteException {
			getBaseContext().stopService(new Intent(getBaseContext(), DaemonService2.class));
		}

		@Override
		public void startService() throws RemoteException {
			getBaseContext().startService(new Intent(getBaseContext(), DaemonService2.class));
		}
	};
}
