package com.eg;

import java.util.Hashtable;
import java.util.Locale;

/**
 * Perfmon object names in this machine's language, from the section of agent/config/eg_lang.ini
 * named after the language (for example [German] Processor=Prozessor). Without such a section the
 * English names are used.
 */
public class EgLangInfo {

    private static Hashtable names = new Hashtable();

    public boolean isLang = false;

    public EgLangInfo(String who) {
        IniFile ini = new IniFile(EgInstallInfo.getInstallDir() + "/" + who + "/config/eg_lang.ini");
        String lang = Locale.getDefault().getDisplayLanguage(Locale.ENGLISH);
        String[] keys = ini.getVariables(lang);
        for (int i = 0; i < keys.length; i++) {
            names.put(keys[i], ini.getValue(lang, keys[i]));
        }
        isLang = keys.length > 0;
    }

    /**
     * Goes back to the English names.
     */
    public static void unsetLang() {
        names = new Hashtable();
    }

    public static String getPerfmonObject(String name) {
        String s = (String) names.get(name);
        return s == null ? name : s;
    }

    /**
     * Reads a number written with a decimal point or a decimal comma; 0 when there is none.
     */
    public static double getDoubleValue(String s) {
        try {
            return Double.parseDouble(s.trim().replace(',', '.'));
        } catch (Exception e) {
            return 0;
        }
    }
}
