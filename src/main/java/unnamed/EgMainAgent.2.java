package unnamed;

import com.eg.BlockedThreadFinder;
import com.eg.EgLangInfo;
import com.eg.EgManagerInfo;
import com.eg.EgSetupInfo;
import com.eg.IniFile;
import com.egurkha.util.EgJNIUtil;
import com.egurkha.util.EgUtilities;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;

public class EgMainAgent extends EgAgentCommon {
	public static String syncMgrUpload = new String("kimu");
	public static EgMainAgent me = null;

	public static boolean isProxySet = false;
	public static boolean isAuthenticationRequired = false;
	public static String proxyHost = null;
	public static String proxyPort = null;
	public static String proxyUsername = null;
	public static String proxyPassword = null;
	
	public static boolean isEncryptionRequired = false;
	public long lastErrorFileChangeTime = 0L ;
	//sleepPeriod is used for agent's run time
	public  long sleepPeriod;
	
	public boolean highSecurity = false;

	public String ipList;

	public com.eg.EgConfigInfo configInfo;
	public String local = "agent";
	public String remote = "manager";
	public String entity = "EgMainAgent";
	public static String mgrIp = null;
	public static String port = "8080";
	private String egAgentTempConfigFile; 
	public String os;
	public String hostName = getHostName();
	public static String[] ipAddresses;
	public static String ipStr = "";
	public String idDigestStr = null;
	// these are the periods upto/for which agent will sleep 
	// the period till the next attempt of agent to contact manager is speriod and 
	// the interval after which agent will check the manager for configuration 
	// updates is lperiod 
	private long speriod, lperiod;
	public	String[] configFile  ;
	public String testInfoFile;
	public long[] configUpdateTime ;
	public long lastUpdateTime;
	private EgDateInfo dateInfo;
	public ArrayList  filesToUpdate = new ArrayList () ;
	public EgAgentTimer timer;
	private long lastTimerUpdate = 0L;
	private long lastEncryptUpdate = 0L;
	public String osType = "";
	private boolean useNick = false;
	private String nickName = null;
	private String [] allNicks = null;
	
	public static String sslFlag = null;
	
	public static EgMgrUpload mgrUpload = null;
	
	private long downloadTestInterval = 0L;

	private static ArrayList perfObjs = new ArrayList();
	private static ArrayList perfCounters = new ArrayList();
	
	public long downloadMgrConfigFileTime;
	
	AgentClusterHelper helper = null;
	
	private boolean doPerfmonCheck = true;
	private boolean isEnglish = true;
	
	private boolean maxSleepSet = false;
	
	private static boolean _isDesktopAgent = false;
	private EgDesktopAgent desktopAgent = null;
	
	private UploadAgentInfo uploadAgentInfo = null;
	
	public static boolean java15Version = System.getProperty("java.version").compareTo("1.5") >= 0;
	
	public static EgVmAgentThread VmAgentUpgThread = null;	

	public static String ip_sep = null;
	public static String ipV6Identifier = null;
	public static String uaid = null;
	public static String mgrModel = "enterprise";
	
	
	public EgMainAgent(String [] args) {			
		System.setProperty("https.protocols", "SSLv3,TLSv1,TLSv1.1,TLSv1.2");
		
		me = this;
		logToErrorFile("INFO", entity, "Started at "+ new Date());
		
		//kill agent processes not killed during upgrade
		try{
			String cmd = EgInstallInfo.getInstallDir()+"/bin/KillAgentExecProcesses.bat";
			EgUtilities egu = EgUtilities.createInstance();
			egu.getExecOutputLines(cmd);
		} catch(Exception e){
		}
		
		try{
			File eg_vmIni = new File(new String(EgInstallInfo.getInstallDir()+"/agent/logs/eg_vm.ini"));
			if(eg_vmIni != null && eg_vmIni.exists())
			{
				eg_vmIni.delete();
			}
			
			eg_vmIni = new File(new String(EgInstallInfo.getInstallDir()+"/agent/logs/eg_vcentermapping.ini"));
			if(eg_vmIni != null && eg_vmIni.exists())
			{
				eg_vmIni.delete();
			}
		}
		catch(Exception e)
		{
		}
		
		try{
			String egNickFile = EgInstallInfo.getInstallDir() + "/agent/config/eg_nick.ini";
			IniFile egNickFileObj = new IniFile(egNickFile);
			if(egNickFileObj != null)
			{
				//if the nick already exists then no need to call 
				//SetAutoNick.bat
				String nickName = egNickFileObj.getValue("NICKNAME", "Nick");
				if(nickName == null || nickName.trim().length() == 0)
				{
					String autoNickFile = EgInstallInfo.getInstallDir() + "/lib/SetAutoNick.bat";
					File autoNickFileObj = new File(autoNickFile);
					if(autoNickFileObj != null && autoNickFileObj.exists())
					{
						EgUtilities egUtiilObj = EgUtilities.createInstance();
						egUtiilObj.getExecOutputLines(autoNickFile);
					}
				}
			}
		}
		catch(Exception argExe)
		{
		}
		
		String osName = System.getProperty("os.name");
		//set whether netstat command exists on linux if we are running a linux agent
		if(osName.toLowerCase().indexOf("linux") >= 0){
			setNetStatExistsOnLinux();
		}
		
		RuntimeMXBean runtimeMxBean = ManagementFactory.getRuntimeMXBean();
		List arguments = runtimeMxBean.getInputArguments();
		System.out.println("Agent JVM Settings = " + arguments);		
		
		if(arguments != null && arguments.size() > 0){
			int argSize = arguments.size();
			FileOutputStream fos = null;
			File f = null;
			try{
				f = new File(EgInstallInfo.getInstallDir() + "/agent/config/eg_jvmparameter.properties");
				fos = new FileOutputStream(f);
				for(int i = 0; i < argSize; i++){
					String strLine = (String)arguments.get(i);
					if(strLine != null){
						fos.write(strLine.getBytes());
						fos.write("\n".getBytes());
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}finally{
				try{
					if(fos != null){
						fos.close();
					}
					f = null;
				}catch(Exception e){}
			}
		}
		
		if (args.length == 0) {
			System.out.println("Usage " + entity
					+ " EgMainAgent -manager " + "<managerHost> -port <port> -dir <path> -speriod "
					+ "<shortPeriod> -lperiod <longPeriod> -ssl <ssl>");
			System.exit(-1);
		}
		downloadTestInterval = 3L * EgConfigInfo.msecPerHour;
		
		if (args.length > 4) {
			if (args[0].equalsIgnoreCase("-manager")
					&& args[2].equalsIgnoreCase("-port") 
					&& args[4].equalsIgnoreCase("-dir")) {
				mgrIp = new String(args[1]);
				port = new String(args[3]) ;
			} else {
				System.out.println("Usage " + entity
						+ " EgMainAgent -manager" + " <managerHost> -port <port> -dir <path> -speriod "
						+ "<shortPeriod> -lperiod <longPeriod> -ssl <ssl>");
				System.exit(-1) ;
			}
			EgAgentTimer ct = new EgAgentTimer(this);
			osType = ct.getOSName();
			configInfo = new com.eg.EgConfigInfo("agent") ;
			downloadMgrConfigFileTime = 0;
			
			speriod = com.eg.EgConfigInfo.retryPeriod;
			lperiod = com.eg.EgConfigInfo.agentUpdatePeriod ;
			for(int counter = 6; counter < args.length; counter++){
				if(args[counter].equals("-ssl")){
					counter++;
					if(counter < args.length){
						sslFlag = args[counter];
					}
					else{
						System.out.println("Usage " + entity
								+ " EgMainAgent -manager" + " <managerHost> -port <port> -dir <path> -speriod "
								+ "<shortPeriod> -lperiod <longPeriod> -ssl <ssl>");
						System.exit(-1) ;
					}
				}
				else if(args[counter].equals("-perfmonCheck")){
					counter++;
					if(counter < args.length){
						 if(args[counter].equalsIgnoreCase("no")) {
							 doPerfmonCheck = false;
						 } else if(args[counter].equalsIgnoreCase("yes")) {
							 doPerfmonCheck = true;
						 }
					}
				}
				else if(args[counter].equals("-proxyHost")){
					counter++;
					if(counter < args.length){
						proxyHost = args[counter];
					}
					else{
						System.out.println("Usage " + entity
								+ " EgMainAgent -manager <managerHost> -port <port> -dir <path> -ssl <ssl> " +
										"-proxyHost <proxyHost> -proxyPort <proxyPort> -proxyUserName <proxyusername> -proxyPassword <proxypassword>");
						System.exit(-1) ;
					}
				}
				else if(args[counter].equals("-proxyPort")){
					counter++;
					if(counter < args.length){
						proxyPort = args[counter];
						isProxySet = true;
					}
					else{
						System.out.println("Usage " + entity
								+ " EgMainAgent -manager <managerHost> -port <port> -dir <path> -ssl <ssl> " +
										"-proxyHost <proxyHost> -proxyPort <proxyPort> -proxyUserName <proxyusername> -proxyPassword <proxypassword>");
						System.exit(-1) ;
					}
				}
				else if(args[counter].equals("-highSecurity")){
					counter++;
					if(counter < args.length){
						if(args[counter].equalsIgnoreCase("true")){
							highSecurity = true;
						}
					}
					else{
						System.out.println("Usage " + entity
								+ " EgMainAgent -manager <managerHost> -port <port> -dir <path> -ssl <ssl> " +
										"-proxyHost <proxyHost> -proxyPort <proxyPort> -proxyUserName <proxyusername> -proxyPassword <proxypassword>");
						System.exit(-1) ;
					}
				}
				else if(args[counter].equals("-isDesktop")){
					counter++;
					if(counter < args.length){
						if(args[counter].equalsIgnoreCase("true")){
							_isDesktopAgent = true;
						}
					}
					else{
						System.out.println("Usage " + entity
								+ " EgMainAgent -manager <managerHost> -port <port> -dir <path> -ssl <ssl> " +
										"-proxyHost <proxyHost> -proxyPort <proxyPort> -proxyUserName <proxyusername> -proxyPassword <proxypassword>");
						System.exit(-1) ;
					}
				}
				else if(args[counter].equals("-proxyUsername")){
					counter++;
					if(counter < args.length){
						proxyUsername = args[counter];
					}
					else{
						System.out.println("Usage " + entity
								+ " EgMainAgent -manager <managerHost> -port <port> -dir <path> -ssl <ssl> " +
										"-proxyHost <proxyHost> -proxyPort <proxyPort> -proxyUserName <proxyusername> -proxyPassword <proxypassword>");
						System.exit(-1) ;
					}
				}
				else if(args[counter].equals("-proxyPassword")){
					counter++;
					if(counter < args.length){
						proxyPassword = args[counter];
						proxyPassword = EgCrypt.decrypt(proxyPassword);
						isAuthenticationRequired = true;
					}
					else{
						System.out.println("Usage " + entity
								+ " EgMainAgent -manager <managerHost> -port <port> -dir <path> -ssl <ssl> " +
										"-proxyHost <proxyHost> -proxyPort <proxyPort> -proxyUserName <proxyusername> -proxyPassword <proxypassword>");
						System.exit(-1) ;
					}
				}
				else if(args[counter].equals("-maxSleep")){
					counter++;
					if(counter < args.length){
						double max = 15.0;
						try{
							max = Double.parseDouble(args[counter]);
						}catch(Exception grr){
							max = 15.0;
						}
						EgAgentCommon.maxSleep = (long)(max * EgConfigInfo.msecPerMin);
						maxSleepSet = true;
					}
				}
			}
		} else {
			System.out.println("Usage " + entity
					+ " EgMainAgent -manager" + " <managerHost> -port <port> -dir <path> -ssl <ssl> -speriod "
					+ "<shortPeriod> -lperiod <longPeriod>");
			System.exit(-1);
		}
		if(_isDesktopAgent){
			desktopAgent = new EgDesktopAgent(this);
		}
		
		if(java15Version) {
			VmAgentUpgThread = EgVmAgentThread.getInstance();
			VmAgentUpgThread.setMainAgent(this);
			VmAgentUpgThread.start();
		}
		
		BlockedThreadFinder.getInstance();
		
		//manager info saved by EgSetupInfo takes precedence over the arguments passed
		EgSetupInfo si = new EgSetupInfo();
		Hashtable mgrInfo = si.getMgrInfo();
		if(mgrInfo != null && mgrInfo.size() > 0) {
			mgrIp = (String)mgrInfo.get("manager");
			port = (String)mgrInfo.get("port");
			sslFlag = (String)mgrInfo.get("ssl");
			if(sslFlag == null || sslFlag.length() == 0 || sslFlag.equalsIgnoreCase("n") || sslFlag.equalsIgnoreCase("no") || sslFlag.equalsIgnoreCase("false")){
				sslFlag = "false";
			}
			else{
				sslFlag = "true";
			}
			proxyHost = (String)mgrInfo.get("proxyHost");
			proxyPort = (String)mgrInfo.get("proxyPort");
			
			if(proxyHost != null && proxyPort != null)
				isProxySet = true;
			else
				isProxySet = false;
			
			String highSecurityValue = (String)mgrInfo.get("highSecurity");
			if(highSecurityValue != null && highSecurityValue.equalsIgnoreCase("true")){
				highSecurity = true;
			}
			else{
				highSecurity = false;
			}
			
			proxyUsername = (String)mgrInfo.get("proxyUsername");
			proxyPassword = (String)mgrInfo.get("proxyPassword");
			
			if(proxyUsername != null && proxyPassword != null){
				isAuthenticationRequired = true;
			}
			else{
				isAuthenticationRequired = false;
			}
			
			System.out.println("Manager: " + mgrIp + " Port: " + port + " SslFlag: " + sslFlag + " proxyHost: " + proxyHost + " proxyPort: " + proxyPort + " proxyUser: " + proxyUsername + " proxyPassword: " + (proxyPassword != null ? "*****" : null) + " highSecurity: " + highSecurity);
		}
		else{
			String setupIniPath = EgInstallInfo.getInstallDir() + "/agent/config/eg_setup.ini";
			//delete old setup information from script
			try{
				File oldSetupFile = new File(setupIniPath);
				oldSetupFile.delete();
			}
			catch(Exception argExe)
			{
				//forget it if delete fails
			}
			
			//create a new setup ini file now
			IniFile setupIni = new IniFile(setupIniPath, true);
			String section = mgrIp+":"+port;
			setupIni.setValue(section, "manager", mgrIp);
			setupIni.setValue(section, "port", port);
			setupIni.setValue(section, "ssl", sslFlag);
			setupIni.setValue(section, "highSecurity", highSecurity + "");
			if(isProxySet) {
				setupIni.setValue(section, "proxyHost", proxyHost);
				setupIni.setValue(section, "proxyPort", proxyPort);
				if(isAuthenticationRequired) {
					setupIni.setValue(section, "proxyUsername", proxyUsername);
					setupIni.setValue(section, "proxyPassword", EgCrypt.encrypt(proxyPassword, true));
				}
			}
			setupIni.saveFile();
		}
		
		//Get UAID 
		String uaidFile = EgInstallInfo.getInstallDir() + "/agent/config/eg_uaid.ini";
		File uaidFileObj = new File(uaidFile);
		//does eg_uaid.ini exists ?
		if(!uaidFileObj.exists()){
			uaid = "";
		}
		else{
			IniFile uaidIni = new IniFile(uaidFile);
			uaid = uaidIni.getValue("UAID", "UID");
			if(uaid != null){
				if(uaid.length() == 0 || uaid.equalsIgnoreCase("null")){
					uaid = "DummyUID";
				}
			}
			else{
				uaid = "DummyUID";
			}
		}
		
		//pass agent proxy information to EgManagerInfo
		EgManagerInfo.isAgentProxySet = isProxySet;
		EgManagerInfo.agentProxyHost = proxyHost;
		EgManagerInfo.agentProxyPort = proxyPort;
		EgManagerInfo.agentProxyUserName = proxyUsername;
		EgManagerInfo.agentProxyPassword = proxyPassword;
		
		if(sslFlag == null || sslFlag.length() == 0 || sslFlag.equalsIgnoreCase("n") || sslFlag.equalsIgnoreCase("no") || sslFlag.equalsIgnoreCase("false")){
			sslFlag = "false";
		}
		else{
			sslFlag = "true";
		}
		System.setProperty("sslValue", sslFlag);
		EgInstallInfo.setSSLFlag(sslFlag);
		EgInstallInfo.setUrlPrefix();
		if(sslFlag.equalsIgnoreCase("true") || sslFlag.equalsIgnoreCase("y") || sslFlag.equalsIgnoreCase("yes"))
			enableSSL();
		
		//Set proxy authentication globally here
        if(isProxySet && isAuthenticationRequired){
            Authenticator.setDefault(new Authenticator() {
                protected PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(proxyUsername, proxyPassword.toCharArray());
                }
            });
        }
        
        //check for debug on off
        MainAgentHelper.checkForDebugOnOff();
		System.out.println("Set classpath to " + System.getProperty("java.class.path")) ;
		System.out.println("Uaid is " + uaid);
		timer = new EgAgentTimer(this);
		os = getOsOfHost();
		
		EgLangInfo l = new EgLangInfo("agent");
		boolean isLang = l.isLang;
				
		dateInfo = new EgDateInfo();
		int cnt = 0;

		while(true){
			cnt++;
			ipAddresses = getIpAddressesOfHost();
			
			if(ipAddresses != null && ipAddresses.length != 0)
			{
				// we got an address a sanity check for integrity
				boolean valid = false;
				for (int y = 0; y < ipAddresses.length; y++) {
					if (!ipAddresses[y].equals("0.0.0.0")) {
						valid = true;
						break;
					}
				}
				if (!valid) // that is all the addresess are invalid
				{
					if(isLang && cnt == 1) {
						//this may be due to language issue... 
						//try to retrieve some process perf object instances
						//if we get some then nothing wrong with the agent
						//otherwise we need to switch the language...
						System.out.println("Starting perfmon check ..."); 
						EgLangInfo.unsetLang();
						String[] nonIns = EgJNIUtil.discoverInstances("Process");
						System.out.println("After perfmon check ...");
						if(nonIns != null && nonIns.length > 0) {
							isEnglish = true;
						} else {
							isEnglish = false;
						}
						if(!isEnglish){
							EgLangInfo.unsetLang();
							l = new EgLangInfo("agent");
						}
						//now retry ipaddress details
						continue;
					} else if(isLang) {
						l = new EgLangInfo("agent");
						isEnglish = true;
						cnt = 0;
					}
					logToErrorFile("ERROR",entity, " Failed to find IP address of host ...");
					threadSleep(speriod);
					continue;
				}
				else {
					break;
				}
			}
			else {
				if(isLang && cnt == 1) {
					//this may be due to language issue... 
					//try to retrieve some process perf object instances
					//if we get some then nothing wrong with the agent
					//otherwise we need to switch the language...
					System.out.println("Starting perfmon check ..."); 
					EgLangInfo.unsetLang();
					String[] nonIns = EgJNIUtil.discoverInstances("Process");
					System.out.println("After perfmon check ...");
					if(nonIns != null && nonIns.length > 0) {
						isEnglish = true;
					} else {
						isEnglish = false;
					}
					if(!isEnglish){
						EgLangInfo.unsetLang();
						l = new EgLangInfo("agent");
					}
					//now retry ipaddress details
					continue;
				} else if(isLang) {
					l = new EgLangInfo("agent");
					isEnglish = true;
					cnt = 0;
				}
				logToErrorFile("ERROR",entity, " Failed to find IP address of host ...");
				threadSleep(speriod);
			}
		}
		sleepPeriod = com.eg.EgConfigInfo.initialSleepPeriod;
		helper = AgentClusterHelper.getInstance();
		EgManagerInfo managerToReport = helper.getManagerToUpload(this);
		//sync agent time to manager
		boolean timeSynced = timer.syncAgentTime();
		if(managerToReport != null && !timeSynced)
		{
			while(!timer.syncAgentTime())
			{
				helper.switchManager();
				if(!helper.managerChangeOccured)
					waitForManagerStartup();
			}
		}
		else if(!timeSynced)
		{
			//without a manager to report to, wait until the default manager is up
			while(!timer.syncAgentTime())
			{
				waitForManagerStartup();
			}
		}
		reinitSleepTimes();

		idDigestStr = generateMD(ipAddresses[0]);
		
		configFile = new String[2];
		
		configFile[0] = com.eg.EgConfigInfo.egAgentConfigFile;
		configFile[1] = com.eg.EgConfigInfo.egTopologyConfigFile;
		testInfoFile = com.eg.EgConfigInfo.egTestInfoFile;
		
		configUpdateTime = new long[2];	
		filesToUpdate.add(configFile[1]);
		filesToUpdate.add(configFile[0]);
		lastUpdateTime = System.currentTimeMillis();
		
		int status = 0;
		if(_isDesktopAgent) {
			reinitSleepTimes();
			status = validateSendingDesktopInfo();
			if(EgInstallInfo.isClusterSupported && status == -1)
			{
				while( validateSendingDesktopInfo() == -1)
				{
					helper.switchManager();
					if(!helper.managerChangeOccured)
						waitForManagerStartup();
				}
			}
		}
		reinitSleepTimes();
		if(mgrModel != null){
			IniFile nickIni = new IniFile(EgInstallInfo.getInstallDir() + "/agent/config/eg_nick.ini");
			String strNick = nickIni.getValue("NICKNAME", "Nick");
			System.out.println("*******  Manager Model " + mgrModel + " Nick Name is " + strNick);
			if(mgrModel.equalsIgnoreCase("msp")){
				while(true){
					String hostNameForValidation = "";
					//For MSP, if the nick is given then use it for the agent registration
					//	if nick is not given then do it using host name
					if(strNick != null && strNick.trim().length() != 0){ 
						hostNameForValidation = strNick;
					}else{
						hostNameForValidation = hostName;
					}
					
					String fqdn = getFullyQualifiedDomainName();
					System.out.println("*******  FQDN " + fqdn);
					System.out.println("*******  UAID " + uaid);
					String validNick = timer.getValidNickForAgent(uaid, hostNameForValidation, fqdn);
					if(validNick == null || validNick.length() <= 0 || validNick.equalsIgnoreCase("INVALID_NICK")){
						if(EgInstallInfo.isClusterSupported)
						{
							helper.switchManager();
							if(!helper.managerChangeOccured)
								waitForManagerStartup();
						}else{
							waitForManagerStartup();
						}

					}else{
						EgNick egnick = new EgNick();
						egnick.setNick(validNick, true);
						System.out.println("*******  Setting nick of agent to " + validNick);
						reinitSleepTimes();
						break;
					}
				}
			}
		}

		ipStr = "";
		for(int i=0; i<ipAddresses.length; i++) {
			if(i==ipAddresses.length-1)
				ipStr += ipAddresses[i] ;
			else
				ipStr += (ipAddresses[i] + ip_sep) ;
		}
		ipList = ipStr ;
		
		String [] noNicks = null;
		EgNick nick = new EgNick(noNicks);
		nickName = nick.getNick();
		useNick = false;
		
		if(nickName != null && !nickName.equals("")) {
			useNick = true ;
			StringTokenizer st = new StringTokenizer(nickName, ip_sep); 
			allNicks  = new String[st.countTokens()];
			for(int m=0; m<allNicks.length; m++) {
				allNicks[m] = st.nextToken();
				ipStr += (ip_sep + allNicks[m]);  
			}
		}
		else if(hostName != null && !hostName.equals("")) {
			ipStr += (ip_sep + hostName) ;
		}
		else
			ipStr += (ip_sep + " ");
		ipStr = ipV6Identifier + ipStr;
		System.out.println("Agent's ipStr is "+ipStr);
		
		AgentDiscovery agentDis = new AgentDiscovery(this);
		agentDis.start();
		EgNetStatDependencyThread netstat = new EgNetStatDependencyThread(this);
		netstat.start();
		
		status = validateAgent();
		if(EgInstallInfo.isClusterSupported && status == -1)
		{
			while( validateAgent() == -1)
			{
				helper.switchManager();
				if(!helper.managerChangeOccured)
					waitForManagerStartup();
			}
		}
		if(_isDesktopAgent && (status == 0 ||
						status == 2 ||
						status == 3)) {
			System.exit(-1);
		}
		reinitSleepTimes();
		// The manager properties to be downloaded after validation of the agent from the manager.
		if(EgInstallInfo.isClusterSupported)
		{
			while (!getHttpFileFromMgr(configInfo.getManagerIniFile(remote), configInfo.getManagerIniFile(local)) )
			{
				helper.switchManager();
				if(!helper.managerChangeOccured)
					waitForManagerStartup();
			}
		}
		reinitSleepTimes();

		isEncryptionRequired = timer.getEncryption();
		long currentTime = System.currentTimeMillis();
		lastTimerUpdate = currentTime;
		lastEncryptUpdate = currentTime;
		lastErrorFileChangeTime = currentTime;
		synchronized(syncMgrUpload){
			if(mgrUpload == null)
				mgrUpload = new EgMgrUpload(this);
		}
		
		//now upload other required IP Address information to the manager
		uploadAgentInfo = new UploadAgentInfo(this);
		boolean uploaded = uploadAgentInfo.upload();
		if(EgInstallInfo.isClusterSupported && !uploaded){
			while( !uploadAgentInfo.upload())
			{
				helper.switchManager();
				if(!helper.managerChangeOccured)
					waitForManagerStartup();
			}
		}
		reinitSleepTimes();
		try {
	        File dir = new File(com.eg.EgConfigInfo.tmpDir);
			File f = File.createTempFile("Eg_", ".ini", dir);
			egAgentTempConfigFile = f.getAbsolutePath() ;
	    }
	    catch (Exception e) {
	        e.printStackTrace();
	        logToErrorFile("ERROR",entity, " Failed to create temp file ");
	        System.exit(-1) ;
	    }
		
	    if(doPerfmonCheck) {
		    perfObjs = new ArrayList();
			perfCounters = new ArrayList();
			
			//check if processor object instances are found or not
			String[] ins = EgJNIUtil.discoverInstances("Processor");
			if(ins != null && ins.length > 0){
			    perfObjs.add("Processor");
				perfCounters.add("% Processor Time");
			}
	    }
		MainAgentHelper mah = new MainAgentHelper(doPerfmonCheck, perfObjs, perfCounters);
		DDDataUploader dataUploader = new DDDataUploader(this,mah);
		DDImageUploader imageUploader = new DDImageUploader(this,mah);
		dataUploader.start();
		imageUploader.start();
		DDProfilerDumpUploader dump = new DDProfilerDumpUploader(this,mah);
		dump.start();
		start();
	}
}
