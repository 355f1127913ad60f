/*
 * Wraps EgUtilities to run one command with a time limit and keep only its standard-output lines.
 */
package unnamed;

import com.egurkha.util.EgUtilities;
import java.util.ArrayList;

/**
 * Runs a command with a time limit and keeps its output lines.
 */
public class EgCtxClient {

    private String command;
    private ArrayList<String> lines = new ArrayList<String>();

    public EgCtxClient(String command) {
        this.command = command;
    }

    public void execute(long timeoutMs) {
        try {
            // Element 0 of the result is stdout, and stderr is dropped. On failure lines keeps its
            // earlier value, which is empty before the first run.
            lines = (ArrayList<String>) EgUtilities.createInstance().getExecOutputLines(command, timeoutMs).get(0);
        } catch (Exception e) {
            EgAgentCommon.logToErrorFile("Warn", "EgCtxClient", "Cannot run " + command + ": " + e);
        }
    }

    public ArrayList<String> getLines() {
        return lines;
    }
}
