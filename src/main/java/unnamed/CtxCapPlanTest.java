/*
 * Estimates how many more sessions the host can take and which resource limits it. Each
 * computeMeasures run first rebuilds the session tables by running TSClientUserNames.exe, locally
 * or on the remote host, and parsing its output. It then reads per-host CPU, memory, disk and
 * network figures that other tests publish in static tables keyed by reportingName, and uses only
 * figures stamped within the last 15 minutes. Per-session use and free share of each resource give
 * a session ceiling for that resource, or the configured maximum when a ceiling can't be computed.
 * The smallest ceiling and a code for its resource are reported with the inputs as one row of 19
 * values, where many values start at -5 and stay there when their input is missing.
 */
package unnamed;

import com.eg.EgLangInfo;
import com.eg.EgInstallInfo;
import com.eg.IniFile;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Estimates how many sessions the server can still take, based on the CPU, memory, disk and network
 * usage per session, and reports which resource is the bottleneck.
 */
public class CtxCapPlanTest extends GenericTest {

    /**
     * Remote command channel, created for nbtName on the first agentless run and reused by every
     * later run.
     */
    private XCmdGeneric xcmdG = null;
    /**
     * Counts runs since the helper executable's presence on the remote host was last checked; it
     * is reset when it reaches a random threshold near maxTsClientCheckCt.
     */
    private int tsClientCheckCt = 0;
    private static int maxTsClientCheckCt = 12; 
    /**
     * Freshness window: a figure from another test whose timestamp is more than 15 minutes old is
     * ignored.
     */
    private long dataSyncTime = 15L*com.eg.EgConfigInfo.msecPerMin;
    private int numberOfProcessors = 0;
    /**
     * Cycles 0 to 5, and the ini file is reread only when it is 0, so on the first run and then
     * every sixth run.
     */
    private int checkCount = 0;
    private static int maxCheckCount = 6;
    /**
     * Value of MaxPossibleSessions from eg_tests.ini, reported as the ceiling of any resource
     * whose ceiling can't be computed.
     */
    private double maxPossibleSession;

    /**
     * Rebuilt on each run as username to the list of that user's session names; its size is the
     * user count.
     */
    public Hashtable sessionWithUserHash = new Hashtable();
    /**
     * Rebuilt on each run as session name to username; its size is the session count.
     */
    public Hashtable sessionNameHash = new Hashtable();

	
    public CtxCapPlanTest(String[] args) {
	super(args);
	setMeasureCount(measureCount);
	isNewDynamicInfoTest = true;
    }
	
    /**
     * Adds one measure row per call, but only when at least one qualifying session was found; any
     * exception is printed and the run adds nothing.
     */
    public void computeMeasures(Hashtable measureHash) {
        try {

        // initiating values to -5
        double userCount = 0;	 //for summing up the user count from sessionWithUser hash
        double sessionCount = 0;	 //for summing up the session count from sessionWithName hash
        double cpuPerSession =  -5; //for storing cpu per session
        double cpuAvailGeneric = -5; 	//for storing CPU util value in generic format
        int maxCpuUser = -5;
        double memoryPerSession = -5; //for storing memory per session
        double memAvailGeneric = -5;			//for storing available memory in generic format
        int maxMemUser = -5;
        double memoryAvail = -5;
        double memoUsed = -5;
        double diskPerSession = -5;
        double diskAvailGeneric = -5;  	// for storing available disk per Generic user/session
        int maxDiskVsUser = -5;
        int maxDiskVsSession = -5;
        double netPerSession = -5;		//for storing Network per session
        double netAvailGeneric = -5;		//for storing available Net per Generic user/session
        int maxNetUser = -5;
        int maxNetSession = -5;
        int maxAvailable = -5;			//for storing the least of maximum resources
        double bottleneckRes = -5;
        double diskPerUser = -5;
        double netPerUser = -5;
        double numSessions = 0;
        int maxCpuGeneric = -5;
        int maxMemGeneric = -5;
        
        Object cvalue = null;
        long lastTime = 0;
        long timeNow = System.currentTimeMillis();
		
        // Must run first: it refills both session tables and numberOfProcessors, which all later
        // steps read.
        setClientNameWithUserName();  //To get the User with session hash

        if( sessionWithUserHash != null && sessionWithUserHash.size() > 0)  {
	
            userCount = sessionWithUserHash.size();
		
        } else return; 
        if(userCount==0) {
            return;
        }
	
        if( sessionNameHash != null && sessionNameHash.size() > 0)  {
	
            sessionCount = sessionNameHash.size();
		
        }

        // maxPossibleSession keeps its last read value between rereads.
        if( checkCount == 0 ) {
            IniFile testsIni = new IniFile(EgInstallInfo.getInstallDir() + "/agent/config/eg_tests.ini");
            String maxPossibleSessionStr =  testsIni.getValue("AGENT_SETTINGS","MaxPossibleSessions");
            maxPossibleSession = EgLangInfo.getDoubleValue(maxPossibleSessionStr);
        }	

        checkCount++;
        if( checkCount == maxCheckCount ) checkCount = 0;
		
        //ctx xenapp user session hash		
        Hashtable sessionCpuMemoryHash = CtxXcXAUserTest.sessionCpuMemoryHash;
        Hashtable sessionUserTimeHash = CtxXcXAUserTest.sessionUserTimeHash;		

        // ctx xendesktop vda user session hash
        if( sessionCpuMemoryHash == null || sessionCpuMemoryHash.size() == 0 ) {
            // Each table falls back to the other user test on its own, so the CPU/memory table and
            // the time table can come from different tests.
            sessionCpuMemoryHash = CtxXpUserTest.sessionCpuMemoryHash;
        }
        if( sessionUserTimeHash == null || sessionUserTimeHash.size() == 0 ) {
            sessionUserTimeHash = CtxXpUserTest.sessionUserTimeHash;		
        }

        // The host's entry is a list of CPU utilization, memory utilization and session count.
        // Shares are total use divided by the sessions counted here, so 60% CPU over 4 sessions
        // gives 15 per session, capped at 100.
        if( sessionCpuMemoryHash != null && sessionCpuMemoryHash.size() > 0 && sessionUserTimeHash != null && sessionUserTimeHash.size() > 0) {

            Long ltime = (Long)sessionUserTimeHash.get(reportingName);
		
            // lastTime is not reset between sources, so a source with no timestamp for this host
            // is judged by the previous source's time, or by 0 on the first check, which always
            // falls outside the window.
            if( ltime != null ) lastTime = ltime.longValue();
		
            //Data should be synced within dataSyncTime
            if( (timeNow - lastTime) <= dataSyncTime ) {

                ArrayList alCpuMemory = (ArrayList)sessionCpuMemoryHash.get(reportingName);

                if( alCpuMemory != null && alCpuMemory.size() >= 3) {

                    Double dCPUUtil = (Double)alCpuMemory.get(0);
                    Double dMemoryUtil = (Double)alCpuMemory.get(1);
                    Double numSession = (Double)alCpuMemory.get(2);

                    if( sessionCount > 0) {

                        // calculate prvcpuutil
                        if( dCPUUtil != null ) {
                        cpuPerSession = dCPUUtil.doubleValue() / sessionCount;
                        if( cpuPerSession > 100 ) cpuPerSession = 100;
                        }

                        // calcualte prvmemutil
                        if( dMemoryUtil != null ) {
                        memoryPerSession = dMemoryUtil.doubleValue() / sessionCount;
                        if( memoryPerSession > 100 ) memoryPerSession = 100;
                        }

                        // calculate disk per sesison below other resoruces

                        if( numSession != null ) {
                        // Used only when spreading disk use across sessions below.
                        numSessions = numSession.doubleValue();
                        }

                    }
                }
            }
        }
		
        Hashtable systemLastRunHash = SystemTest.systemLastRunHash;

        if( systemLastRunHash != null ) {

            Long ltime = (Long)systemLastRunHash.get(reportingName);
		
            if( ltime != null ) lastTime = ltime.longValue();
		
            //Data should be synced within dataSyncTime
            if( (timeNow - lastTime) <= dataSyncTime ) {

                double systemResult = 0;
                Double dSystemCPUUtil = (Double)SystemTest.systemHash.get(reportingName);
                if( dSystemCPUUtil != null) {

                    systemResult = dSystemCPUUtil.doubleValue();
                    // Free CPU is 100 minus the system test's utilization for this host.
                    cpuAvailGeneric = 100.0 - systemResult;
                    if( cpuAvailGeneric > 100 ) cpuAvailGeneric = 100;
                }
            }
        }

        if( cpuAvailGeneric >= 0 && cpuPerSession > 0 ) {
            // Example: 60 free at 15 per session gives 4 more sessions; the int cast drops any
            // fraction.
            maxCpuGeneric = (int)(cpuAvailGeneric / cpuPerSession);
        }else maxCpuGeneric = (int)maxPossibleSession;

        Hashtable memoryLastRunHash = OSMemoryTest.memoryLastRunHash;
        // The memory list holds used, available and utilization percent; the first two are
        // reported as they are, and only the utilization feeds the ceiling.
        ArrayList alMemory = (ArrayList)OSMemoryTest.memoryHash.get(reportingName);	
		
        if( memoryLastRunHash != null ) {

            Long ltime = (Long)memoryLastRunHash.get(reportingName);
		
            if( ltime != null ) lastTime = ltime.longValue();
				
            //Data should be synced within dataSyncTime
            if( (timeNow - lastTime) <= dataSyncTime ) {

                if( alMemory!= null && alMemory.size() >= 3) {

                memoUsed = ((Double)alMemory.get(0)).doubleValue();
                memoryAvail = ((Double) alMemory.get(1)).doubleValue();
		
                double memResult = ((Double)alMemory.get(2)).doubleValue();

                if( memResult >= 0 ) {
                    memAvailGeneric = 100.0 - memResult;
                    if( memAvailGeneric > 100 ) memAvailGeneric = 100;
                }

                }
            }
        }

        if( memAvailGeneric >= 0 && memoryPerSession > 0 ) {
            // Same rule as CPU: 50 free at 10 per session gives a ceiling of 5.
            maxMemGeneric = (int)(memAvailGeneric / memoryPerSession);
        }else maxMemGeneric = (int)maxPossibleSession;

        // calculate disk per session and available disk per session
		
        Hashtable diskLastRunHash = DiskActivityTest.diskLastRunHash;
        // The disk list holds average disk busy percent and the number of disks.
        ArrayList trendArray = (ArrayList)DiskActivityTest.diskHash.get(reportingName);
		
        if( diskLastRunHash != null ) {

            Long ltime = (Long)diskLastRunHash.get(reportingName);
		
            if( ltime != null ) lastTime = ltime.longValue();
		
            //Data should be synced within dataSyncTime
            if( (timeNow - lastTime) <= dataSyncTime ) {

                if( trendArray != null && trendArray.size() >= 2) {

                double avgDiskUsed = ((Double)trendArray.get(0)).doubleValue();
                double numDisk = ((Double)trendArray.get(1)).doubleValue();
		
                diskAvailGeneric = 100.0 - avgDiskUsed;
                if( diskAvailGeneric > 100 ) diskAvailGeneric = 100;
		
                // Disk busy is scaled by the user test's session count and spread over the disks
                // before dividing by this test's session count: 30% busy, 6 sessions and 2 disks
                // give 90, and 3 sessions give 30 per session, so with 70 free the ceiling is 2.
                double diskUsedPerDisk = avgDiskUsed * numSessions / numDisk;
                if( diskUsedPerDisk >= 0 && sessionCount > 0 ) {
                    diskPerSession = diskUsedPerDisk / sessionCount;
                    if( diskPerSession > 100 ) diskPerSession = 100;
                }
                }
            }
        }
	
        if( diskAvailGeneric >= 0 && diskPerSession > 0 ) {
            maxDiskVsSession = (int)(diskAvailGeneric / diskPerSession);
        }else maxDiskVsSession = (int)maxPossibleSession;
		
        Hashtable networkLastRunHash = WinNetworkTrafficTest.winNetworkLastRunHash;
		
        if( networkLastRunHash != null ) {

            Long ltime = (Long)networkLastRunHash.get(reportingName);
		
            if( ltime != null ) lastTime = ltime.longValue();
		
            //Data should be synced within dataSyncTime
            if( (timeNow - lastTime) <= dataSyncTime ) {

                double avgNetPerSec = -5;
                // Network is a single utilization figure: the free share is 100 minus it, and the
                // per-session share is it divided by the session count.
                Double dNetworkUtil = (Double)WinNetworkTrafficTest.winNetworkHash.get(reportingName);

                if( dNetworkUtil != null ) avgNetPerSec = dNetworkUtil.doubleValue();

                if( avgNetPerSec >= 0 ) {
                    netAvailGeneric = 100.0 - avgNetPerSec;
                    if( netAvailGeneric > 100 ) netAvailGeneric = 100.0;
                }


                if( avgNetPerSec >= 0 && sessionCount > 0 ) {
                    netPerSession = avgNetPerSec / sessionCount;
                    if( netPerSession > 100 ) netPerSession = 100;
                }
            }
        }

        if( netAvailGeneric >= 0 && netPerSession > 0 ) {
            maxNetSession = (int)(netAvailGeneric / netPerSession);
        }else maxNetSession = (int)maxPossibleSession;

        // the smallest resource based session count wins and names the bottleneck
        if( maxCpuGeneric < 0 && maxMemGeneric > 0 ){
            maxAvailable = maxMemGeneric;
            bottleneckRes = 2;
        }
        if( maxCpuGeneric >= 0) {
            maxAvailable = maxCpuGeneric;
            bottleneckRes = 1;
        }
        // Each later resource wins only when it is strictly smaller, so ties keep the earlier one:
        // CPU 4, memory 10, disk 2 and network 2 report disk with 2. The codes are 1 CPU, 2
        // memory, 3 disk and 4 network, and -5 when nothing qualifies.
        if( maxMemGeneric >= 0 && (maxAvailable < 0 || maxMemGeneric < maxAvailable)) {
            maxAvailable = maxMemGeneric;
            bottleneckRes = 2;
        }
	if( maxDiskVsSession >= 0 && (maxAvailable < 0 || maxDiskVsSession < maxAvailable)) {
            maxAvailable = maxDiskVsSession;
            bottleneckRes = 3;
        }
	if( maxNetSession >= 0 && (maxAvailable < 0 || maxNetSession < maxAvailable)) {
            maxAvailable = maxNetSession;
            bottleneckRes = 4;
        }
	
        // Values are added by position, so the order of these adds is the measure order.
        ArrayList alMeasures = new ArrayList();
        alMeasures.add(new Double(userCount));
        alMeasures.add(new Double(sessionCount));
        alMeasures.add(new Double(numberOfProcessors));
        alMeasures.add(new Double(cpuPerSession));
        alMeasures.add(new Double(cpuAvailGeneric));
        alMeasures.add(new Double(maxCpuGeneric));
        alMeasures.add(new Double(memoryPerSession));
        alMeasures.add(new Double(memAvailGeneric));
        alMeasures.add(new Double(maxMemGeneric));
        alMeasures.add(new Double(memoryAvail));
        alMeasures.add(new Double(memoUsed));
        alMeasures.add(new Double(diskPerSession));
        alMeasures.add(new Double(diskAvailGeneric));
        alMeasures.add(new Double(maxDiskVsSession));
        alMeasures.add(new Double(netPerSession));
        alMeasures.add(new Double(netAvailGeneric));
        alMeasures.add(new Double(maxNetSession));
        alMeasures.add(new Double(maxAvailable));
        alMeasures.add(new Double(bottleneckRes));
        addNewMeasure(alMeasures);
        } catch (Exception e) { e.printStackTrace(); }
	
    }

    /**
     * Each nonblank output line is lowercased and split on ';' into session id, session name and
     * username. The local branch passes one minute in milliseconds to execute; the agentless
     * branch needs nbtName.
     */
    private void setClientNameWithUserName() {
        String sessionID;
        StringTokenizer tokenizer;
        // New tables on every call, so ended sessions drop out; an early return leaves them empty
        // and computeMeasures then adds no measure.
        sessionWithUserHash = new Hashtable();
        sessionNameHash = new Hashtable();
        ArrayList<String> crResult = new ArrayList<String>() ;
        
        if( !meAgentless) {

            numberOfProcessors = EgMainAgent.numProcessors;

            String outFile = EgInstallInfo.getInstallDir() + "/lib/TSClientUserNames.exe localhost";
            EgCtxClient ctxTest = new EgCtxClient(outFile);
            ctxTest.execute(com.eg.EgConfigInfo.msecPerMin);
            crResult = ctxTest.getLines();

        }else {

            checkNbt();
	    
            // Without nbtName the test is stopped and the tables stay empty.
            if (nbtName == null) {
                System.out.println("Failed to get NbtName for " + targetHost);
                stopTest();
                return;
            }
			
            if (xcmdG == null) {
                xcmdG = new XCmdGeneric(nbtName);
            }
			
            numberOfProcessors = EgMainAgent.numProcessors(nbtName);
			
            // The executable is checked, and copied when absent, only on runs where the counter is
            // 0.
            if( tsClientCheckCt == 0 ) {
				
                // make sure we have exe on remote
                if( !xcmdG.checkForExeOnRemote("TSClientUserNames.exe") ) {
                    xcmdG.copyExeToRemote( EgInstallInfo.getInstallDir() + "/lib/TSClientUserNames.exe", true );
                }
				
            }
			
            tsClientCheckCt++;
            if( tsClientCheckCt >= getRandom(maxTsClientCheckCt) ) tsClientCheckCt = 0;
			
            ArrayList remoteResult = xcmdG.executeRemoteCommand( EgInstallInfo.getXCmdRemoteDirectory() + "TSClientUserNames.exe localhost");

            // The remote result must have at least two entries, and the first one holds the output
            // lines.
            if( remoteResult == null || remoteResult.size() < 2) {
                return;
                }

            crResult = (ArrayList) remoteResult.get(0) ;
        }	

        if( crResult == null || crResult.size() == 0) {
            return;
        }
	
        String token = null;
        for(int j =0; j < crResult.size(); j++) {
		
            token = crResult.get(j);
		
            if( token == null || token.trim().length() == 0)
                continue;
		
            token = token.trim().toLowerCase();
            // StringTokenizer skips empty fields, so a line needs three non-empty fields and any
            // extra fields are ignored.
            tokenizer = new StringTokenizer(token, ";");
            int count = tokenizer.countTokens();
	
            if( count >= 3) {
		
                sessionID = tokenizer.nextToken();
                String sessionName = tokenizer.nextToken();
                String username = tokenizer.nextToken();
			
                // only ICA sessions with a known user are counted
                if( sessionName.toLowerCase().startsWith("ica-") && !sessionName.equals("-") && !username.equals("-")) {
			
                    // Names are already lowercased, so the prefix test matches any case. A
                    // repeated session name counts once in sessionNameHash but is added again to
                    // its user's list.
                    sessionNameHash.put(sessionName,username);
                    ArrayList clientNameList = (ArrayList)sessionWithUserHash.get(username);
                    if( clientNameList == null ) clientNameList = new ArrayList();
                    clientNameList.add(sessionName);
                    sessionWithUserHash.put(username,clientNameList);
                }
            }
        }

    }

    /**
     * Returns a whole number between base*0.5 and base*1.5 driven by EgMainAgent.getRandom(): base
     * 12 with a value of 0.25 gives 6 + 12*0.25 = 9.
     */
    public long getRandom(int base) {
        double upper = base * 1.5;
        double lower = base * 0.5;
        return (long)(lower + (upper-lower)*EgMainAgent.getRandom());
    }

    /**
     * The processor count is set first because the local branch reads EgMainAgent.numProcessors.
     */
    public static void main (String args[]) {
        EgMainAgent.numProcessors = EgInstallInfo.numProcessors();
        new CtxCapPlanTest(args).computeMeasures(new Hashtable() );
    }
}
