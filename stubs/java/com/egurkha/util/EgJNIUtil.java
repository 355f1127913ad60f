package com.egurkha.util;

import java.util.ArrayList;

/**
 * Stand-in for the agent's native Windows performance-counter (PDH) library. It answers for this
 * machine, whatever host is named: object Processor has one instance per processor, object Process
 * one instance per running process (its program name), every other object none.
 */
public class EgJNIUtil {

    public static String[] discoverInstances(String object) {
        if (object.equals("Processor")) {
            String[] s = new String[Runtime.getRuntime().availableProcessors()];
            for (int i = 0; i < s.length; i++) s[i] = String.valueOf(i);
            return s;
        }
        ArrayList names = new ArrayList();
        if (object.equals("Process")) {
            ProcessHandle.allProcesses().forEach(p -> p.info().command().ifPresent(c -> names.add(c.substring(c.lastIndexOf('/') + 1))));
        }
        return (String[]) names.toArray(new String[0]);
    }

    public static String[] discoverPdhInstances(String object, String host) {
        return discoverInstances(object);
    }
}
