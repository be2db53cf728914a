/*
 * Builds one flat field map per report and sends it with BugMan.report. The map holds the event or
 * the exception message under its own key, plus the task's name, url and source_type when there is
 * a task.
 */
package com.elvenor.advlib.__remote__.ui.incite;

import com.elvenor.advlib.__remote__.core.bugman.BugMan;

import java.util.Map;
import java.util.TreeMap;

/**
 * Reports what happens to an apk-list task.
 */
public class ReportManager {
    private ReportManager() {
    }

    public static void reportEvent(Task task, String event) {
        report(task, "event", event);
    }

    public static void reportException(Task task, Exception e) {
        report(task, "exception", String.valueOf(e.getMessage()));
    }

    private static void report(Task task, String key, String value) {
        Map<String, String> fields = new TreeMap<>();
        fields.put(key, value);
        if (task != null) {
            // String.valueOf puts the text "null" for a field that is unset.
            fields.put("name", String.valueOf(task.name));
            fields.put("url", String.valueOf(task.url));
            fields.put("source_type", String.valueOf(task.sourceType));
        }
        BugMan.report(fields);
    }
}
