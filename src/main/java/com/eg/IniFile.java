/*
 * Parses an ini file fully into ordered maps at construction, answers lookups from memory, and
 * writes the whole structure back only when saveFile is called. Setting a value changes nothing on
 * disk until then, and a save rewrites every section from memory.
 */
package com.eg;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An ini file: [section] lines and key=value lines, split at the first '='. Sections and keys keep
 * the order they were read or set in. A missing file reads as empty.
 */
public class IniFile {

    private String path;
    private LinkedHashMap<String, LinkedHashMap<String, String>> sections = new LinkedHashMap<String, LinkedHashMap<String, String>>();

    public IniFile(String path) {
        this(path, false);
    }

    /**
     * With create set, a missing file is created empty.
     */
    public IniFile(String path, boolean create) {
        this.path = path;
        File f = new File(path);
        try {
            // A missing file yields no sections; with create it also leaves an empty file behind,
            // making the parent folders first.
            if (!f.exists()) {
                if (create) {
                    if (f.getParentFile() != null) f.getParentFile().mkdirs();
                    f.createNewFile();
                }
                return;
            }
            BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"));
            String section = null;
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.startsWith("[") && line.endsWith("]")) {
                    // A repeated header reuses the existing section, so the keys of both blocks
                    // merge under one name.
                    section = line.substring(1, line.length() - 1).trim();
                    section(section);
                } else if (section != null && line.indexOf('=') > 0) {
                    int i = line.indexOf('=');
                    // Splitting at the first '=' keeps later ones in the value, so "url=a=b"
                    // stores a=b under url; a repeated key keeps its last value.
                    section(section).put(line.substring(0, i).trim(), line.substring(i + 1).trim());
                }
            }
            in.close();
        } catch (Exception e) {
        }
    }

    private LinkedHashMap<String, String> section(String name) {
        LinkedHashMap<String, String> s = sections.get(name);
        if (s == null) {
            s = new LinkedHashMap<String, String>();
            sections.put(name, s);
        }
        return s;
    }

    public String[] getSubjects() {
        return sections.keySet().toArray(new String[0]);
    }

    public String[] getVariables(String section) {
        Map<String, String> s = sections.get(section);
        return s == null ? new String[0] : s.keySet().toArray(new String[0]);
    }

    public String getValue(String section, String key) {
        Map<String, String> s = sections.get(section);
        return s == null ? null : s.get(key);
    }

    public void setValue(String section, String key, String value) {
        section(section).put(key, value);
    }

    /**
     * Overwrites the file with only the stored sections and keys, so ignored lines are gone after
     * a save; returns false when the file cannot be opened or checkError reports a write error.
     */
    public boolean saveFile() {
        try {
            PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(path), "UTF-8"));
            for (Map.Entry<String, LinkedHashMap<String, String>> s : sections.entrySet()) {
                out.println("[" + s.getKey() + "]");
                for (Map.Entry<String, String> v : s.getValue().entrySet()) {
                    out.println(v.getKey() + "=" + v.getValue());
                }
            }
            out.close();
            return !out.checkError();
        } catch (Exception e) {
            return false;
        }
    }
}
