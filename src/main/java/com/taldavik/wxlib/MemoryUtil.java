/*
 * Looks up the running process with the given name and returns its total PSS in bytes, taking the
 * first match in the system's list.
 */
package com.taldavik.wxlib;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;

import java.util.List;

public class MemoryUtil {
    /**
     * The total PSS in bytes of the running process of that name, 0 when none runs.
     */
    public static int getProcessMemory(Context context, String process) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> infos = am.getRunningAppProcesses();
        // The system may give no list at all; this counts as no process running.
        if (infos == null)
            return 0;
        for (ActivityManager.RunningAppProcessInfo info : infos) {
            if (process.equals(info.processName)) {
                Debug.MemoryInfo[] memory = am.getProcessMemoryInfo(new int[]{info.pid});
                // getTotalPss gives kilobytes, so for example 2048 becomes 2097152 bytes.
                return memory[0].getTotalPss() * 1024;
            }
        }
        return 0;
    }
}
