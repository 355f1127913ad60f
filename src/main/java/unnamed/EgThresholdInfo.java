/*
 * Reads the agent's local thresholds file for the given identity and returns its section names as
 * the test names.
 */
package unnamed;

import com.eg.EgConfigInfo;
import com.eg.IniFile;

/**
 * The local eg_thresholds.ini, one section per test.
 */
public class EgThresholdInfo {

    private IniFile ini;

    public EgThresholdInfo(String who) {
        ini = new IniFile(new EgConfigInfo(who).getThresholdsFile(who));
    }

    public String[] getAllTests() {
        return ini.getSubjects();
    }
}
