package unnamed;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.SocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Agent side of config download: fetches files from the manager over HTTP and replaces local
 * copies only when their content changed.
 */
public class EgMainAgent extends EgAgentCommon  {
	public static boolean isProxySet = false;
	public static String proxyHost = null;
	public static String proxyPort = null;
	public String entity = "EgMainAgent";
	public static String mgrIp, //ip addr of the manager machine
	port="8080";
	public String hostName = getHostName();
	public static String ipStr  = "";

	public String idDigestStr = null;

	public String[] configFile  ;
	public long[] configUpdateTime;
	public long lastMgrFileDownloadTime;

	private static boolean _isDesktopAgent = false;

	private static String javaver = System.getProperty("java.version");
	public static String uaid = null;
	
	private static String geoFileName = EgInstallInfo.getInstallDir() + "/agent/config/eg_geomapxml.ini";
	public static ArrayList uniqueNicks = new ArrayList();

	//attempt to get the specified url file from manager
	//reqFile is the file path on manager
	//outFile is the local file path
	private boolean getHttpFileFromMgr(String reqFile, String outFile, boolean b) {
		boolean isGeoFile = false;
		if (outFile.equals(geoFileName)) {
			isGeoFile = true;
		}
		
		
		HttpURLConnection uc = null; 
		java.io.File outputFile = null;
		PrintWriter outWriter = null;
		URL url = null;
		int len = com.eg.EgConfigInfo.homeDir.length();
		// Precondition: reqFile starts with homeDir, so its first homeDir.length() chars are
		// dropped and the manager gets a relative path. With a 7-char homeDir,
		// "/opt/eg/agent/x.ini" becomes "/agent/x.ini".
		reqFile = reqFile.substring(len);

		try {

			//if java 1.3 version
			String queryString = "";
			// Any version string containing "1.3" asks the manager not to AES-encrypt the reply.
			if (javaver.indexOf("1.3") > -1) {
				queryString = "AESencrypt=false";
			}

			// Keeps a null host name from appearing as "hostname=null" in the query.
			if (hostName == null) hostName = ""; 

			if ( _isDesktopAgent) {
				if (queryString.length() == 0) {
					//append "&gzip=true" query string
					url = new URL(EgInstallInfo.urlPrefix + "//" + mgrIp + ":" + port + com.eg.EgConfigInfo.egMgrUrl + "com.eg.download?isDesktop=true&hostname="+hostName+"&gzip=true");
				}
				else {
					//append "&gzip=true" query string
					url = new URL(EgInstallInfo.urlPrefix + "//" + mgrIp + ":" + port + com.eg.EgConfigInfo.egMgrUrl + "com.eg.download?isDesktop=true&hostname="+hostName+"&"+queryString+"&gzip=true");
				}
			}
			else {
				if (queryString.length() == 0) {
					//append "&gzip=true" query string
					url = new URL(EgInstallInfo.urlPrefix + "//" + mgrIp + ":" + port + com.eg.EgConfigInfo.egMgrUrl + "com.eg.download?hostname="+hostName+"&gzip=true");
				}
				else {
					//append "&gzip=true" query string
					url = new URL(EgInstallInfo.urlPrefix + "//" + mgrIp + ":" + port + com.eg.EgConfigInfo.egMgrUrl + "com.eg.download?hostname="+hostName+"&"+queryString+"&gzip=true");
				}
			} //end if (isDesktopAgent) 

		}
		catch (MalformedURLException m) {
			if (_isDesktopAgent) {
				logToErrorFile("ERROR",entity, "Invalid url "+EgInstallInfo.urlPrefix + "//" + mgrIp + ":" + port + com.eg.EgConfigInfo.egMgrUrl+"com.eg.download?isDesktop=true");
			}
			else {
				logToErrorFile("ERROR",entity, "Invalid url "+EgInstallInfo.urlPrefix + "//" + mgrIp + ":" + port + com.eg.EgConfigInfo.egMgrUrl+"com.eg.download");
			}	    
			return (false);
		}       //end catch

		try {

			
			if ( isProxySet ) {
				int i_proxyPort = 0;
				
				try {
					if ( proxyPort != null) {
						// An unparsable or missing port leaves 0 rather than failing the download.
						i_proxyPort = Integer.parseInt(proxyPort.trim());
					}
				}
				catch (Exception e) {
				}
				SocketAddress addr = new InetSocketAddress(proxyHost, i_proxyPort);
				Proxy proxy = new Proxy(Proxy.Type.HTTP, addr);
				uc = (HttpURLConnection) url.openConnection(proxy);
			}
			else{
				uc = (HttpURLConnection) url.openConnection();
			}
			uc.setRequestMethod("POST");
			uc.setDoOutput(true);
			uc.setDoInput(true);
			uc.setRequestProperty("Content-Type","text/html;charset=UTF-8");
			ArrayList xmit = new ArrayList();
			xmit.add("Ip=" + ipStr);
			xmit.add("File=" + reqFile);
			// Added even when idDigestStr is null.
			xmit.add(idDigestStr);
			
			if ((reqFile != null) && 
					(reqFile.endsWith("eg_agents.ini"))) {
				xmit.add("UID=" + uaid);
			}


			// uniqueNicks is static and filled once from getUniqueNicks(); later calls join it
			// back, so ["a","b"] gives ",a,b" and then "a,b".
			if (isGeoFile || reqFile.endsWith("eg_thresholds.ini") || reqFile.endsWith("eg_infogroup.ini")) {
				String agentNicks = "";
				int siz = uniqueNicks.size();
				if ((uniqueNicks == null) || (siz <= 0)) {
					agentNicks = getUniqueNicks(); //get unique group nicks str
					StringTokenizer st = new StringTokenizer(agentNicks, ",");
					while (st.hasMoreTokens()) {
						uniqueNicks.add(st.nextToken());
					}
				}
				else {
					for (int k = 0; k < siz; k++) {
						agentNicks = agentNicks + "," + (String)uniqueNicks.get(k);
					}
					if ((agentNicks != null) && (agentNicks.startsWith(","))) 
						agentNicks = agentNicks.substring(1);
				}

				xmit.add("TargetHosts=" + agentNicks);
			}

			com.eg.ConnectionThread ct = new com.eg.ConnectionThread(uc, false, xmit);
			ArrayList data = null;
			int code = 0;
			// code and data are read only when the connection finished in time.
			boolean flag = checkForTimeout(ct, true);
			if (flag) {
				code = ct.code;
				data = ct.data;
			}

			ct = null;
			uc = null;
			if(flag == false) {
				logToErrorFile("Warn",entity,"URL Connection timed out ... ");
				return (false);
			}
			// A missing auto-upgrade config counts as success so the caller does not treat it as a
			// download failure.
			if (code != 200) {
				//here code could be 400, 404, 500 or others
				if ((reqFile != null) && (reqFile.indexOf(com.eg.EgConfigInfo.egAgentAutoUpgradeConfigFile) > -1)) {
					//for the auto upgrade config file
					logToErrorFile("Warn",entity, com.eg.EgConfigInfo.egAgentAutoUpgradeConfigFile + " File was not found in the manager side, Please check it...");
					return true;
				}
				else {
					//for other configuration files
					logToErrorFile("Warn",entity, "URL Connection returned bad response; Error Code " + code + ". ipStr is " + ipStr);
					return (false);
				}
			}

			// An empty reply is a failure; data needs at least the header line.
			if (data == null || data.size() == 0){
				return (false);
			}

			File dir = new java.io.File(com.eg.EgConfigInfo.tmpDir);
			String tmpFile = null;
			try {
				// The reply goes to a temp file first, so a partial or failed write never touches
				// outFile.
				outputFile = File.createTempFile("Eg_a_", ".ini", dir);
				tmpFile = outputFile.getAbsolutePath();
				outWriter = new PrintWriter(new OutputStreamWriter(new FileOutputStream(outputFile), "UTF-8"));
			}catch (Exception e) {
				logToErrorFile("ERROR",entity, "Cannot open output file " + tmpFile+" "+e.toString());
				if (outWriter != null) {
					outWriter.close();
				}
				if (outputFile != null) {
					try {
						outputFile.delete();
					}
					catch (Exception ee){
					}
				}
				return (false);
			}

			// The first element is a "name=time" header, not file content; only elements 1 onward
			// are written.
			String lastModifiedTime = (String) data.get(0);
			int rr = data.size();
			for(int i=1; i<rr;i++){
				outWriter.println( (String) data.get(i));
				// checkError() flushes and reports any earlier write failure; the temp file is
				// removed before giving up.
				if(outWriter.checkError()){
					outWriter.close();
					try {
						outputFile.delete();
					}
					catch (Exception ee){
					}
					return (false);
				}
			}
			if (outWriter != null) {
				outWriter.close();
			}

			// Per the branches below, 1 means the files differ, 0 means identical and a negative
			// value means the compare failed. Geo files are fetched only when the geo config
			// changed.
			int di = diffFile(tmpFile, outFile);
			if (di == 1) {
				//need rename tmp file to config file
				EgInstallInfo.fileRename(tmpFile, outFile);
				if (isGeoFile) {
					downloadGeoFiles();
				}
			}
			else if (di == 0) {
				//tmp file and config file are identical, delete tmp file
				try {
					outputFile.delete();
				}
				catch (Exception ee){
				}
			}
			else if (di < 0) {
				//something wrong
				try {
					outputFile.delete();
				}
				catch (Exception ee){
				}
				return false;
			}

			// The timestamp is recorded even when the file was unchanged. "Time=1234" yields 1234;
			// an unparsable number lands in the outer catch and returns false, even though outFile
			// may already be replaced.
			if(lastModifiedTime != null) {
				int ind = lastModifiedTime.indexOf("=");
				if (ind >= 0) {
					String time = lastModifiedTime.substring(ind + 1);
					long val = Long.parseLong(time);
					lastMgrFileDownloadTime = val;
					// Only the first configFile entry whose name ends reqFile gets the time; the
					// write is synchronized on this agent.
					for (int j=0; j < configFile.length; j++) {
						if (reqFile.endsWith(configFile[j])) {
							synchronized(this) {
								configUpdateTime[j] = val;
							}
							break;
						}
					}
				}
			}

		}

		catch (Exception e){
			e.printStackTrace();
			// url is non-null here because the first try returned on any URL error.
			logToErrorFile("Warn",entity, "UrlConnection Failed to " + url.toString());
			if (outWriter != null) {
				outWriter.close();
			}
			if (outputFile != null) {
				try {
					outputFile.delete();
				}
				catch (Exception ee){
				}
			}
			return (false);
		}

		return (true);
	} //end private boolean getHttpFileFromMgr (String reqFile, String outFile, boolean b)

	
	//Sets the HTTP and HTTPS proxy of the java .... sets the value inside the application itself.
	public boolean setProxy(String proxyHost, String proxyPort) {
		// The parameters shadow the static proxyHost and proxyPort fields, which this method
		// leaves as they are, along with isProxySet. The JVM-wide properties set here affect every
		// connection in the process.
		boolean proxySet = false;
		String sysProxySet = null;
		String sysProxyHost = null;
		String sysProxyPort = null;
		
		try {
			// Earlier values are kept so a failed update can put them back.
			sysProxySet = (String ) System.getProperties().get("proxySet");
			sysProxyHost = (String ) System.getProperties().get("proxyHost");
			sysProxyPort = (String ) System.getProperties().get("proxyPort");
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			System.getProperties().put("proxySet", "true");
			System.getProperties().put("proxyHost", proxyHost);
			System.getProperties().put("proxyPort", proxyPort);
			proxySet = true;
		}
		catch (Exception e) {
			proxySet = false;
			e.printStackTrace();
			//restore the previous proxy host and port
			System.getProperties().put("proxySet", sysProxySet);
			System.getProperties().put("proxyHost", sysProxyHost);
			System.getProperties().put("proxyPort", sysProxyPort);
		}

		String sysHttpsProxySet = null;
		String sysHttpsProxyHost = null;
		String sysHttpsProxyPort = null;
		
		try {
			sysHttpsProxyHost = (String ) System.getProperties().get("https.proxyHost");
			sysHttpsProxyPort = (String ) System.getProperties().get("https.proxyPort");
			sysHttpsProxySet = (String ) System.getProperties().get("https.proxySet");
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			// The HTTPS properties get the same host and port as HTTP.
			System.getProperties().put("https.proxySet", "true");
			System.getProperties().put("https.proxyHost", proxyHost);
			System.getProperties().put("https.proxyPort", proxyPort);
			proxySet = true;
		}
		catch (Exception e) {
			proxySet = false;
			e.printStackTrace();
			//restore the previous proxy host and port
			System.getProperties().put("https.proxySet", sysHttpsProxySet);
			System.getProperties().put("https.proxyHost", sysHttpsProxyHost);
			System.getProperties().put("https.proxyPort", sysHttpsProxyPort);
			return proxySet;
		}
		
		return proxySet;
	}
}
