/*
 * Checks EgMainAgent's static helpers and file handling in the same JVM. It covers CPU scaling by
 * processor count and the 100 cap, the per-host processor count cache, line-by-line file
 * comparison, comparing two version tables of downloadable files, string substitution, and
 * rewriting and comparing the agents ini file. The CPU tests set the static fields
 * divideNumProcessors, capCpu100 and numProcessors directly, and those values stay set for any
 * later test in the same JVM. Files are written under the fixture's HOME folder with write and
 * read back with read.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;
import static unnamed.AgentFixture.*;

import com.eg.IniFile;
import java.util.Hashtable;
import java.util.List;
import org.junit.jupiter.api.Test;

class EgMainAgentTest {

    @Test
    void reportCpuDividesByProcessorsOnlyWhenAskedAndCapsAt100() {
        EgMainAgent.divideNumProcessors = true;
        EgMainAgent.capCpu100 = true;
        EgMainAgent.numProcessors = 4;
        // 380 divided by the 4 processors gives 95, which is under the cap.
        assertEquals(95.0, EgMainAgent.reportCpu(380, true));
        // 480 / 4 = 120, which the cap lowers to 100.
        assertEquals(100.0, EgMainAgent.reportCpu(480, true));
        // Without the second argument there is no division, so 380 stays 380 and is capped to 100.
        assertEquals(100.0, EgMainAgent.reportCpu(380));
        EgMainAgent.capCpu100 = false;
        // With the cap off, the undivided 380 comes back as is.
        assertEquals(380.0, EgMainAgent.reportCpu(380));
        EgMainAgent.capCpu100 = true;
        EgMainAgent.divideNumProcessors = false;
        // Asking to divide has no effect once divideNumProcessors is false, so 380 is only capped.
        assertEquals(100.0, EgMainAgent.reportCpu(380, true));
    }

    @Test
    void remoteProcessorCountIsCachedForOneHour() throws Exception {
        int cores = Runtime.getRuntime().availableProcessors();
        // The first lookup for a host fills the cache with this machine's processor count.
        assertEquals(cores, EgMainAgent.numProcessors("hostA"));
        // The cache is two private static tables keyed by host name, one for the count and one for
        // when it was taken, reached here through get.
        Hashtable counts = (Hashtable) get(null, "remoteProcessors");
        Hashtable times = (Hashtable) get(null, "lastCheckTime");
        counts.put("hostA", 99);
        // An entry 59 minutes old is still used, so the planted 99 comes back.
        times.put("hostA", System.currentTimeMillis() - 59 * 60000L);
        assertEquals(99, EgMainAgent.numProcessors("hostA"));
        EgMainAgent.divideNumProcessors = true;
        // The host form divides by that host's cached count: 99 / 99 = 1.
        assertEquals(99.0 / 99, EgMainAgent.reportCpu(99, "hostA", true));
        EgMainAgent.divideNumProcessors = false;
        // At 61 minutes the entry is stale and the count is looked up again.
        times.put("hostA", System.currentTimeMillis() - 61 * 60000L);
        assertEquals(cores, EgMainAgent.numProcessors("hostA"));
    }

    @Test
    void diffFileComparesLineByLine() throws Exception {
        EgMainAgent a = agent();
        String one = write("t/one", "a\nb\n");
        // 0 means the lines match; a changed line or an extra line both give 1.
        assertEquals(0, a.diffFile(one, write("t/same", "a\nb\n")));
        assertEquals(1, a.diffFile(one, write("t/other", "a\nc\n")));
        assertEquals(1, a.diffFile(one, write("t/longer", "a\nb\nc\n")));
        // -1 comes back when the files cannot be read, here because neither exists.
        assertEquals(-1, a.diffFile(HOME + "/t/none1", HOME + "/t/none2"));
    }

    @Test
    void compareOldAndNewFilesListsChangedAddedAndRemoved() throws Exception {
        EgMainAgent a = agent();
        // Values take the form name,version; a key whose value differs, or that only the new table
        // has, goes to FilestoDownload.
        Hashtable old = new Hashtable();
        old.put("a", "a.xml,1");
        old.put("b", "b.xml,1");
        old.put("gone", "g.xml,1");
        Hashtable cur = new Hashtable();
        cur.put("a", "a.xml,1");
        cur.put("b", "b.xml,2");
        cur.put("c", "c.xml,1");
        Hashtable r = a.compareOldAndnewFiles(old, cur);
        List down = (List) r.get("FilestoDownload");
        assertEquals(2, down.size());
        assertTrue(down.contains("b") && down.contains("c"));
        // Keys found only in the old table go to removeList.
        assertEquals(List.of("gone"), r.get("removeList"));
        // Equal tables give an empty result, while two empty tables give null.
        assertTrue(a.compareOldAndnewFiles(cur, cur).isEmpty());
        assertNull(a.compareOldAndnewFiles(new Hashtable(), new Hashtable()));
    }

    @Test
    void replaceSubstitutesEveryOccurrence() {
        // Each $sid is replaced, not only the first.
        assertEquals("ora_pmon_orcl x ora_orcl", EgMainAgent.replace("ora_pmon_$sid x ora_$sid", "$sid", "orcl"));
        assertEquals("abc", EgMainAgent.replace("abc", "$sid", "x"));
    }

    @Test
    void processedAgentsFileIsSavedAndDiffIniFileSeesOnlyRealChanges() throws Exception {
        EgMainAgent a = agent();
        String f = write("t/agents.ini", "[host1]\nDiskTest:linux_server:host1:22=-auto, -host host1 -dir (EG_HOME_DIR)/x, 300\n");
        // processAgentsFile is called through call and rewrites the file in place.
        call(a, "processAgentsFile", f);
        IniFile ini = new IniFile(f);
        // The entry is expanded: (EG_HOME_DIR) becomes HOME, and -egMeasHost and -egMeasPeriod are
        // appended from the host and the 300 s period, with this exact spacing.
        assertEquals("-auto,  -host host1 -dir " + HOME + "/x -egMeasHost host1 -egMeasPeriod  300 ,  300",
                ini.getValue("host1", "DiskTest:linux_server:host1:22"));
        // Processing also adds a dummy entry to the host's section.
        assertNotNull(ini.getValue("host1", "EgDummyTest::EgDummyHost"));
        String copy = write("t/copy.ini", read(f));
        // diffIniFile gives false for a file with the same contents.
        assertEquals(false, call(a, "diffIniFile", f, copy));
        ini.setValue("host1", "EgDummyTest::EgDummyHost", "-auto, x, 60");
        ini.saveFile();
        // Changing one value is enough to make diffIniFile report a difference.
        assertEquals(true, call(a, "diffIniFile", f, copy));
        write("t/copy.ini", read(copy) + "[host2]\n");
        // A section present in only one file also counts; the two arguments are swapped here.
        assertEquals(true, call(a, "diffIniFile", copy, HOME + "/t/agents.ini"));
    }
}
