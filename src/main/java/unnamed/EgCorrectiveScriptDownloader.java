package unnamed;

import com.eg.EgConfigInfo;
import com.eg.IniFile;
import java.io.File;

/**
 * Brings the manager's corrective scripts to the agent: manager/config/eg_correctivescripts.ini
 * names one script a key under [SCRIPTS], and each is fetched from manager/scripts into
 * agent/scripts.
 */
public class EgCorrectiveScriptDownloader {

    public void downloadRecentScripts() {
        String home = EgConfigInfo.homeDir;
        String list = home + "/agent/config/eg_correctivescripts.ini";
        if (!EgMainAgent.me.getHttpFileFromMgr(home + "/manager/config/eg_correctivescripts.ini", list)) {
            return;
        }
        new File(home + "/agent/scripts").mkdirs();
        String[] scripts = new IniFile(list).getVariables("SCRIPTS");
        for (int i = 0; i < scripts.length; i++) {
            EgMainAgent.me.getHttpFileFromMgr(home + "/manager/scripts/" + scripts[i], home + "/agent/scripts/" + scripts[i]);
        }
    }
}
