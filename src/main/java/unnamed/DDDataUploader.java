/*
 * A daemon loop that once a minute sends each file under agent/dd, read as UTF-8 lines, to the
 * manager's com.eg.ddUpload servlet through agent.timer. A file is deleted only when a reply comes
 * back, so a failed upload leaves it for the next pass.
 */
package unnamed;

import com.eg.EgInstallInfo;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Delivers the detailed-diagnosis files under agent/dd to the manager every minute; a file is
 * deleted once the manager answered.
 */
public class DDDataUploader extends Thread {

    private EgMainAgent agent;

    public DDDataUploader(EgMainAgent agent, MainAgentHelper helper) {
        this.agent = agent;
        setDaemon(true);
    }

    public void run() {
        while (true) {
            upload();
            try {
                Thread.sleep(com.eg.EgConfigInfo.msecPerMin);
            } catch (InterruptedException e) {
            }
        }
    }

    public void upload() {
        File[] files = new File(EgInstallInfo.getInstallDir() + "/agent/dd").listFiles();
        // listFiles returns null when the directory is missing, and the loop then does nothing.
        for (int i = 0; files != null && i < files.length; i++) {
            try {
                if (agent.timer.request("com.eg.ddUpload", Files.readAllLines(files[i].toPath(), StandardCharsets.UTF_8)) != null) {
                    files[i].delete();
                }
            } catch (Exception e) {
                EgAgentCommon.logToErrorFile("Warn", "DDDataUploader", "Cannot upload " + files[i] + ": " + e);
            }
        }
    }
}
