/*
 * Robolectric tests for ApkManagerService. Before each test, the service is bound with a client
 * Messenger whose handler thread copies every reply into replies. Every bindService returns
 * connection, and connect builds the real helper service from the next started-service intent.
 * Install progress and outcome are driven through ShadowPackageInstaller, and deletes finish
 * through doPendingUninstallCallbacks. Replies are read against a 10-second deadline, idling the
 * main looper, where session callbacks run.
 */
package com.baidu.apkmanager;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityThread;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import com.baidu.apkmanager.binder.ServiceCallback;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Registers, installs, cancels and uninstalls through a bound ApkManagerService, as a client
 * would. The test plays Android's part: it creates the services that ApkManagerService binds and
 * decides the outcome of each install session and delete.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowMemoryMappedFileDataSource.class, ShadowPendingSession.class})
public class ApkManagerServiceTest {
    // Sample apks are read from the build output folder, relative to the working directory.
    private static final String SAMPLES = "../installerplugin4/target/";
    private final BlockingQueue<Message> replies = new LinkedBlockingQueue<>();
    private Application app;
    private Messenger client;
    private Messenger service;
    private ApkManagerService managerService;
    // awaitCommittedSession returns only ids above this, so the second install finds its own new
    // session.
    private int lastSessionId = -1;
    // Written by connect on the test thread and read by connection.onCancel on ApkManagerService's
    // handler thread.
    private volatile ServiceCallback installer;
    /** What every bind connects to: it hands a cancel on to the running InstallingService. */
    private final ServiceCallback connection = new ServiceCallback() {
        @Override
        public void onCancel() {
            installer.onCancel();
        }
    };

    @Before
    public void bindService() {
        app = RuntimeEnvironment.getApplication();
        // A null component makes every bindService hand back connection.
        shadowOf(app).setComponentNameAndServiceForBindService(null, connection);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        HandlerThread clientThread = new HandlerThread("client");
        clientThread.start();
        // The reply is copied because the Message is recycled once the handler returns.
        client = new Messenger(new Handler(clientThread.getLooper(), msg -> replies.add(Message.obtain(msg))));
        Bundle bundle = new Bundle();
        bundle.putBinder("client_binder", client.getBinder());
        Intent intent = new Intent(app, ApkManagerService.class);
        managerService = Robolectric.buildService(ApkManagerService.class, intent).create().get();
        // The intent without a "messenger" bundle must get no binder. The same intent, with the
        // bundle added, then does.
        assertNull(managerService.onBind(intent));
        service = new Messenger(managerService.onBind(intent.putExtra("messenger", bundle)));
    }

    @Test
    public void registersClientsByBindAndByMessage() throws Exception {
        // Cancelling the unknown id 42 proves the client from the bind gets replies. After unbind,
        // only the what-10 register lets 43 be answered.
        send(1, 42, null);
        assertReply(4, 42);
        managerService.onUnbind(new Intent());
        Message register = Message.obtain(null, 10);
        register.replyTo = client;
        service.send(register);
        send(1, 43, null);
        assertReply(4, 43);
    }

    @Test
    public void installsTwoApksInTurnAndFailsABrokenOne() throws Exception {
        send(0, 1, SAMPLES + "sample-one.apk");
        // Task 2 queues while task 1 holds InstallingService.running.
        send(0, 2, SAMPLES + "sample-two.apk");
        for (int id = 1; id <= 2; id++) {
            // another app may write external storage: the apk that is installed is not kept there
            String apk = connect(InstallingService.class).getData().getPath();
            assertFalse(apk, apk.startsWith(Environment.getExternalStorageDirectory().getPath()));
            int sessionId = awaitCommittedSession();
            installer().setSessionProgress(sessionId, 0.5f);
            // A progress of 0.5 arrives as arg2 50. The success reply then makes the handler bind
            // task 2, which the next iteration connects.
            assertEquals(50, assertReply(5, id).arg2);
            installer().setSessionSucceeds(sessionId);
            assertReply(2, id);
        }
        // Three bytes are not an apk, so parsing fails and the reply is 3 with code 1, without any
        // bind.
        File broken = File.createTempFile("broken", ".apk");
        Files.write(broken.toPath(), new byte[] {1, 2, 3});
        send(0, 3, broken.getPath());
        Message failure = assertReply(3, 3);
        assertEquals(1, failure.arg2);
        assertNotNull(failure.getData().getString("failure_message"));
    }

    @Test
    public void cancelsAWaitingAndARunningInstall() throws Exception {
        send(0, 1, SAMPLES + "sample-one.apk");
        send(0, 2, SAMPLES + "sample-two.apk");
        // Task 2 is still waiting, so it is cancelled at once. Task 1 is cancelled only after its
        // session is committed, so cancel abandons a real session.
        send(1, 2, null);
        assertReply(4, 2);
        connect(InstallingService.class);
        awaitCommittedSession();
        send(1, 1, null);
        assertReply(4, 1);
        assertEquals(false, InstallingService.running);
    }

    @Test
    public void uninstallsInstalledPackagesAndRejectsAnUnknownOne() throws Exception {
        String one = installPackage("com.example.sample.one");
        String two = installPackage("com.example.sample.two");
        // The unknown package makes getApplicationInfo return null, so the reply is 9 with code 6.
        send(7, 5, "com.example.unknown");
        assertEquals(6, assertReply(9, 5).arg2);
        // the second delete starts before the first has finished: each is answered
        send(7, 6, one);
        connect(UninstallUninstalling.class);
        send(7, 7, two);
        connect(UninstallUninstalling.class);
        shadowOf(app.getPackageManager()).doPendingUninstallCallbacks();
        // The two deletes may be answered in either order, so the replies are compared as a sorted
        // set.
        Set<String> answered = new TreeSet<>();
        for (int i = 0; i < 2; i++) {
            Message reply = replies.poll(10, TimeUnit.SECONDS);
            answered.add(reply == null ? "none" : reply.what + "/" + reply.arg1);
        }
        assertEquals("[8/6, 8/7]", answered.toString());
    }

    @Test
    public void answersANewClientAfterTheLastOneUnboundDuringADelete() throws Exception {
        // The delete's reply is dropped while no client is registered, so the first reply the
        // newly registered client gets is the answer to cancel 43.
        send(7, 6, installPackage("com.example.sample.one"));
        connect(UninstallUninstalling.class);
        managerService.onUnbind(new Intent());
        shadowOf(app.getPackageManager()).doPendingUninstallCallbacks();
        Message register = Message.obtain(null, 10);
        register.replyTo = client;
        service.send(register);
        send(1, 43, null);
        assertReply(4, 43);
    }

    private String installPackage(String packageName) {
        // handleDeleteRequest looks up the "package" binder through ServiceManager, so the shadow
        // registry is given one.
        ShadowServiceManager.addBinderService("package", IPackageManager.class, ActivityThread.getPackageManager());
        PackageInfo installed = new PackageInfo();
        installed.packageName = packageName;
        installed.applicationInfo = new ApplicationInfo();
        installed.applicationInfo.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(installed);
        return packageName;
    }

    private void send(int what, int id, String packageUri) throws Exception {
        // Cancels and deletes also put "packageuri". For a cancel it holds null.
        Message msg = Message.obtain(null, what, id, 0);
        msg.getData().putString("packageuri", packageUri);
        service.send(msg);
    }

    /** Creates the service that ApkManagerService bound, as Android would, and connects it. */
    private Intent connect(Class<? extends Service> type) throws Exception {
        Intent intent = null;
        // ApkManagerService binds on its handler thread, so the started-service intent is polled
        // every 10 ms until the deadline.
        for (long end = deadline(); intent == null && System.nanoTime() < end; Thread.sleep(10)) {
            intent = shadowOf(app).getNextStartedService();
        }
        assertEquals(type.getName(), intent.getComponent().getClassName());
        IBinder binder = Robolectric.buildService(type, intent).create().get().onBind(intent);
        if (binder instanceof ServiceCallback) {
            // The binder InstallingService returns is kept, so connection.onCancel reaches that
            // instance's cancel.
            installer = (ServiceCallback) binder;
        }
        return intent;
    }

    private int awaitCommittedSession() throws Exception {
        // The sessions are looked up, not opened: opening one here races with the install's own open.
        Map<Integer, PackageInstaller.Session> sessions = ReflectionHelpers.getField(installer(), "sessions");
        for (long end = deadline(); System.nanoTime() < end; Thread.sleep(10)) {
            for (PackageInstaller.SessionInfo info : app.getPackageManager().getPackageInstaller().getAllSessions()) {
                PackageInstaller.Session session = sessions.get(info.getSessionId());
                // A session is taken as committed once its shadow's statusReceiver field is
                // non-null. Ids at or below lastSessionId are skipped.
                if (info.getSessionId() > lastSessionId && session != null
                        && ReflectionHelpers.getField(Shadow.extract(session), "statusReceiver") != null) {
                    lastSessionId = info.getSessionId();
                    return lastSessionId;
                }
            }
        }
        throw new AssertionError("no install session was committed");
    }

    private ShadowPackageInstaller installer() {
        return shadowOf(app.getPackageManager().getPackageInstaller());
    }

    private Message assertReply(int what, int id) throws Exception {
        for (long end = deadline(); System.nanoTime() < end; ) {
            // Idling the main looper lets the session callbacks and service connections posted
            // there run.
            shadowOf(getMainLooper()).idle();
            Message reply = replies.poll(10, TimeUnit.MILLISECONDS);
            if (reply != null) {
                // what and id are compared as one string, so a mismatch shows both.
                assertEquals("reply", what + "/" + id, reply.what + "/" + reply.arg1);
                return reply;
            }
        }
        throw new AssertionError("no reply " + what + " for " + id);
    }

    private static long deadline() {
        return System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
    }
}
