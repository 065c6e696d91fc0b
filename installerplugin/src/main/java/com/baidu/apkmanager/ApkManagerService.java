/*
 * Runs install and uninstall tasks that a client requests over a Messenger, and sends each outcome
 * back to that client. Client requests and the results posted by InstallingService and
 * UninstallUninstalling all become messages on one HandlerThread, and every read or write of
 * installTasks and deleteTasks happens in code run by that thread. Installs run one at a time.
 * InstallingService.running gates binding, and after each install outcome the queued task with the
 * smallest id is bound next. Deletes bind their own UninstallUninstalling with no gate. The helper
 * services reach this class through the static instance and the post* methods, and replies go out
 * through the notify* methods and sendToClient.
 */
package com.baidu.apkmanager;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageParser;
import android.content.pm.pkg.FrameworkPackageUserState;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.UserHandle;
import android.util.Log;
import android.util.SparseArray;

import com.baidu.apkmanager.binder.ServiceCallback;
import com.common.error.ErrorHandle;

import java.io.File;

public class ApkManagerService extends Service {
	private static final String TAG = ApkManagerService.class.getSimpleName();
	private HandlerThread handlerThread = null;
	private Handler handler = null;
	private Messenger messenger = null;
	private Messenger clientMessenger = null;
	/**
	 * Keyed by the client's task id from msg.arg1. SparseArray keeps its keys sorted, so keyAt(0)
	 * is the smallest queued id, and that task is the one bound next.
	 */
	private SparseArray<InstallInfo> installTasks = new SparseArray<InstallInfo>();
	/**
	 * Keyed by the client's task id. An entry stays until its success or failure result arrives,
	 * and it survives onUnbind.
	 */
	private SparseArray<DeleteInfo> deleteTasks = new SparseArray<DeleteInfo>();

	/**
	 * Set in onCreate and cleared in onDestroy. InstallingService and UninstallUninstalling call
	 * the post* methods through it, so they must only run while this service exists.
	 */
	static ApkManagerService instance;

	// Dispatches requests from the client and results from the install/uninstall services
	private Handler.Callback callback = new Handler.Callback() {
		// Always returns true, so the Handler's own handleMessage never runs and unknown codes are
		// simply dropped.
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			// From the client: arg1 is the task id, and the data bundle holds "packageuri".
			case 0: {
				handleInstallRequest(msg);
				break;
			}
			// Codes 2, 3, 4, 5, 8 and 9 come back through the post* methods. The replies to the
			// client reuse the same codes, so an install success is answered with 2.
			case 2: {
				handleInstallSuccess(msg);
				break;
			}
			case 3: {
				handleInstallFailure(msg);
				break;
			}

			case 5: {
				handleInstallProgress(msg);
				break;
			}

			case 4: {
				handleInstallAborted(msg);
				break;
			}

			case 7: {
				handleDeleteRequest(msg);
				break;
			}

			case 8: {
				handleDeleteSuccess(msg);
				break;
			}
			case 9: {
				handleDeleteFailure(msg);
				break;
			}
			case 1: {
				handleCancel(msg);
				break;
			}
			case 10: {
				onClientRegister(msg);
				break;
			}
			default:
				break;
			}

			return true;
		}
	};

	/**
	 * A what-10 message registers its replyTo as the client, but only when no client is
	 * registered. A second register is ignored, and a null replyTo leaves the client unset. After
	 * onUnbind clears the client, this is how a new one gets replies.
	 */
	private void onClientRegister(Message msg) {
		Log.d(TAG, "test!!!!!!");
		if (clientMessenger == null) {
			synchronized (this) {
				if (clientMessenger == null) {
					Messenger msgr = msg.replyTo;
					if (msgr != null) {
						clientMessenger = msgr;
					}

				}
			}
		}
	}

	/**
	 * An unknown id, never queued or already finished, is answered through postRemove, and
	 * handleInstallAborted replies cancelled with the raw id. A waiting task is removed before
	 * postRemove, so handleInstallAborted only replies and touches no binding. For a running task,
	 * this thread waits until onServiceConnected has stored the binder, then calls onCancel.
	 * InstallingService then posts code 4, and handleInstallAborted finds the task still queued.
	 */
	private void handleCancel(Message msg) {

		int id = msg.arg1;
		Log.d(TAG, "info.id: " + id);
		InstallInfo info = installTasks.get(id);
		if (info == null) {
		
			postRemove(id);
		} else {
			// Example: with task 1 running and task 2 waiting, cancelling 2 gives reply 4/2 at
			// once. Cancelling 1 goes through InstallingService.cancel and then gives 4/1.
			if (info.installState == InstallInfo.STATE_INSTALLING) {
				Log.d(TAG, "whatApkInstallCancelstatus");
				info.awaitAndCancelInstall();
			} else {
				installTasks.remove(id);
				postRemove(id);
			}
		}
	}

	/**
	 * The progress in arg2 is a percentage, because InstallingService scales 0.5 to 50. When the
	 * id is no longer queued, this branch stops InstallingService and starts the next queued task,
	 * as the outcome handlers do.
	 */
	private void handleInstallProgress(Message msg) {
		int id = msg.arg1;
		InstallInfo info = installTasks.get(id);
		if (info != null) {
			int progress = msg.arg2;
			notifyProgress(info.apkInfoId, progress);
		} else {
			stopInstallService();
			if (installTasks.size() > 0) {
				// Blocks this handler thread until InstallingService.release clears running and
				// calls notifyAll on the class monitor. Only then is the next task bound, and
				// running is set again for it.
				synchronized (InstallingService.class) {
					while (InstallingService.running) {
						try {
							InstallingService.class.wait();
						} catch (InterruptedException e) {
							ErrorHandle.handle(e);
						}
					}
				}

				// keyAt(0) is the smallest queued id. With tasks 2 and 3 queued, task 2 is bound
				// next.
				installTasks.get(installTasks.keyAt(0)).bindInstaller();
				InstallingService.running = true;
			}

		}

	}

	/**
	 * The reply carries the delete's return code in arg2 and the message from msg.obj. Unbinding
	 * this task's own connection leaves any other deletes bound. An unknown id just stops
	 * UninstallUninstalling.
	 */
	private void handleDeleteFailure(Message msg) {
		int id = msg.arg1;
		DeleteInfo info = deleteTasks.get(id);
		if (info != null) {
			notifyFailure(false, id, msg.arg2, (String) msg.obj);
			info.unbindDeleteService();
			deleteTasks.remove(id);
		} else {
			stopUninstallService();
		}

	}

	/**
	 * The client is told first, then the task is dropped and unbound. stopInstallService and the
	 * hand-over to the next task run even when the id is unknown.
	 */
	private void handleInstallFailure(Message msg) {
		int id = msg.arg1;
		InstallInfo info = installTasks.get(id);
		if (info != null) {
			int errorcode = msg.arg2;
			String errorDetail = (String) msg.obj;
			notifyFailure(true, info.apkInfoId, errorcode, errorDetail);
			installTasks.remove(id);
			info.unbindInstallService();

		}
		stopInstallService();
		if (installTasks.size() > 0) {
			synchronized (InstallingService.class) {
				while (InstallingService.running) {
					try {
						InstallingService.class.wait();
					} catch (InterruptedException e) {
						ErrorHandle.handle(e);
					}
				}
			}

			installTasks.get(installTasks.keyAt(0)).bindInstaller();
			InstallingService.running = true;

		}
	}

	/**
	 * Same shape as handleDeleteFailure: reply 8 with the id, unbind this task's connection, and
	 * drop the entry. An unknown id stops UninstallUninstalling.
	 */
	private void handleDeleteSuccess(Message msg) {
		Log.d(TAG, "delete success!!!!!!!");

		int id = msg.arg1;
		DeleteInfo info = deleteTasks.get(id);
		if (info != null) {
			notifySuccess(false, id);
			info.unbindDeleteService();
			deleteTasks.remove(id);
		} else {
			Log.d(TAG, id + "  != !!!!");
			stopUninstallService();
		}
	}

	/**
	 * Same shape as handleInstallFailure: reply 2 with the task id, drop and unbind the task, stop
	 * InstallingService, then bind the next queued task once running is cleared.
	 */
	private void handleInstallSuccess(Message msg) {
		int id = msg.arg1;
		InstallInfo info = installTasks.get(id);
		if (info != null) {
			notifySuccess(true, info.apkInfoId);
			installTasks.remove(id);
			info.unbindInstallService();
		}
		stopInstallService();
		if (installTasks.size() > 0) {
			synchronized (InstallingService.class) {
				while (InstallingService.running) {
					try {
						Log.d(TAG, "InstallingService.class is running");
						InstallingService.class.wait();
					} catch (InterruptedException e) {
						ErrorHandle.handle(e);
					}
				}
			}
			installTasks.get(installTasks.keyAt(0)).bindInstaller();
			InstallingService.running = true;
		}

	}

	/**
	 * Reached from InstallingService.cancel through postRemove, and from handleCancel for waiting
	 * or unknown ids. Only a task in STATE_INSTALLING holds a binding and the install slot, so
	 * only then are those released and the next task started. An unknown id is still answered, so
	 * cancel 42 gets reply 4/42.
	 */
	private void handleInstallAborted(Message msg) {
		int id = msg.arg1;
		Log.d(TAG, "info.id: " + id);
		InstallInfo info = installTasks.get(id);
		if (info != null) {
			notifyCancelled(info.apkInfoId);
			installTasks.remove(id);
			if (info.installState == InstallInfo.STATE_INSTALLING) {
				info.unbindInstallService();
				stopInstallService();

				if (installTasks.size() > 0) {
					synchronized (InstallingService.class) {
						while (InstallingService.running) {
							try {
								InstallingService.class.wait();
							} catch (InterruptedException e) {
								ErrorHandle.handle(e);
							}
						}
					}
					installTasks.get(installTasks.keyAt(0)).bindInstaller();
					InstallingService.running = true;
				}

			}
		} else {
			notifyCancelled(id);
		}
	}

	private void handleDeleteRequest(Message msg) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
			throw new IllegalStateException("version is wrong");
		int id = msg.arg1;
		Log.d(TAG, "id: " + id);

		// Here "packageuri" holds a bare package name. Wrapping it as
		// package:com.example.sample.one and taking the scheme-specific part gives back
		// com.example.sample.one.
		String packageName = msg.getData().getString("packageuri");
		Uri packageUri = Uri.fromParts("package", packageName, null);
		String appPackageName = packageUri.getEncodedSchemeSpecificPart();
		IPackageManager pm = IPackageManager.Stub.asInterface(ServiceManager
				.getService("package"));
		DeleteInfo deleteInfo = new DeleteInfo(id, packageUri,
				getApplicationContext());
		// Deletes only for the calling process's user. allUsers false makes UninstallUninstalling
		// pass flags 0.
		deleteInfo.details.allUsers = false;
		deleteInfo.details.user = Process.myUserHandle();
		try {
			deleteInfo.details.applicationInfo = pm.getApplicationInfo(
					appPackageName, PackageManager.MATCH_ANY_USER,
					deleteInfo.details.user.getIdentifier());
			// Replies fail with code 6 for a package the user does not have, and code 3 when the
			// package manager call throws. Neither case registers the task.
			if (deleteInfo.details.applicationInfo == null) {
				notifyFailure(false, deleteInfo.apkInfoId, 6,
						"the apk being deleted does not exist");
				return;
			}
		} catch (RemoteException e) {
			Log.d(TAG, "Unable to get packageName. Package manager is dead?");
			notifyFailure(false, deleteInfo.apkInfoId, 3,
					"Unable to get packageName. Package manager is dead?");
			return;
		}
		String className = packageUri.getFragment();

		if (className != null) {
			try {
				ComponentName componentName = new ComponentName(appPackageName,
						className);
				deleteInfo.details.activityInfo = pm.getActivityInfo(
						componentName, 0, deleteInfo.details.user
								.getIdentifier());
			} catch (RemoteException e) {
				Log.d(TAG, "Unable to get className. Package manager is dead?");
				notifyFailure(false, deleteInfo.apkInfoId, 3,
						"Unable to get packageName. Package manager is dead?");
				return;
			}
		}
		// The entry is stored before binding, so the result message posted by
		// UninstallUninstalling finds it.
		deleteTasks.put(id, deleteInfo);
		deleteInfo.startDelete();

	}

	/**
	 * A repeated id reuses the queued entry without parsing again. A new id is parsed from the
	 * file at the Uri's path. A parse failure replies 3 with code 1 and is not queued.
	 * bindInstaller needs packageInfo, and it reads packageInfo.applicationInfo from it.
	 */
	private void handleInstallRequest(Message msg) {

		int id = msg.arg1;
		InstallInfo info = installTasks.get(id, null);
		if (info == null) {
			String packageUri = msg.getData().getString("packageuri");
			info = new InstallInfo(id, Uri.parse(packageUri),
					getApplicationContext());

			File packageFile = new File(info.apkUri.getPath());
			PackageParser.Package pkg = ApkParser.parseApk(packageFile);
			if (pkg == null) {
				Log.d(
						TAG,
						"Parse error when parsing manifest. Discontinuing installation");
				notifyFailure(true, id, 1,
						"Parse error when parsing manifest. Discontinuing installation");
				return;
			}
			info.packageInfo = PackageParser.generatePackageInfo(pkg, null,
					PackageManager.GET_PERMISSIONS, 0L, 0L, null,
					FrameworkPackageUserState.DEFAULT);
			installTasks.put(info.apkInfoId, info);
		}
		// While another install runs, the task stays queued until an outcome handler binds it.
		if (InstallingService.running == false) {
			info.bindInstaller();
			InstallingService.running = true;
		}

	}

	/**
	 * One per delete request, holding the binding to UninstallUninstalling that its result handler
	 * later unbinds.
	 */
	static class DeleteInfo {
		private Uri apkUri;
		private int apkInfoId = 0;

		private Context context;
		private Binder binder = null;
		private PackageDetails details = new PackageDetails();

		/**
		 * Each request has its own connection, so unbinding one finished delete leaves concurrent
		 * deletes bound.
		 */
		private ServiceConnection connection = new ServiceConnection() {

			public void onServiceDisconnected(ComponentName name) {
			}

			public void onServiceConnected(ComponentName name, IBinder service) {
				binder = (Binder) service;
			}

		};

		DeleteInfo(int id, Uri uri, Context context) {
			this.apkInfoId = id;
			this.apkUri = uri;
			// The application context is kept because unbindService must be called on the same
			// context that bound the service.
			this.context = context.getApplicationContext();

		}

		private void unbindDeleteService() {
			context.unbindService(connection);
		}

		/**
		 * Passes the id, user, all-users flag and ApplicationInfo under the keys
		 * UninstallUninstalling reads.
		 */
		private void startDelete() {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
				throw new IllegalStateException("version is wrong");
			Log.d(TAG, "delete info: id " + apkInfoId);
			Intent intent = new Intent(context, UninstallUninstalling.class);
			intent.putExtra("apkinfo_id", this.apkInfoId);
			intent.putExtra(Intent.EXTRA_USER, details.user);
			intent.putExtra(Intent.EXTRA_UNINSTALL_ALL_USERS, details.allUsers);
			intent.putExtra("com.baidu.apkmanager.applicationInfo",
					details.applicationInfo);
			context.bindService(intent, connection, Context.BIND_AUTO_CREATE);

		}
	}


	static class PackageDetails {
		public ApplicationInfo applicationInfo;
		public ActivityInfo activityInfo;
		public boolean allUsers;
		public UserHandle user;

	}

	/**
	 * Moves from STATE_WAITING to STATE_INSTALLING when bindInstaller runs. installer stays null
	 * until the service connects.
	 */
	static class InstallInfo {
		private Uri apkUri;
		private Uri originatingUri = null;
		private Uri referrerUri = null;

		private int apkInfoId = Integer.MIN_VALUE;

		private int originatingUid = -1;

		private String installerPackage = null;

		private int installState = STATE_WAITING;
		private static final int STATE_WAITING = 0;
		private static final int STATE_INSTALLING = 1;

		private Context context = null;

		private ServiceCallback installer = null;

		private PackageInfo packageInfo = null;

		/**
		 * onServiceConnected arrives on the main thread. It stores the binder under this
		 * InstallInfo's monitor and wakes awaitAndCancelInstall, which may be waiting on the
		 * handler thread.
		 */
		private ServiceConnection installConnection = new ServiceConnection() {

			public void onServiceDisconnected(ComponentName name) {

			}

			public void onServiceConnected(ComponentName name, IBinder service) {
				synchronized (InstallInfo.this) {
					installer = (ServiceCallback) service;
					InstallInfo.this.notifyAll();
				}

			}

		};

		InstallInfo(int id, Uri uri, Context context) {
			this.apkInfoId = id;
			this.apkUri = uri;

			this.context = context.getApplicationContext();

		}

		/**
		 * The loop re-checks installer after every wake-up. An interrupt is passed to ErrorHandle
		 * and the wait goes on.
		 */
		private void awaitAndCancelInstall() {
			synchronized (this) {
				while (installer == null) {
					try {
						wait();

					} catch (InterruptedException e) {
						ErrorHandle.handle(e);
					}
				}
				installer.onCancel();
			}
		}

		private void unbindInstallService() {

			context.unbindService(installConnection);

		}

		/**
		 * The apk Uri is sent as the intent data, and InstallingService installs the file at its
		 * path. The state is set at bind time, not on connect, so a cancel that arrives before the
		 * connection waits in awaitAndCancelInstall.
		 */
		private void bindInstaller() {
			Intent intent = new Intent();
			intent.setClass(context, InstallingService.class);
			intent.putExtra("com.baidu.apkmanager.applicationInfo",
					packageInfo.applicationInfo);
			intent.setData(apkUri);
			intent.putExtra("apkinfo_id", apkInfoId);
			// The optional extras are added only when they differ from their initial values.
			if (originatingUri != null) {
				intent.putExtra(Intent.EXTRA_ORIGINATING_URI, originatingUri);
			}
			if (referrerUri != null) {
				intent.putExtra(Intent.EXTRA_REFERRER, referrerUri);
			}
			if (originatingUid != -1) {
				intent.putExtra(Intent.EXTRA_ORIGINATING_UID, originatingUid);
			}
			if (installerPackage != null) {
				intent.putExtra(Intent.EXTRA_INSTALLER_PACKAGE_NAME,
						installerPackage);
			}

			context.bindService(intent, installConnection,
					Context.BIND_AUTO_CREATE);

			installState = STATE_INSTALLING;
		}
	}

	private void stopInstallService() {
		Intent intent = new Intent(getApplicationContext(),
				InstallingService.class);
		stopService(intent);
	}

	private void stopUninstallService() {
		Intent intent = new Intent(getApplicationContext(),
				UninstallUninstalling.class);
		stopService(intent); 
	}

	/**
	 * Replies 2 for an install and 8 for a delete, with the task id in arg1.
	 */
	private void notifySuccess(boolean isInstall, int id) {
		int what = isInstall ? 2 : 8;
		Message msg = Message.obtain(null, what, id, -1);
		sendToClient(msg);
	}

	private void notifyCancelled(int id) {
		Message msg = Message.obtain(null, 4, id, -1);
		sendToClient(msg);
	}

	/**
	 * Replies 3 for an install and 9 for a delete, with the code in arg2 and the text under
	 * "failure_message". Codes from this class are 1 for a parse failure, 3 for a failed package
	 * manager call, and 6 for an unknown package.
	 */
	private void notifyFailure(boolean isInstall, int id, int errorcode,
			String errorDetail) {
		int what = isInstall ? 3 : 9;
		Message msg = Message.obtain(null, what, id, errorcode);
		Bundle data = new Bundle();
		data.putString("failure_message", errorDetail);
		msg.setData(data);
		sendToClient(msg);
	}

	private void notifyProgress(int id, int progress) {
		Message msg = Message.obtain(null, 5, id, progress);
		sendToClient(msg);
	}

	/** Sends to the registered client, if one is registered: onUnbind clears it on another thread. */
	private void sendToClient(Message msg) {
		// A local copy, so the null check and the send use the same reference.
		Messenger client = clientMessenger;
		try {
			if (client != null) {
				client.send(msg);
			}
		} catch (RemoteException e) {
			ErrorHandle.handle(e);
		}
	}

	/**
	 * The post* methods run on the helper services' threads. They only enqueue messages, so the
	 * task arrays are touched solely on the handler thread.
	 */
	void postRemove(int id) {
		handler.obtainMessage(4, id, -1)
				.sendToTarget();
	}

	void postSuccess(int id) {
		handler.obtainMessage(2, id, -1)
				.sendToTarget();
	}

	void postFailure(int id, int errorcode, String errorDetail) {
		// The text travels as msg.obj, and the failure handlers cast it to String.
		handler.obtainMessage(3, id, errorcode,
				errorDetail).sendToTarget();
	}

	void requestProgress(int id, int progress) {
		handler.obtainMessage(5, id, progress)
				.sendToTarget();
	}

	void postDeleteFailure(int id, int code, String reasonMsg) {
		handler.obtainMessage(9, id, code,
				reasonMsg).sendToTarget();
	}

	void postDeleteSuccess(int id) {
		Log.d(TAG, "ApkInfoId: " + id);
		handler.obtainMessage(8, id, -1)
				.sendToTarget();
	}

	/**
	 * The handler exists before instance is published, so a post* call made through instance
	 * always finds a handler.
	 */
	public void onCreate() {
		super.onCreate();
		handlerThread = new HandlerThread(TAG + "-HandlerThread");
		handlerThread.start();
		handler = new Handler(handlerThread.getLooper(), callback);
		messenger = new Messenger(handler);
		instance = this;
	}

	/**
	 * Stops InstallingService, then on the handler thread unbinds any task marked installing and
	 * drops all queued installs. deleteTasks are kept, so a delete that finishes later still
	 * unbinds its service, but its reply is dropped while no client is registered.
	 */
	public boolean onUnbind(Intent intent) {
		stopInstallService();
		handler.post(new Runnable() {
			public void run() {
				for (int i = 0; i < installTasks.size(); i++) {
					if (installTasks.valueAt(i).installState == InstallInfo.STATE_INSTALLING) {
						installTasks.valueAt(i).unbindInstallService();
					}
				}
				installTasks.clear();
			}
		});
		clientMessenger = null;
		Log.d(TAG, "ApkManagerService is unbind");
		// The default onUnbind returns false, so a later bind goes through onBind again rather
		// than onRebind.
		return super.onUnbind(intent);
	}

	
	public void onDestroy() {
		super.onDestroy();
		handlerThread.quit();
		instance = null;
		// Ends the whole process, which also resets static state such as
		// InstallingService.running.
		System.exit(0);
	}

	/**
	 * Only an intent with a "messenger" bundle gets the Messenger binder. Any other gets null. The
	 * client is taken from the bundle only when none is registered.
	 */
	public IBinder onBind(Intent intent) {
		Bundle bundle = intent.getBundleExtra("messenger");
		if (bundle == null) {

		} else {
			synchronized (this) {
				if (clientMessenger == null) {
					// Bundle.getBinder exists from API 18, so older versions read a parcelled
					// Messenger under the same key.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
						clientMessenger = new Messenger(bundle
								.getBinder("client_binder"));
						Log.d(TAG, "bind to client");
					} else {
						clientMessenger = (Messenger) bundle
								.getParcelable("client_binder");
						Log.d(TAG, "bind to client parcelable");
					}
				}
			}
			return messenger.getBinder();
		}

		return null;
	}

}
