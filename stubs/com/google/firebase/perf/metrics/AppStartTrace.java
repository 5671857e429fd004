// Stand-in for Firebase Performance's com.google.firebase.perf.metrics.AppStartTrace (not served):
// the start-time hooks its build plugin inserts into activities; no traces are kept here.
package com.google.firebase.perf.metrics;

public final class AppStartTrace {

    public static void setLauncherActivityOnCreateTime(String activity) {
    }

    public static void setLauncherActivityOnStartTime(String activity) {
    }

    public static void setLauncherActivityOnResumeTime(String activity) {
    }
}
