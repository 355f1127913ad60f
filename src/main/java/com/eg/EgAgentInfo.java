/*
 * Reads the eg_agents.ini that EgConfigInfo locates for the given owner and answers two questions
 * from its keys: which test names are configured under chosen sections, and which hosts or
 * host:port pairs appear anywhere. Both results drop duplicates and keep first-seen order.
 */
package com.eg;

import java.util.ArrayList;
import unnamed.EgConfigureAgent;

/**
 * This agent's copy of eg_agents.ini: one section per monitored subject, keys
 * Test:type:host:port[:...].
 */
public class EgAgentInfo {

    private IniFile ini;

    public EgAgentInfo(String who) {
        ini = new IniFile(new EgConfigInfo(who).getAgentsFile(who));
    }

    /**
     * The distinct test names configured under the given subjects.
     */
    public String[] getAllTestsFor(String[] subjects) {
        ArrayList tests = new ArrayList();
        // A null array gives an empty result rather than an exception.
        for (int i = 0; subjects != null && i < subjects.length; i++) {
            String[] keys = ini.getVariables(subjects[i]);
            for (int k = 0; k < keys.length; k++) {
                String t = keys[k].split(":", -1)[0];
                if (!tests.contains(t)) tests.add(t);
            }
        }
        return (String[]) tests.toArray(new String[0]);
    }

    /**
     * The distinct host:port (withPort) or host parts of all keys.
     */
    public String[] getUniqueHosts(boolean withPort) {
        ArrayList hosts = new ArrayList();
        String[] subs = ini.getSubjects();
        for (int i = 0; i < subs.length; i++) {
            String[] keys = ini.getVariables(subs[i]);
            for (int k = 0; k < keys.length; k++) {
                // The limit -1 keeps empty fields, so "Cpu:Unix:h1:" gives host h1 and an empty
                // port, returning "h1:" with withPort; a key with fewer than three fields gives an
                // empty host.
                String[] p = keys[k].split(":", -1);
                String h = p.length > 2 ? p[2] : "";
                if (withPort) h += ":" + (p.length > 3 ? p[3] : "");
                if (!hosts.contains(h)) hosts.add(h);
            }
        }
        return (String[]) hosts.toArray(new String[0]);
    }

    public boolean isExternalAgent() {
        return "external".equalsIgnoreCase(EgConfigureAgent.getAgentType());
    }
}
