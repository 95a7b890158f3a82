/*
 * Runs one-time application startup. init stores the application Context and a main-looper Handler
 * in AppGlobals, works out which process it is running in, and calls exactly one of the subclass
 * hooks: for the main process, a non-main process or an unknown process. In the main process it
 * compares the stored version code and a device signature with the current values, calls onUpgrade
 * or onDeviceChanged when one differs, and saves the new value afterwards. Background work goes to
 * the middle thread pool. init must run before anything reads AppGlobals.
 */
package cn.briletia.common;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;
import android.os.Process;

import cn.briletia.common.pref.PrefManager;
import cn.briletia.common.pref.PrefUtils;
import cn.briletia.common.thread.ThreadPools;
import cn.briletia.common.util.AppUtils;
import cn.briletia.common.util.GsonUtils;
import cn.briletia.common.util.LogUtils;
import cn.briletia.common.util.NtpClock;
import cn.briletia.common.util.StringUtils;

import java.util.List;

/**
 * 为应用初始化调用。外部应把基类的对虚方法的实现作为应用初始化工作执行。
 * 该类不作为外部使用，外部只需要通过{@link #init(Context)}开启应用初始化流程。
 */
public abstract class BaseAppInitializer {

    public BaseAppInitializer() {
    }

    public void init(Context context) {
        // The globals are set first because every later step reads the context back from
        // AppGlobals; the application context is stored rather than the one passed in.
        AppGlobals.setContext(context.getApplicationContext());
        AppGlobals.setMainHandler(new Handler(context.getMainLooper()));

        int pid = Process.myPid();
        String curProcName = null;
        // Finds this process's name by matching pid. curProcName stays null when no entry matches,
        // or when the system lists no processes (null).
        List<ActivityManager.RunningAppProcessInfo> procInfoList = ((ActivityManager) AppGlobals.getContext().getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses();
        if (procInfoList != null) {
            for (ActivityManager.RunningAppProcessInfo info : procInfoList) {
                if (info.pid == pid) {
                    curProcName = info.processName;
                    break;
                }
            }
        }

        // Branch order matters: a blank package name wins even when a process name was found, and
        // the name match ignores case. equalsIgnoreCase(null) is false, so a missing name falls
        // through to the null check. For example, package "a.b" with process "a.b:sync" reaches
        // onNonMainProcess("a.b:sync").
        String packageName = AppGlobals.getContext().getPackageName();
        if (StringUtils.isBlank(packageName)) {
            LogUtils.info("BaseAppInitializer", "Context package name is empty. try invoke onUnknownProcess(). processName=" + curProcName);
            onUnknownProcess(curProcName);
        } else if (packageName.equalsIgnoreCase(curProcName)) {
            onMainProcess();
        } else if (curProcName == null) {
            LogUtils.error("BaseAppInitializer", "Try to init unknown process since processName is empty.");
            onUnknownProcess(null);
        } else {
            LogUtils.info("BaseAppInitializer", "Init non-main process. processName=" + curProcName + ", packageName=" + packageName);
            onNonMainProcess(curProcName);
        }
    }

    /**
     * 若主进程也需要其他初始化，在方法中类名首行调用super方法
     */
    protected void onMainProcess() {
        LogUtils.info("BaseAppInitializer", "Init main process.");
        PrefManager.registerKey(PREF_KEY_LATEST_DEVICE);
        PrefManager.registerKey(PREF_KEY_LATEST_VERSION);
        // 获取上一个版本号，若不存在则是-1.
        int oldVerCode = PrefUtils.getInt2(PREF_KEY_LATEST_VERSION, -1);
        int curVerCode = AppUtils.getVersionCode(AppGlobals.getContext());
        // On a first install the stored value is -1, so onUpgrade(-1, curVerCode) runs then too.
        if (oldVerCode != curVerCode) {
            LogUtils.debug("BaseAppInitializer", "Init after upgrade. oldVerCode=" + oldVerCode + ", curVerCode=" + curVerCode);
            onUpgrade(oldVerCode, curVerCode);
            // The new code is saved only after onUpgrade returns; if it throws, nothing is saved
            // and the next start calls it again.
            PrefUtils.putInt2(PREF_KEY_LATEST_VERSION, curVerCode);
        }

        // The device check is submitted to the pool and not awaited, so NtpClock.init can run
        // before or during it.
        checkDeviceChange();
        NtpClock.init();
    }

    private void checkDeviceChange() {
        runInBackground(new Runnable() {
            @Override
            public void run() {
                List<String> prefNameList = PrefManager.listPreferenceNames();
                if (prefNameList != null && !prefNameList.isEmpty()) {
                    for (String prefName : prefNameList) {
                        PrefManager.openPreferences(prefName);
                    }
                }

                String lastDeviceSignature = PrefUtils.getStringOrNull(PREF_KEY_LATEST_DEVICE);
                String curDeviceSignature = buildDeviceSignature();
                // On the first run the stored value is null, so onDeviceChanged is called. It runs
                // on the pool thread, and the signature is saved only after it returns.
                if (!curDeviceSignature.equals(lastDeviceSignature)) {
                    onDeviceChanged();
                    PrefUtils.putString2(PREF_KEY_LATEST_DEVICE, curDeviceSignature);
                }
            }
        });
        preloadUtils();
    }

    /**
     * Joins the device id, device name and system version with STR_SPLIT, giving "A{#}B{#}C" for
     * parts A, B and C; a change in any one part counts as a device change.
     */
    private static String buildDeviceSignature() {
        StringBuilder builder = new StringBuilder();
        builder.append(AppUtils.getDeviceId(AppGlobals.getContext())).append(STR_SPLIT);
        builder.append(AppUtils.getDeviceName(AppGlobals.getContext())).append(STR_SPLIT);
        builder.append(AppUtils.getSystemVersion(AppGlobals.getContext()));
        return builder.toString();
    }

    /**
     * 应用版本号变化时回调。
     *
     * @param oldVerCode 升级前版本号
     * @param curVerCode 升级后版本号
     */
    protected abstract void onUpgrade(int oldVerCode, int curVerCode);

    /**
     * 非主进程的初始化，应自行实现。
     * <p>PS：不要在这个函数中实现不必要的函数，尤其UI线程耗时。</p>
     *
     * @param processName 非主进程简称。
     */
    protected abstract void onNonMainProcess(String processName);

    /**
     * 无法确定进程时的初始化，应自行实现。
     *
     * @param processName 当前进程名，可能为null。
     */
    protected abstract void onUnknownProcess(String processName);

    /**
     * 设备变更时回调。<p>注意，方法中的操作是在<b>子线程</b>中执行。</p>
     */
    protected abstract void onDeviceChanged();

    private void preloadUtils() {
        runInBackground(new Runnable() {
            @Override
            public void run() {
                // Converts a throwaway empty Object to JSON on a pool thread; the result is
                // discarded.
                GsonUtils.toJson(new Object());
            }
        });
    }

    /**
     * The returned Future is dropped, so an exception thrown by the task stays inside it and is
     * not reported here. If the 256-slot queue is full and every thread is busy, the pool's
     * default handler makes submit throw RejectedExecutionException.
     */
    protected final void runInBackground(Runnable runnable) {
        ThreadPools.getMiddleExecutor().submit(runnable);
    }

    private static final String STR_SPLIT = "{#}";

    /**
     * @see cn.briletia.common.pref.PrefUtils
     */
    private static final String PREF_KEY_LATEST_VERSION = "PREF_KEY_LATEST_VERSION";

    /**
     * @see cn.briletia.common.pref.PrefUtils
     */
    private static final String PREF_KEY_LATEST_DEVICE = "PREF_KEY_LATEST_DEVICE";
}
