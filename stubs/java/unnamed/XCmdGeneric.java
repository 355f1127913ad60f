package unnamed;

import com.eg.EgInstallInfo;
import com.egurkha.util.EgUtilities;
import java.io.File;
import java.nio.file.CopyOption;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;

/**
 * Stand-in for remote command execution on a Windows host. The "remote" host is this machine and
 * its remote folder is EgInstallInfo.getXCmdRemoteDirectory().
 */
public class XCmdGeneric {

    public XCmdGeneric(String host) {
    }

    public boolean checkForExeOnRemote(String exe) {
        return new File(EgInstallInfo.getXCmdRemoteDirectory() + exe).exists();
    }

    public boolean copyExeToRemote(String path, boolean overwrite) {
        try {
            File src = new File(path);
            File dir = new File(EgInstallInfo.getXCmdRemoteDirectory());
            dir.mkdirs();
            CopyOption[] options = overwrite ? new CopyOption[] {StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES}
                    : new CopyOption[] {StandardCopyOption.COPY_ATTRIBUTES};
            Files.copy(src.toPath(), new File(dir, src.getName()).toPath(), options);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * [stdout lines, stderr lines] of the command, or null when it cannot run.
     */
    public ArrayList executeRemoteCommand(String cmd) {
        try {
            return EgUtilities.createInstance().getExecOutputLines(cmd);
        } catch (Exception e) {
            return null;
        }
    }
}
