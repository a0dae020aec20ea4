/*
 * Gathers running processes, tasks and services, either from ActivityManager or, on newer
 * releases, through Manager, and turns them into display data. That data is per-package headers
 * with a title and an active flag, process, service or task lists matching a name prefix, and a
 * memory summary with counts. On releases above LOLLIPOP (processes) and KITKAT (tasks), the raw
 * lists are cached in static fields and refreshed at most once per 500 ms under a lock on
 * Manager.class. A caller passing maySkip can reuse the last list. A space-separated exclusion
 * list is read once from default shared preferences into sExcluded and written back after each
 * change; getProcessHeaders and getServices use it to hide entries. Names are compared by prefix
 * throughout, so process "com.a:remote" matches package "com.a".
 */
package com.ralnotro.taskmanager.util;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Pair;

import com.ralnotro.taskmanager.Application;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public final class Collector {

    /**
     * Name and pid of a process matched by getAttachedProcesses.
     */
    public static class Process {
        public final String name;
        public final int id;

        private Process(String _name, int _id) {
            name = _name;
            id = _id;
        }
    }

    /**
     * A running service as reported by ActivityManager: id holds the pid of its hosting process,
     * and foreground comes from FLAG_FOREGROUND.
     */
    public static class Service {
        private final String title;
        public final String packageName;
        public final String className;
        public final boolean foreground;
        public final int id;

        private Service(String _title, String _packageName, String _className, boolean _foreground, int _id) {
            title = _title;
            packageName = _packageName;
            className = _className;
            foreground = _foreground;
            id = _id;
        }

        /**
         * Falls back to packageName when no label was resolved (getServices with resolveTitle
         * false, or a failed lookup) or the label is empty.
         */
        public String getTitle() {
            return title != null && title.length() > 0 ? title : packageName;
        }
    }

    /**
     * Built by getTasks: name holds the task's base activity class name and id its task id.
     */
    public static class Task {
        public final String name;
        public final int id;

        private Task(String _name, int _id) {
            name = _name;
            id = _id;
        }
    }

    /**
     * One process in a form shared by both sources, RunningAppProcessInfo or Manager; packagesList
     * may be null, which normalizeProcessName and getAttachedProcesses accept.
     */
    public static class RawProcess {
        public final String processName;
        public final int pid;
        public final int importance;
        public final String[] packagesList;

        /**
         * IMPORTANCE_BACKGROUND is neither IMPORTANCE_FOREGROUND nor IMPORTANCE_PERCEPTIBLE, so
         * isActive judges such a process by its services and tasks alone.
         */
        public RawProcess(String _processName, int _pid) {
            this(_processName, _pid, ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND, null);
        }

        public RawProcess(String _processName, int _pid, int _importance, String[] _packagesList) {
            processName = _processName;
            pid = _pid;
            importance = _importance;
            packagesList = _packagesList;
        }
    }

    /**
     * Package and class of a task's base and top activity; on the ActivityManager path each is
     * null when that activity was unset.
     */
    public static class RawTask {
        public final int id;
        public final String basePackageName;
        public final String baseClassName;
        public final String topPackageName;
        public final String topClassName;

        public RawTask(int _id, String _basePackageName, String _baseClassName, String _topPackageName,
                       String _topClassName) {
            id = _id;
            basePackageName = _basePackageName;
            baseClassName = _baseClassName;
            topPackageName = _topPackageName;
            topClassName = _topClassName;
        }
    }

    /**
     * One row per package; title is mutable because getProcessHeaders and getExcluded fill empty
     * titles in a second pass.
     */
    public static class ProcessHeader {
        public String title;
        public final String name;
        public final boolean active;

        private ProcessHeader(String _title, String _name, boolean _active) {
            title = _title;
            name = _name;
            active = _active;
        }
    }

    /**
     * Display strings plus progress, which carries the same megabyte number shown first in memory.
     */
    public static class MemoryInfo {
        public final String memory;
        public final String processes;
        public final String services;
        public final int progress;

        private MemoryInfo(String _memory, String _processes, String _services, int _progress) {
            memory = _memory;
            processes = _processes;
            services = _services;
            progress = _progress;
        }
    }

    /**
     * Caches shared by getRunningAppProcesses and getRunningTasks; the root path can fill both at
     * once, so a process refresh with prepareTasks also updates the task cache and its time.
     */
    private static ArrayList<RawProcess> sLastRawProcesses = null;
    private static long sLastRawProcessesObtainTime = 0;
    private static ArrayList<RawTask> sLastRawTasks = null;
    private static long sLastRawTasksObtainTime = 0;

    /**
     * On LOLLIPOP and earlier this asks ActivityManager every time, with no cache. Above that it
     * returns the cached list itself, so changes to the result would be seen by later callers.
     * With maySkip and a non-null cache it returns without locking; otherwise it refreshes only if
     * more than 500 ms passed since the last fetch.
     */
    public static ArrayList<RawProcess> getRunningAppProcesses(boolean maySkip, boolean prepareTasks) {
        ArrayList<RawProcess> pl;

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
            ActivityManager am = Application.obtainActivityManager();
            List<ActivityManager.RunningAppProcessInfo> procInfoList = am.getRunningAppProcesses();

            pl = new ArrayList<>(procInfoList.size());
            for (ActivityManager.RunningAppProcessInfo procInfo : procInfoList) {
                pl.add(new RawProcess(procInfo.processName, procInfo.pid, procInfo.importance, procInfo.pkgList));
            }
        } else {
            pl = sLastRawProcesses;
            // The cache starts null, so even a maySkip caller fetches on first use.
            if (!maySkip || pl == null) {
                synchronized (Manager.class) {
                    long time = System.currentTimeMillis();
                    // Example: refreshes requested 300 ms apart find 300 ≤ 500, and the second
                    // reuses the list fetched by the first.
                    if (time - sLastRawProcessesObtainTime > 500) {
                        // The root path runs only when the preference is set and Manager.init()
                        // succeeds; otherwise Manager.obtainRawProcesses() supplies the list.
                        if (Preferences.useRoot && Manager.init()) {
                            Pair<ArrayList<RawProcess>, ArrayList<RawTask>> pair =
                                    Manager.obtainRawProcessesTasksRoot(true, prepareTasks);
                            pl = pair.first;
                            // Storing these tasks lets a getRunningTasks call within 500 ms reuse
                            // them instead of making a second root call.
                            if (prepareTasks) {
                                sLastRawTasks = pair.second;
                                sLastRawTasksObtainTime = System.currentTimeMillis();
                            }
                        } else {
                            pl = Manager.obtainRawProcesses();
                        }
                        sLastRawProcesses = pl;
                        sLastRawProcessesObtainTime = System.currentTimeMillis();
                    }

                    // Read again under the lock so a caller that skipped the refresh still gets
                    // the list most recently stored by any thread.
                    pl = sLastRawProcesses;
                }
            }
        }

        return pl;
    }

    /**
     * On KITKAT and earlier this uses ActivityManager.getRunningTasks with no limit; later
     * releases go only through the root path with the same 500 ms cache. Without root it returns
     * null, which getTasks and isActive both tolerate.
     */
    public static ArrayList<RawTask> getRunningTasks(boolean maySkip) {
        ArrayList<RawTask> tl;

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            List<ActivityManager.RunningTaskInfo> procInfoList =
                    Application.obtainActivityManager().getRunningTasks(Integer.MAX_VALUE);

            tl = new ArrayList<>(procInfoList.size());
            for (ActivityManager.RunningTaskInfo procInfo : procInfoList) {
                // Either activity may be null, so each is split into package and class only when
                // present.
                ComponentName baseName = procInfo.baseActivity;
                ComponentName topName = procInfo.topActivity;
                tl.add(new RawTask(
                        procInfo.id,
                        baseName != null ? baseName.getPackageName():null,
                        baseName != null ? baseName.getClassName():null,
                        topName != null ? topName.getPackageName():null,
                        topName != null ? topName.getClassName():null));
            }
        } else if (Preferences.useRoot) {
            tl = sLastRawTasks;
            if (!maySkip || tl == null) {
                synchronized (Manager.class) {
                    long time = System.currentTimeMillis();
                    if (time - sLastRawTasksObtainTime > 500) {
                        // If Manager.init() fails, the cache keeps its old value, possibly null,
                        // and the time stays unchanged, so the next call retries.
                        if (Manager.init()) {
                            sLastRawTasks = Manager.obtainRawProcessesTasksRoot(false, true).second;
                            sLastRawTasksObtainTime = System.currentTimeMillis();
                        }
                    }

                    tl = sLastRawTasks;
                }
            }
        } else {
            tl = null;
        }

        return tl;
    }

    /**
     * Builds one header per normalized package name, skipping protected and excluded ones, from
     * fresh process and task lists plus one title-less service list for isActive. Several
     * processes of one package merge into one header. A later process can only supply a title when
     * the stored one is empty.
     */
    public static ArrayList<ProcessHeader> getProcessHeaders() {
        ArrayList<RawProcess> pl = getRunningAppProcesses(false, true);
        ArrayList<RawTask> tl = getRunningTasks(false);
        PackageManager pm = Application.obtainPackageManager();
        ArrayList<ProcessHeader> headers = new ArrayList<>();

        String packageName;
        ProcessHeader header;
        ArrayList<Service> sl = getServices(null, false, false);

        for (int i=0; i<pl.size(); i++) {
            RawProcess proc = pl.get(i);
            packageName = normalizeProcessName(proc.processName, proc.packagesList);

            if (!Namespaces.isProtected(packageName) && !isExcluded(packageName)) {
                // STATE_ADD unless an earlier process mapped to the same package: STATE_RENAME if
                // that header still lacks a title, else STATE_SKIP.
                int state = STATE_ADD;

                for (int j=0; j< headers.size(); j++) {
                    if (packageName.equals(headers.get(j).name)) {
                        if (headers.get(j).title.length() == 0) {
                            state = STATE_RENAME;
                        } else {
                            state = STATE_SKIP;
                        }
                        break;
                    }
                }

                if (state == STATE_SKIP) {
                    continue;
                }

                String title = "";
                // A failed lookup, such as a name that is not an installed package or a label that
                // is not a String, leaves the title empty.
                try {
                    title = (String) pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0));
                } catch (Exception e) {}

                // A label equal to the package name, ignoring case, counts as no label, so the
                // fallback title applies later.
                if (title == null || packageName.equalsIgnoreCase(title)) {
                    title = "";
                }

                if (state == STATE_RENAME) {
                    if (title.length() == 0) {
                        continue;
                    }

                    for (int j = 0; j < headers.size(); j++) {
                        if (packageName.equals(headers.get(j).name)) {
                            headers.get(j).title = title;
                            break;
                        }
                    }
                    continue;
                }
                // The active flag comes only from the first process of a package; later processes
                // of it can change just the title.
                boolean active = isActive(tl, sl, packageName, proc.importance);
                headers.add(new ProcessHeader(title, packageName, active));
            }
        }

        // Done after the loop so that a label found through a later process of the same package
        // wins over the Namespaces fallback.
        for (int i=0; i<headers.size(); i++) {
            header = headers.get(i);
            if (header.title.length() == 0) {
                header.title = Namespaces.obtainTitle(header.name);
            }
        }

        return headers;
    }

    /**
     * Collects processes whose name starts with processName, or whose package list holds it
     * exactly, from a possibly cached list. For example, for "com.a", both "com.a" and
     * "com.a:sync" match, and so does a process "host" whose packages include "com.a".
     */
    public static ArrayList<Process> getAttachedProcesses(String processName) {
        ArrayList<RawProcess> pl = getRunningAppProcesses(true, false);

        ArrayList<Process> processes = new ArrayList<>();

        for (int i=0; i<pl.size(); i++) {
            RawProcess proc = pl.get(i);
            if (proc.processName.startsWith(processName)) {
                processes.add(new Process(proc.processName, proc.pid));
            } else if (proc.packagesList != null) {
                // The break adds a process at most once even if its package list repeats the name.
                for (int j = 0; j < proc.packagesList.length; j++) {
                    if (proc.packagesList[j] != null && proc.packagesList[j].equals(processName)) {
                        processes.add(new Process(proc.processName, proc.pid));
                        break;
                    }
                }
            }
        }

        return processes;
    }

    /**
     * Lists running services, optionally only those whose process starts with processName,
     * skipping protected processes and, unless ignoreExcluded is set, excluded ones. With
     * resolveTitle, the title is the matching ServiceInfo label, else the application label;
     * without it titles stay null and getTitle shows the package name.
     */
    public static ArrayList<Service> getServices(String processName, boolean ignoreExcluded,
                                                 boolean resolveTitle) {
        ActivityManager am = Application.obtainActivityManager();
        PackageManager pm = resolveTitle ? Application.obtainPackageManager():null;

        ArrayList<Service> sl = new ArrayList<>();

        try {
            final List<ActivityManager.RunningServiceInfo> servicesList =
                    am.getRunningServices(Integer.MAX_VALUE);

            for (int i=0; i<servicesList.size(); i++) {
                try {
                    if (processName != null && !servicesList.get(i).process
                            .startsWith(processName)) {
                        continue;
                    }
                    if (Namespaces.isProtected(servicesList.get(i).process)) {
                        continue;
                    }
                    if (!ignoreExcluded && isExcluded(servicesList.get(i).process)) {
                        continue;
                    }

                    final ActivityManager.RunningServiceInfo serv = servicesList.get(i);
                    String title = null;
                    if (resolveTitle) {
                        try {
                            final PackageInfo packageInfo =
                                    pm.getPackageInfo(serv.service.getPackageName(), PackageManager.GET_SERVICES);
                            // The last ServiceInfo whose name matches wins; any exception here,
                            // such as a null services array, keeps the title found so far.
                            for (final ServiceInfo serviceInfo : packageInfo.services) {
                                if (serv.service.getClassName().equals(serviceInfo.name)) {
                                    title = (String) serviceInfo.loadLabel(pm);
                                }
                            }
                            if (title == null) {
                                title = (String) packageInfo.applicationInfo.loadLabel(pm);
                            }
                        } catch (Exception ignored) {}
                    }
                    sl.add(new Service(title, serv.service.getPackageName(), serv.service.getClassName(),
                            (serv.flags & ActivityManager.RunningServiceInfo.FLAG_FOREGROUND) == ActivityManager.RunningServiceInfo.FLAG_FOREGROUND, serv.pid));
                } catch (Exception e) {
                    // An exception on one entry ends the scan and returns the services gathered up
                    // to it, rather than skipping only that entry.
                    return sl;
                }
            }
        } catch (Exception e) {}

        return sl;
    }

    /**
     * Uses a possibly cached task list; a null list gives an empty result. processName must be
     * non-null. A task matches when processName starts with its base or top package, and is
     * reported by base class name and task id.
     */
    public static ArrayList<Task> getTasks(String processName) {
        ArrayList<RawTask> tl = getRunningTasks(true);
        ArrayList<Task> taskList = new ArrayList<>();

        if (tl != null) {
            for (int i=0; i< tl.size(); i++) {
                RawTask rt = tl.get(i);
                if ((rt.basePackageName != null && processName.startsWith(rt.basePackageName)) ||
                        (rt.topPackageName != null && processName.startsWith(rt.topPackageName))) {
                    taskList.add(new Task(rt.baseClassName, rt.id));
                }
            }
        }

        return taskList;
    }

    /**
     * Active when importance is foreground or perceptible, when a foreground service's package is
     * a prefix of processName, or when a task's base or top package and processName are prefixes
     * of one another in either direction. Null lists are ignored, and the top package is checked
     * only when the base package is non-null.
     */
    public static boolean isActive(ArrayList<Collector.RawTask> tl, ArrayList<Collector.Service> sl,
                                   String processName, int importance) {
        if (importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_PERCEPTIBLE ||
                importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
            return true;
        }

        if (sl != null) {
            final Iterator<Collector.Service> serviceIterator = sl.iterator();
            while (serviceIterator.hasNext()) {
                Collector.Service service = serviceIterator.next();
                if (processName.startsWith(service.packageName) && service.foreground) {
                    return true;
                }
            }
        }
        if (tl != null) {
            final Iterator<Collector.RawTask> taskIterator = tl.iterator();
            while (taskIterator.hasNext()) {
                Collector.RawTask task = taskIterator.next();
                if (task.basePackageName != null && (task.basePackageName.startsWith(processName)
                        || processName.startsWith(task.basePackageName) || (task.topPackageName !=
                            null && (task.topPackageName.startsWith(processName) ||
                                processName.startsWith(task.topPackageName))))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True when processName begins with some entry, e.g. processName "com.a:remote" for entry
     * "com.a".
     */
    public static boolean isExcluded(String processName) {

        // Entries act as prefixes, so "com.a" also excludes "com.ab"; an empty list excludes
        // nothing.
        ArrayList<String> sl = getExcludedNames();

        for (int i=0; i<sl.size(); i++) {
            if (processName.startsWith(sl.get(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * One header per saved exclusion entry, in list order, active when any running process name
     * starts with the entry. Without an application label, the title is the last dot-separated
     * segment capitalized, e.g. "com.a.notes" gives "Notes".
     */
    public static ArrayList<ProcessHeader> getExcluded() {
        ArrayList<String> sl = getExcludedNames();

        PackageManager pm = Application.obtainPackageManager();
        ArrayList<RawProcess> pl = getRunningAppProcesses(false, false);

        ArrayList<ProcessHeader> list = new ArrayList<>();
        for (int i=0; i < sl.size(); i++) {
            String processName = sl.get(i);
            String title = "";
            try {
                title = (String) pm.getApplicationLabel(pm.getApplicationInfo(processName, 0));
            } catch (Exception e) {}
            // Same rule as getProcessHeaders: a label matching the name case-insensitively
            // (compared in Locale.US) is dropped.
            if (title == null || processName.toUpperCase(Locale.US).equals(title
                    .toUpperCase(Locale.US))) {
                title = "";
            }

            boolean active = false;
            for (RawProcess proc:pl) {
                if (proc.processName.startsWith(processName)) {
                    active = true;
                }
            }

            list.add(new ProcessHeader(title, processName, active));
        }

        for (ProcessHeader header:list) {
            if (header.title.length() == 0) {
                String title;
                int pos = header.name.lastIndexOf(".");
                if (pos >= 0) {
                    title = header.name.substring(pos + 1);
                } else {
                    title = header.name;
                }
                // Guards substring for an entry ending in a dot, e.g. "com.a." leaves an empty
                // segment and an empty title.
                if (title.length() >= 1) {
                    title = title.substring(0, 1)
                            .toUpperCase(Locale.getDefault()) + title.substring(1);
                }
                header.title = title;
            }
        }

        return list;
    }

    /**
     * Loaded lazily from the "listExceptions" preference and then kept in memory; addExcluded,
     * deleteExcluded and clearExcluded change this list and then persist all of it.
     */
    private static ArrayList<String> sExcluded = null;

    public static ArrayList<String> getExcludedNames() {
        if (sExcluded == null) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(Application.getContext());
            // The absent preference defaults to "", and empty pieces from repeated or edge spaces
            // are dropped, so both give an empty list.
            String[] ss = sp.getString("listExceptions", "").split(" ");
            sExcluded = new ArrayList<>();
            for (String s : ss) {
                if (s.length() > 0) {
                    sExcluded.add(s);
                }
            }
        }

        return sExcluded;
    }

    public static void addExcluded(String processName) {
        ArrayList<String> sl = getExcludedNames();
        // Duplicates are not checked, so the same entry can be stored twice.
        sl.add(processName);
        saveExcluded();
    }

    public static void deleteExcluded(String processName) {
        ArrayList<String> sl = getExcludedNames();
        // ArrayList.remove(Object) drops only the first equal entry.
        sl.remove(processName);
        saveExcluded();
    }

    public static void clearExcluded() {
        ArrayList<String> sl = getExcludedNames();
        sl.clear();
        saveExcluded();
    }

    /**
     * Only reached after getExcludedNames, so sExcluded is non-null. An entry containing a space
     * would reload as two entries. commit writes synchronously.
     */
    private static void saveExcluded() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(Application.getContext());

        StringBuilder sb = new StringBuilder();

        for (String processName : sExcluded) {
            if (sb.length() > 0) {
                sb.append(' ');
            }

            sb.append(processName);
        }

        sp.edit().putString("listExceptions", sb.toString()).commit();
    }

    /**
     * Counts distinct normalized names of non-protected processes from a possibly cached list; the
     * exclusion list is not applied. A failure on one process skips it, and a failure on the whole
     * list returns the count so far.
     */
    private static int countProcesses() {
        ArrayList<String> list = new ArrayList<>();

        try {
            ArrayList<RawProcess> pl = getRunningAppProcesses(true, false);
            for (int i=0; i<pl.size(); i++) {
                RawProcess proc = pl.get(i);
                try {
                    String processName = normalizeProcessName(proc.processName, proc.packagesList);

                    if (processName!=null && !Namespaces.isProtected(processName)) {
                        boolean add = true;

                        for (int j=0; j<list.size(); j++) {
                            if (processName.equals(list.get(j))) {
                                add = false;
                                break;
                            }
                        }

                        if (add) {
                            list.add(processName);
                        }
                    }
                } catch (Exception ignored) {}
            }
        } catch (Exception ignored) {}

        return list.size();
    }

    /**
     * Counts running services whose process, with any ":suffix" removed, is not protected; unlike
     * getServices, excluded names are still counted.
     */
    private static int countServices() {
        int s = 0;

        try {
            List<ActivityManager.RunningServiceInfo> servicesList =
                    Application.obtainActivityManager().getRunningServices(Integer.MAX_VALUE);
            for (int i=0; i<servicesList.size(); i++) {
                try {
                    String processName = normalizeProcessName(servicesList.get(i).process, null);
                    if (!Namespaces.isProtected(processName)) {
                        s++;
                    }
                } catch (Exception ignored) {}
            }
        } catch (Exception ignored) {}

        return s;
    }

    /**
     * With showFreeMemory off, used memory is shown instead: e.g. MEMORY_SIZE 2048 and 512 free
     * gives "1536 MB / 2048 MB" and progress 1536.
     */
    public static MemoryInfo getMemoryInfo() {
        int free = Manager.getFreeMemory();
        if (!Preferences.showFreeMemory) {
            free = Manager.MEMORY_SIZE - free;
        }

        int procCount = countProcesses();
        int servCount = countServices();

        String memory = Integer.toString(free) + " MB / " + Integer.toString(Manager.MEMORY_SIZE) + " MB";
        String processes = Utils.getFormattedCountProcesses(procCount);
        String services = Utils.getFormattedCountServices(servCount);

        return new MemoryInfo(memory, processes, services, free);
    }

    /**
     * Null gives null; with no package list only the ":suffix" is removed. Example:
     * "com.a.ui:remote" with packages ["com.a"] becomes "com.a" when "com.a.ui" is not an
     * installed package.
     */
    public static String normalizeProcessName(String processName, String[] packagesList) {
        if (processName == null) {
            return null;
        }

        int pos = processName.indexOf(":");
        if (pos >= 0) {
            processName = processName.substring(0, pos);
        }

        // If the process name is not itself a package name, map it to the first
        // package of the process whose name it starts with
        if (packagesList != null) {
            PackageManager pm = Application.obtainPackageManager();
            boolean fix = true;
            try {
                // A lookup failure throws before fix is cleared, so unknown names fall through to
                // the package list.
                PackageInfo info = pm.getPackageInfo(processName, 0);
                if (info.packageName.equals(processName)) {
                    fix = false;
                }
            } catch (Exception ignored) {}

            if (fix) {
                for (int i = 0; i < packagesList.length; i++) {
                    if (packagesList[i] != null && processName.startsWith(packagesList[i])) {
                        processName = packagesList[i];
                        break;
                    }
                }
            }
        }

        return processName;
    }

    /**
     * Outcomes of the duplicate-name check in getProcessHeaders.
     */
    private static final int STATE_ADD = 0;
    private static final int STATE_RENAME = 1;
    private static final int STATE_SKIP = 2;
}
