package com.eg;

import java.util.Hashtable;
import unnamed.EgCrypt;

/**
 * The manager settings saved in agent/config/eg_setup.ini by an earlier start.
 */
public class EgSetupInfo {

    /**
     * The keys of the file's first section, with the proxy password decrypted; empty when nothing
     * was saved.
     */
    public Hashtable getMgrInfo() {
        Hashtable h = new Hashtable();
        IniFile ini = new IniFile(EgInstallInfo.getInstallDir() + "/agent/config/eg_setup.ini");
        String[] subs = ini.getSubjects();
        if (subs.length == 0) {
            return h;
        }
        String[] keys = ini.getVariables(subs[0]);
        for (int i = 0; i < keys.length; i++) {
            String v = ini.getValue(subs[0], keys[i]);
            if (keys[i].equals("proxyPassword")) {
                v = EgCrypt.decrypt(v);
            }
            if (v != null && !v.equals("null")) {
                h.put(keys[i], v);
            }
        }
        return h;
    }
}
