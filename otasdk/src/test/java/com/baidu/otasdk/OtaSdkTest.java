/*
 * Robolectric tests of the OTA SDK as the host application uses it: start-up only in the main
 * process, plug-in dex elements placed first, a pending plug-in task reported once over the event
 * bus, install and uninstall outcomes through the listener, including a reboot into recovery for
 * the system package, version comparison, and the preference cache. Before each test, PrefsCache's
 * static state is emptied so that the test starts as a new process would.
 */
package com.baidu.otasdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.IRecoverySystem;
import android.os.PowerManager;
import android.os.Process;

import com.baidu.commonlib.interfaces.IOtaSdkHelper;
import com.baidu.commonlib.interfaces.IUpgradeListener;
import com.baidu.eventbus.lib.EventBus;
import com.baidu.otasdk.ota.DefaultUpgradeImpl;
import com.baidu.otasdk.ota.OtaApplication;
import com.baidu.otasdk.ota.OtaApplicationInit;
import com.baidu.otasdk.plugin.OtaSdkLoader;
import com.baidu.otasdk.util.DexElementsPatcher;
import com.baidu.otasdk.util.DexLoaderUtils;
import com.baidu.otasdk.util.OtaTaskReporter;
import com.baidu.otasdk.util.PrefsCache;
import com.baidu.otasdk.util.VersionUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import dalvik.system.PathClassLoader;

@RunWith(RobolectricTestRunner.class)
@Config(application = OtaSdkTest.HostApplication.class)
public class OtaSdkTest {
    /** The README's host application. */
    public static class HostApplication extends OtaApplication {
        /**
         * Set when the test application starts, before any test body runs.
         */
        static IOtaSdkHelper helper;

        @Override
        protected void initService(IOtaSdkHelper sdkHelper) {
            helper = sdkHelper;
        }
    }

    private Application app;

    @Before
    public void newProcess() {
        app = RuntimeEnvironment.getApplication();
        resetPrefsCache();
    }

    /** PrefsCache lives as long as the process: a new process starts with it empty. */
    private static void resetPrefsCache() {
        // Clearing the flag lets the next init load the stored preferences again, and clearing the
        // map drops any value held only in memory.
        ReflectionHelpers.setStaticField(PrefsCache.class, "initialized", false);
        ReflectionHelpers.<Map<?, ?>>getStaticField(PrefsCache.class, "cache").clear();
    }

    @Test
    public void startsTheServiceOnlyInTheMainProcess() {
        // The application's own start-up ran in the main process, so the SDK has already handed it
        // a helper.
        assertNotNull(HostApplication.helper);

        // Lists the current pid under the ":installer" name, so the SDK finds itself in a
        // secondary process.
        ActivityManager.RunningAppProcessInfo installer = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName() + ":installer", Process.myPid(), null);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(installer));
        List<IOtaSdkHelper> started = new ArrayList<>();
        // started::add collects any helper the SDK would hand out; an empty list after onCreate
        // shows that start-up stopped short of initService.
        OtaApplicationInit.attachBaseContext(app, started::add);
        OtaApplicationInit.onCreate();
        assertTrue(started.isEmpty());
    }

    @Test
    public void putsAPluginsDexElementsAheadOfTheOriginalPath() throws Exception {
        File original = new File(app.getFilesDir(), "original.jar");
        File plugin = new File(app.getFilesDir(), "installerplugin.jar");
        assertTrue(original.createNewFile() && plugin.createNewFile());
        // The app loader starts with one dex element for original.jar; after injection, the
        // expected 2 elements are the plug-in's followed by the original.
        PathClassLoader appLoader = new PathClassLoader(original.getPath(), null);
        ClassLoader pluginLoader = DexLoaderUtils.createDexLoader(app, appLoader, plugin.getPath());
        DexElementsPatcher.injectDexElements(appLoader, pluginLoader);
        // dexElements is the array the class loader searches in order, so the element at index 0
        // wins class lookups.
        Object[] elements = ReflectionHelpers.getField(ReflectionHelpers.getField(appLoader, "pathList"), "dexElements");
        assertEquals(2, elements.length);
        assertTrue(elements[0].toString(), elements[0].toString().contains(plugin.getPath()));
        assertTrue(elements[1].toString(), elements[1].toString().contains(original.getPath()));
    }

    @Test
    public void reportsAPendingPluginTaskOnceAndClearsIt() throws Exception {
        // commit writes synchronously, so the pending task id is stored before start calls
        // PrefsCache.init.
        app.getSharedPreferences("saturn_sp_data", Context.MODE_PRIVATE).edit()
                .putString("installerplugin_task_id", "task-7").commit();
        BlockingQueue<EventBus.IBean> events = new LinkedBlockingQueue<>();
        EventBus.getDefault().register(2003, events::add);
        // No installerplugin.apk or .dex has been written, so loading fails, and with a pending
        // task in the main process the stored install flag is false.
        OtaSdkLoader.start(app, true);
        OtaTaskReporter.startReporting();

        // The wait allows for a report that arrives after startReporting returns; if none comes,
        // poll returns null and the chained call throws, failing the test.
        JSONObject json = new JSONObject(events.poll(10, TimeUnit.SECONDS).getData().getString("data"));
        assertEquals(2003, json.getInt("cmdid"));
        assertEquals("task-7", json.getString("taskid"));
        assertEquals("1", json.getString("result"));
        assertEquals("invalid plugin apk", json.getString("reason"));
        // The task id is emptied once reported, which is why the second startReporting posts
        // nothing within half a second.
        assertEquals("", PrefsCache.getString("installerplugin_task_id"));
        OtaTaskReporter.startReporting();
        assertNull(events.poll(500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void installsAndUninstallsThroughTheListener() throws Exception {
        List<String> heard = new ArrayList<>();
        IUpgradeListener listener = new IUpgradeListener() {
            @Override
            public void onProgress(String productId, String packageId) {
                heard.add("progress " + productId + " " + packageId);
            }

            @Override
            public void onSuccess(String productId, String packageId, String path) {
                heard.add("success " + productId + " " + packageId + " " + path);
            }
        };
        // "product" is the product id that every listener callback carries.
        DefaultUpgradeImpl upgrade = new DefaultUpgradeImpl(app, "product");
        File apk = new File(app.getFilesDir(), "app.apk");
        assertTrue(apk.createNewFile());

        upgrade.setListener(listener);
        // An existing file gives the pending stage and, as the expected list shows, an onSuccess
        // with the file's path.
        assertEquals("upgrade_pending", upgrade.installPackage("com.example.app", apk.getPath(), false));
        upgrade.setListener(listener);
        // A missing file returns its stage text and adds nothing to heard.
        assertEquals("package file is not exist", upgrade.installPackage("com.example.app", "/missing.apk", false));
        upgrade.setListener(listener);
        // Uninstall returns the same pending stage but is reported through onProgress, not
        // onSuccess.
        assertEquals("upgrade_pending", upgrade.unInstallPackage("com.example.app", false));
        // The list fixes both order and count: one success from the first install, one progress
        // from the uninstall.
        assertEquals(List.of("success product com.example.app " + apk.getPath(),
                "progress product com.example.app"), heard);

        // The device's recovery service accepts the boot command; a device would not come back
        // from the reboot that follows, so only the reboot into recovery is checked.
        ShadowServiceManager.addBinderService("recovery", IRecoverySystem.class, (IRecoverySystem) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {IRecoverySystem.class},
                (proxy, method, args) -> method.getReturnType() == boolean.class ? true : null));
        upgrade.setListener(listener);
        // The mixed-case id still leads to the recovery update path, as the reboot reason below
        // shows.
        upgrade.installPackage("COM.android.system", apk.getPath(), false);
        // Exactly one reboot with this reason is expected; another reboot or reason fails the
        // equality.
        assertEquals(List.of(PowerManager.REBOOT_RECOVERY_UPDATE),
                shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).getRebootReasons());
    }

    @Test
    public void comparesVersions() {
        // Parts compare as numbers: 10 beats 9, giving 1, where a plain string comparison would
        // rank "1.2.10" lower.
        assertEquals(1, VersionUtils.compareVersions("1.2.10", "1.2.9"));
        assertEquals(-1, VersionUtils.compareVersions("1.2", "1.2.0.1"));
        // The results fit a limit on how many parts count: with 2, only 1.2 against 1.2 is
        // compared, giving 0; with 5, the third parts 9 and 0 give 1.
        assertEquals(0, VersionUtils.compareVersions("1.2.9", "1.2.0", 2));
        assertEquals(1, VersionUtils.compareVersions("1.2.9", "1.2.0", 5));
        // A non-numeric part such as "x" does not make the call fail, and these two versions
        // compare as equal.
        assertEquals(0, VersionUtils.compareVersions("1.x.3", "1"));
    }

    @Test
    public void keepsValuesAcrossANewInit() {
        PrefsCache.init(app);
        PrefsCache.putString("channel", "beta");
        // Both values are written before the reset, so the reads below succeed only if they
        // reached the stored preferences.
        PrefsCache.putBoolean("otaplugin_install", true);
        resetPrefsCache();
        PrefsCache.init(app);
        assertEquals("beta", PrefsCache.getString("channel"));
        assertTrue(PrefsCache.getBoolean("otaplugin_install", false));
        // An absent key falls back to the supplied default.
        assertFalse(PrefsCache.getBoolean("missing", false));
    }
}
