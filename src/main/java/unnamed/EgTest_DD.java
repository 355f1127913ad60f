/*
 * Buffers diagnosis lines in memory for one test until uploadResults flushes them into a new file.
 * The header is the test name followed by the nine caller-supplied values, one key=value line
 * each. Every buffered line then follows with a line= prefix.
 */
package unnamed;

import com.eg.EgInstallInfo;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;

/**
 * Detailed diagnosis of a test: its *_dd methods add lines, and uploadResults writes them with a
 * header into a file under agent/dd, which DDDataUploader delivers.
 */
public class EgTest_DD {

    public String fieldSep = "~#~";
    protected String testName;
    private ArrayList lines = new ArrayList();

    public EgTest_DD(String testName) {
        this.testName = testName;
    }

    public void addLine(String line) {
        lines.add(line);
    }

    public void logToErrorFile(String level, String msg) {
        EgAgentCommon.logToErrorFile(level, testName + "_DD", msg);
    }

    public boolean uploadResults(String agentname, String clientname, String sid, String itemname, String metricnamesinst,
            String metricnamesservicekey, String metricnamesserviceid, String metricnames, String lasttrans) {
        // Nothing is written when no lines were added, and false is returned.
        if (lines.size() == 0) {
            return false;
        }
        try {
            File dir = new File(EgInstallInfo.getInstallDir() + "/agent/dd");
            dir.mkdirs();
            // createTempFile gives every write a new name that starts with the test name and ends
            // in .dd, so files still waiting for upload are never overwritten.
            File f = File.createTempFile(testName + "_", ".dd", dir);
            PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(f), "UTF-8"));
            out.println("test=" + testName);
            out.println("agent=" + agentname);
            out.println("client=" + clientname);
            out.println("sid=" + sid);
            out.println("item=" + itemname);
            out.println("instance=" + metricnamesinst);
            out.println("serviceKey=" + metricnamesservicekey);
            out.println("serviceId=" + metricnamesserviceid);
            out.println("metric=" + metricnames);
            out.println("time=" + lasttrans);
            for (int i = 0; i < lines.size(); i++) {
                out.println("line=" + lines.get(i));
            }
            out.close();
            // Once the file is closed the buffer is emptied, so the next upload starts fresh.
            // checkError reports a failed println, because PrintWriter does not throw.
            lines = new ArrayList();
            return !out.checkError();
        } catch (Exception e) {
            logToErrorFile("Error", "Cannot write detailed diagnosis: " + e);
            return false;
        }
    }
}
