package unnamed;
import com.eg.EgAgentInfo;
import com.eg.EgSSL;
import com.eg.IniFile;
import com.egurkha.util.EgUtilities;
import java.io.File;
import java.lang.reflect.Constructor;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class EgMainAgent extends EgAgentCommon
{
	public static String downloadSync = "down";
    public long sleepPeriod;
    public long totalSleepPeriod = 0;
    public long lastConnectionTime;
    public boolean highSecurity = false;
    public com.eg.EgConfigInfo configInfo;
    public String local = "agent";
    public String remote = "manager";
    public String entity = "EgMainAgent";
    private String[] testNames;
    private String[] testClasses;
    private String[] testModes;
    public String[] testsToRun;
    public static String mgrIp;
    public static String port = "8080";
    private boolean needToDownload = false;
    public DownloadTest downloadTest;
    public long downloadTestUpdateTime;
    public long downloadGeoXmlFileTime;
    public String hostName = getHostName();
    public static String ipStr = "";
    ThreadGroup group = new ThreadGroup("EgTests");
    private long lperiod;
    public long lastMgrFileDownloadTime;
    public Hashtable argumentsForTest = new Hashtable();
    public Hashtable measurePeriodForTest = new Hashtable();
    public long testerSuspendPeriod = 500;
    public long threshFileDownloadTime = 0;
    public long infoGroupFileDownloadTime = 0;
    public Hashtable testerForTest = new Hashtable();
    public EgAgentTimer timer;
    public static String sslFlag = null;
    private long downloadTestInterval = 0L;
    private static boolean _isDesktopAgent  =false;
    public static long agentStartTime=System.currentTimeMillis();
    private int sleepTimeIncreaseAfterDays=2;
	public static String uaid = null;
	public static ArrayList uniqueNicks = new ArrayList();
	public static boolean isNetStatExistsOnLinux = true;

    
	private int validateAgent() {
	    String ipV6Identifier = com.eg.EgInstallInfo.ipV6Identifier;
        // Ensure that the current version of the agent is compatible
        // with the product license.
        int status = -1;
        while (true) {
        	if(!_isDesktopAgent){
            status = timer.isValid(ipStr);
                  // record the connection time
                  lastConnectionTime = System.currentTimeMillis();
                  if (status == 0) {
                        logToErrorFile("ERROR", entity, "Incompatible product version! Please check your Product License...");
                        System.exit(-1);
                  } else if (status == 2) {
                        logToErrorFile("WARN", entity, "Applications executing on this server are not currently monitored by  the manager. Waiting ... " + ipStr);
                        // register the agent details on the manager
			            String  agentType = EgConfigureAgent.getAgentType();
                        String  MgrDefaultAgent= EgConfigureAgent.getMgrDefaultAgent();
			 			String  CliEmuStatus = EgConfigureAgent.getCliEmuStatus();
			            if (MgrDefaultAgent == null || MgrDefaultAgent.trim().length() == 0) {
			            	MgrDefaultAgent = "no";
			            } else {
				            if(MgrDefaultAgent.equalsIgnoreCase("false"))
				            	MgrDefaultAgent = "no";
			            }
			            
			            if (CliEmuStatus == null || CliEmuStatus.trim().length() == 0) {
			            	CliEmuStatus = "no";
						} else {
			            	if(CliEmuStatus.equalsIgnoreCase("false"))
	
			            	CliEmuStatus = "no";
			            }
			            
			            if(agentType != null && (agentType.equalsIgnoreCase("external") || agentType.equalsIgnoreCase("remote"))
			            		&& MgrDefaultAgent.equalsIgnoreCase("no")) {
			            	IniFile nickIni = new IniFile(EgInstallInfo.getInstallDir() + "/agent/config/eg_nick.ini");
			            	String strNick = nickIni.getValue("NICKNAME", 
												                   "Nick");
			            	String nickNameForAgent = "";
			            	if((strNick == null) || (strNick.trim().length() == 0)) {
			            		nickNameForAgent = hostName;
								// restrict the nick to 32 characters
			            		if(nickNameForAgent.length() > 32)
				              			nickNameForAgent = nickNameForAgent.substring(0,32);
			            	} else {
				            	int i = strNick.indexOf(":");
				            	if(i != -1)
				            		nickNameForAgent= strNick.substring(0, i);
				            	else
				            		nickNameForAgent= strNick;		            	
			            	}
			            	timer.registerAgentOnTheManager(agentType, hostName, nickNameForAgent, uaid,CliEmuStatus);
			            }
                        threadSleep(sleepPeriod);
                        
                        // if the agent has not been monitored by the manager for the
            			// configured number of days, allow a longer sleep cycle
            			// to reduce the load on the manager
                        try{
							EgTesterInfo	testInfo = new EgTesterInfo(	local);
							String str=testInfo.getValueFor("AGENT_SETTINGS",	"IncreaseAgentSleepTimeAfter");
							sleepTimeIncreaseAfterDays=Integer.parseInt(str);
                        }catch(Exception e){
                        	//Error in fetching from config file
                        	sleepTimeIncreaseAfterDays=2;
                        }

						long firstStartTime=readAgentStartTime(agentStartTime);//Read Agent Start Time           			
            			
						if ((lastConnectionTime - firstStartTime) >  (sleepTimeIncreaseAfterDays*EgConfigInfo.msecPerDay)) {
	                        // if time interval greater than specified days increase agent sleep cycle
							// to max an hour !!!!
	                        sleepPeriod = (long) (1.5 * sleepPeriod);
	                        if (sleepPeriod > EgConfigInfo.msecPerHour) {
	                        	sleepPeriod = EgConfigInfo.msecPerHour;
	                        }
	                  } else {
	                        // not yet configured in the manager for that amount of time
	                        // increase max sleep time to 10min
				            sleepPeriod = (long) (1.5 * sleepPeriod);
						    if (sleepPeriod > 600000L) {
							    sleepPeriod = 600000L;
							}
	                  }
	                  totalSleepPeriod += sleepPeriod;
	                  checkIpAddress();
                  } else if (status < 0) {
                  	// with clustering support, return to the caller
                	if(EgInstallInfo.isClusterSupported) return status;
                        logToErrorFile("WARN", entity, "Manager could notbe contacted. Waiting ...");
                        threadSleep(sleepPeriod);
                        totalSleepPeriod += sleepPeriod;
                        sleepPeriod = (long) (1.5 * sleepPeriod);
                        if (sleepPeriod > EgConfigInfo.msecPerHour) {
                              sleepPeriod = EgConfigInfo.msecPerHour;
                        }
                        checkIpAddress();
                  } else if (status == 3) {
                        logToErrorFile("ERROR", entity, "Invalid unique agent ID...");
                        threadSleep(sleepPeriod);
                        totalSleepPeriod += sleepPeriod;
                        sleepPeriod = (long) (1.5 * sleepPeriod);
                        if (sleepPeriod > EgConfigInfo.msecPerHour) {
                              sleepPeriod = EgConfigInfo.msecPerHour;
                        }
                  } else {
                        break;
                  }
        	}
        else{
        	
        	status=validateDesktopAgent();
        	if(status==0){
        		logToErrorFile("ERROR", entity, "Invalid license!!!!, eG Desktop Agent is terminated");
        		return status;
        	}
        	if(status==2){
        		logToErrorFile("ERROR", entity, "Disallowed!!!!, eG Desktop Agent is terminated");
        		return status;
        	}
        	if(status==3){
        		logToErrorFile("ERROR", entity, "Could not allow automatically!!!!, eG Desktop Agent is terminated");;
        		return status;
        	}
        	//-1 means the desktop agent couldn't connect to the mgr
        	if(status==-1){
                  	// with clustering support, return to the caller; otherwise check again
                	if(EgInstallInfo.isClusterSupported) return status;
                        logToErrorFile("WARN", entity, "Manager could notbe contacted. Waiting ...");
                        threadSleep(sleepPeriod);
                        totalSleepPeriod += sleepPeriod;
                        sleepPeriod = (long) (1.5 * sleepPeriod);
                        if (sleepPeriod > EgConfigInfo.msecPerHour) {
                              sleepPeriod = EgConfigInfo.msecPerHour;
                        }
        	}
        	else{
        		break;
        	}
        }

        }
             
        // reinitialize sleep times
        sleepPeriod = com.eg.EgConfigInfo.initialSleepPeriod;
        totalSleepPeriod = 0;
        return status;
  }

  private void reinitSleepTimes() {
      sleepPeriod = com.eg.EgConfigInfo.initialSleepPeriod;
      totalSleepPeriod = 0;
  }

  private void checkLicense() {
      // recheck the license
      // also get the lastConnectionTime;
      int     status = timer.isValid(ipStr);
      lastConnectionTime = System.currentTimeMillis();
      if (status == 0) {
            logToErrorFile("ERROR", entity, "Incompatible product version! Please check your Product License...");
            System.exit(-1);
      }
  }

  // restart a particular test
  private void restartTester(String test, long diff) {
      String threadName = null;
      if (testNames == null) {
            return;
      }

	  //check if diff is < 9 * measure period
	  //if so return
	  //if not then stop thread, remove from hashtable
	  //and go on to restart the thread
	  
	  if (testerForTest.containsKey(test)) {
	  	Object o = testerForTest.get(test);
	    EgTester e = (EgTester)o;
        int mp = e.measurePeriod;
	    if (diff < (9 * mp)) {
	    	return;
	    } else {
	    	//stop test here
	    	if (e.tests != null) {	    
	    		for (int i = 0; i < e.tests.length; i++) {
	    			if (e.tests[i] != null) {
	    				e.tests[i].stopTest();
	    				e.tests[i] = null;
	    			}
	    		}
	    		e.tests = null;
	    	}

	    	for (int k = 0; k < 2; k++) {
	    		if (e.inSync) {
	    			for (int i = 0; i < 10; i++) {
	    				try { e.interrupt();	} catch(Exception ie) {}
	    				try {
	    					Thread.currentThread().sleep(testerSuspendPeriod);
	    				} catch(Exception ie) {}
	    				if (!e.inSync)	break;
	    			}
	    		} else {
	    			try { e.interrupt();	} catch(Exception ie) {}
	    			try {
	    				Thread.currentThread().sleep(testerSuspendPeriod);
	    			} catch(Exception ie) {}
	    		}
	    	}

            EgTester.dataFileSync.remove(test);
            EgTester.threshFileSync.remove(test);

	    	//this has to be the last step !
	    	((Thread)o).stop();

	    }
	  }

	  
      for (int i = 0; i < testNames.length; i++) {
      	if (testNames[i].equalsIgnoreCase(test)) {
            if (testModes[i].equalsIgnoreCase("java") ||
                testModes[i].equalsIgnoreCase("jre")) {
            	try {
            		threadName = new String(test);
           			Class c = Class.forName(testClasses[i]);
               		Class paramTypes[] = {Class.forName("java.lang.ThreadGroup"),
                                       Class.forName("java.lang.String"),
                                       Class.forName("EgMainAgent"),
                                       Class.forName("java.lang.String"),
                                       Class.forName("java.lang.String"),
                                       Class.forName("java.lang.Long")};
                   	Constructor ctor = c.getConstructor(paramTypes);
                   	Long t = new Long(lperiod);
                   	Object arguments[] = {group, threadName, this, mgrIp,
                               				port, t};
                   	Object o = ctor.newInstance(arguments);
                   	testerForTest.put(test, o);
			

               		Class argsType[] = {Class.forName("[Ljava.lang.String;"),
                   	                    Class.forName("java.lang.Integer")};
               		Object objArgs[] = new Object[2];
               		objArgs[0] = (Object[])argumentsForTest.get(test);
               		objArgs[1] = (Integer)measurePeriodForTest.get(test);
			
			    	System.out.println("Restarting .... " + test + " " + new Date());
					
	   			    try {
                   		c.getMethod("startTester", argsType).invoke(o, objArgs);
	   			    } catch (Exception ex) {
		   			    logToErrorFile("Warn", entity, ex.toString());
		   			    ex.printStackTrace();
	   			    }

                   	break;
 				} catch(Exception ex) {
					ex.printStackTrace();
				}
            }
		}
      }
        
  }

    public static String replace(String s,String s_search,String s_replace)
    {
       StringBuffer sb_tmp = new StringBuffer();

       while (s.indexOf(s_search) > -1)
       {
           sb_tmp.append(s.substring(0,s.indexOf(s_search)) + s_replace);
           s = s.substring(s.indexOf(s_search) + s_search.length(),s.length());
       }

       if (s.length() > 0) sb_tmp.append(s);

       return sb_tmp.toString();
    }

  private static String getClasspath(String dir, String classpath, String sep) {
	  
	  classpath = replace(classpath, "\\", "/");
	  dir = replace(dir, "\\", "/");
	  
	  File f = new File(dir);
	  String s[] = f.list();
	  if (s == null || s.length == 0)	return null;
	  ArrayList a = new ArrayList();
	  for (int i = 0; i < s.length; i++) {
		  if (s[i].endsWith(".jar") || s[i].endsWith(".zip")) {
			  String n = dir + "/" + s[i];
			  
			  if (!a.contains(n)) {
				  a.add(n);
			  }
		  }
	  }
	  
	  ArrayList c = new ArrayList();
	  StringTokenizer st = new StringTokenizer(classpath, sep);
	  while (st.hasMoreTokens()) {
		  String s1 = st.nextToken();
		  if (!c.contains(s1))
			  c.add(s1);
	  }
	  
	  for (int i = 0; i < a.size(); i++) {
		  if (!c.contains((String)a.get(i)))
			  c.add((String)a.get(i));
	  }
	  
	  String s2 = "";
	  for (int i = 0; i < c.size(); i++) {
		  s2 += (String)c.get(i);
		  if (i < c.size() - 1)
			  s2 += sep;
	  }
	  
	  s2 = replace(s2, "\\", "/");

	  return s2;
  }


  public void enableSSL() {
    if (sslFlag != null && sslFlag.equals("true")) {		
    	EgSSL egSSL = EgSSL.getInstance();
    	egSSL.enableSSL();

    	// If not in highSecurity mode allow all certificates !!!!!!!!
    	SSLSocketFactory sf = (SSLSocketFactory) SSLSocketFactory.getDefault();
    	SSLSocket sock = null;
    	if (!highSecurity) {
			try{
				// Create a trust manager that does not validate certificate chains
				X509TrustManager tm = new MyX509TrustManager();

				// Now put the trust manager into an array
				KeyManager km[] = null;
				TrustManager tma[] = {tm};

				// Now install the trust manager as the default for HTTPS connections
				SSLContext sc = SSLContext.getInstance("SSL");
				sc.init(km, tma, new SecureRandom());
				SSLSocketFactory sf1 = sc.getSocketFactory();
				HttpsURLConnection.setDefaultSSLSocketFactory(sf1);				 	
				HttpsURLConnection.setDefaultHostnameVerifier(new MyHostnameVerifier());
			}catch (Exception ee) {
				ee.printStackTrace();
			}			
		}          
    }
  } 
	 
  private void downloadNewClasses(){
  	int maxAttempts = 3;
  	long curTime = System.currentTimeMillis();
  	long diffTime = curTime - downloadTestUpdateTime;

  	if( (!needToDownload && (diffTime < downloadTestInterval) ))
		return;
  	if(testsToRun ==null || testsToRun.length<=0)
		return;
  	synchronized(downloadSync){
  		diffTime = curTime - downloadTestUpdateTime;
  		if(needToDownload || ( (diffTime >= downloadTestInterval) && (downloadTestUpdateTime != 0L ))){
			for(int i=0; i<maxAttempts; i++){
				if(downloadTest.download(testsToRun)){
					needToDownload = false;
					break;	
	  			}
	  		}
	  	}
	}
 }
 
 
	
 private void waitForManagerStartup() {
 	logToErrorFile("WARN", entity, "Manager could notbe contacted. Waiting ...");
 	// Manager may not be running
 	// let's wait.
 	threadSleep(sleepPeriod);
 	totalSleepPeriod += sleepPeriod;
 	sleepPeriod = (long) (sleepPeriod * 1.5);
 	if (sleepPeriod > EgConfigInfo.msecPerHour) {
 		sleepPeriod = EgConfigInfo.msecPerHour;
 	}
 	checkIpAddress();
 }
   
  private long readAgentStartTime(long t){
	  // Read the agent start time from eg_agentTime.ini
	  //If file DNE or value of key DNE then write curr time as AgentFirstStartTime
	  //else return the value of AgentFirstStartTime

	  long value=0;
	try{

		 IniFile fileName= new IniFile(EgInstallInfo.getInstallDir() +  
					"/agent/logs/eg_agentTime.ini");      
		  String line =	fileName.getValue("AGENT_STARTTIME", 
						"AgentFirstStartTime");
		  if (line != null &&  line.trim().length() >0){
				  value = Long.parseLong(line);
		  } else{
			 fileName =new IniFile( EgInstallInfo.getInstallDir() + 
					"/agent/logs/eg_agentTime.ini",true);
			 
			 fileName.setValue( "AGENT_STARTTIME", "AgentFirstStartTime", 
					String.valueOf(t) );
			 fileName.saveFile();
		    value=t;
		  }
	}   catch(Exception e){
		try{
			IniFile fileName =new IniFile( EgInstallInfo.getInstallDir() + 
					"/agent/logs/eg_agentTime.ini",true);
			fileName.setValue( "AGENT_STARTTIME", "AgentFirstStartTime", 
					String.valueOf(t) );
			fileName.saveFile();
		   value=t;	  
		}
		catch(Exception e1){
			
		}
	}
	  return value;
  }     	  

  
  private ArrayList getParameterList(String str){

		String delimiter = " -";
			
//			 List of alternating keys and values
			  ArrayList aListResultant = new ArrayList();
			
			  String prevKey = "";
			// Start at the first '-'
			  str = str.substring(str.indexOf("-"));
			  
			  int spaceHyphenIdx = str.indexOf(delimiter);

			  while(spaceHyphenIdx != -1){
			  // Take each piece between ' -'			
				  String cutString = str.substring(0,spaceHyphenIdx);
//				   if there is no space in the cutString then it is part of previous value
				  if(cutString.trim().indexOf(" ") == -1){
//				    Read the next piece till you find ' -'
					  String strPart1 = str.substring(cutString.length()+1);
					  String strPart2 = strPart1.substring(0,strPart1.indexOf(delimiter));
					  cutString = cutString + " "+strPart2;
					  
					  spaceHyphenIdx = cutString.length();
				  }
				  if(cutString.indexOf("\"") != -1){
//				     Search for matching " from spaceHyphenIdx
					  String strAfterDoubleQuotes = str.substring(spaceHyphenIdx);
					  String remainingPiece = strAfterDoubleQuotes.substring(0,strAfterDoubleQuotes.indexOf("\"")+1);
					  cutString = cutString + remainingPiece;
					  
					  String key = cutString.substring(0,cutString.indexOf(" "));
					  String value = cutString.substring(cutString.indexOf(" ")+1);
					  
					  aListResultant.add(key.trim());
					  aListResultant.add(value.trim());
					  
					  String remainingString = strAfterDoubleQuotes.substring(strAfterDoubleQuotes.indexOf("\"")+1);
					  str = remainingString.trim();
					  if(str.length() == 0){
						  spaceHyphenIdx = -1;
//						Come out of while loop
					  }else{
						  spaceHyphenIdx = str.indexOf(delimiter);
					  }
				  }else{
					  if(cutString.startsWith("- ")){
						  int idx = aListResultant.indexOf(prevKey);
						  String strValue = (String)aListResultant.get(idx+1);
						  strValue = strValue + " "+cutString;
					//Remove the old value
						  aListResultant.remove(idx+1);
					// Add the modified value
						  aListResultant.add(strValue);
						  str = str.substring(cutString.length()+1);
					  }else{
						  String key = cutString.substring(0,cutString.indexOf(" "));
						  String value = cutString.substring(cutString.indexOf(" ")+1);
						  aListResultant.add(key.trim());
						  aListResultant.add(value.trim());
						  prevKey = key.trim();
						  str = str.substring(spaceHyphenIdx+1);

					  }
					  spaceHyphenIdx = str.indexOf(delimiter);
				  }
			  }// End of while loop
			  if(str.length()>0){
				  if(str.startsWith("- ")){
					  int idx = aListResultant.indexOf(prevKey);
					  String strValue = (String)aListResultant.get(idx+1);
					  strValue = strValue + " "+str;
//					Remove the old value
					  aListResultant.remove(idx+1);
//					Add the modified value
					  aListResultant.add(strValue);
				  }else{
//					For last value instead of parsing the '-' and adding the pieces
					  String lastKey = str.substring(0,str.indexOf(" "));
					  String lastValue = str.substring(str.indexOf(" ")+1);
					  aListResultant.add(lastKey.trim());
					  aListResultant.add(lastValue.trim());
				  }
			  }
			  return aListResultant;
	  }

  	public String getUniqueNicks(){
  		String nicks = "";
		EgAgentInfo egagentInfo = new EgAgentInfo("agent");
		String comps[] = egagentInfo.getUniqueHosts(true);
		egagentInfo = null;
		if (comps != null){
			int len = comps.length;
			if (len > 0){
				String entry = null;
				for(int k = 0; k< len; k++){
					entry = comps[k];
					if (!entry.startsWith("EgDummyHost")){
						nicks += ","+entry.substring(0, entry.indexOf(":"));
					}
				}
			}
		}
		
		if(nicks !=null && nicks.startsWith(",")){
			nicks = nicks.substring(1);
		}
			
  		return nicks;
  	}
  	
	public void checkForDownloadThreshFile(){
		String agentNicks = getUniqueNicks();
		ArrayList curretUniqueNicks = new ArrayList();
		StringTokenizer st = new StringTokenizer(agentNicks, ",");
		while(st.hasMoreTokens()){
			curretUniqueNicks.add(st.nextToken());
		}
				
		//First check, are the unique nicks identified now and previously same ?
		int len = uniqueNicks.size();
		int len2 = curretUniqueNicks.size();
		if (len != len2 || (len == len2 && !uniqueNicks.containsAll(curretUniqueNicks))){
			uniqueNicks = (ArrayList) curretUniqueNicks.clone();
			
			//If they differ, download the thresholds file from the manager
			getHttpFileFromMgr(configInfo.getThresholdsFile(remote), configInfo.getThresholdsFile(local));
			
			//Download the infogroup file from the manager
			getHttpFileFromMgr(configInfo.getInfoGroupFile(remote), configInfo.getInfoGroupFile(local));
			                       		  
			threshFileDownloadTime = lastMgrFileDownloadTime;
			infoGroupFileDownloadTime = lastMgrFileDownloadTime;

			// Get the geo file now
			getHttpFileFromMgr(configInfo.getGeoFile(remote), configInfo.getGeoFile(local));
			downloadGeoXmlFileTime = lastMgrFileDownloadTime;		
		}
	}

	public static void setNetStatExistsOnLinux(){
		boolean isNetStatExists = true;
		try{
			String cmd = "which netstat";
 			EgUtilities egutil = EgUtilities.createInstance();
 			ArrayList alList = egutil.getExecOutputLines(cmd);
 			if(alList != null && alList.size() >= 2){
 				ArrayList outList = (ArrayList) alList.get(0);
 				ArrayList errList = (ArrayList) alList.get(1);
 				if(errList != null && errList.size() > 0){
					int size = errList.size();
					for(int i=0; i<size; i++){
						String line = (String) errList.get(i);
 						if(line == null || line.trim().length() == 0){
 							continue;
 						}
						line = line.trim();
						if(line.indexOf("no netstat in") >= 0){
							isNetStatExists = false;
 							break;
						}
					}
				}
  			}
 		}catch(Exception e){
			isNetStatExists = true;
			e.printStackTrace();
		}
		isNetStatExistsOnLinux = isNetStatExists;
	}
	
} // end of Agent class
