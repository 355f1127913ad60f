/*
 * Reads a public cloud service status page and turns its history section into measures.
 * computeMeasures fetches the page with Jsoup, keeps the first element with id section_history,
 * and walks its HTML line by line as a small state machine. A group line starts or resumes a
 * group, a service line gives a name and status, an optional incident line is held, and a matching
 * status line emits that service's row. Counts per group are kept in a local table and reported
 * per group and in total after the walk, while incident text goes into statusDDHash, keyed
 * group:service, for the detail class.
 */
package unnamed;

import com.eg.EgInstallInfo;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import org.jsoup.Jsoup;

public class CtxCdStatusTest extends GenericTest{

	// Reads the service status history from the Citrix Cloud status page.
    public Hashtable statusDDHash = new Hashtable<String, String>();
    /**
     * The page address can be overridden with the cloudStatusUrl system property.
     */
    private static String cloudStatusUrl = System.getProperty("cloudStatusUrl", "https://status.cloud.com");

    
    public CtxCdStatusTest(String[] args) {
    	super(args);
    	setMeasureCount(measureCount);
    	isNewDynamicInfoTest = true;
    	needAgentlessDD = true;
    }

    /**
     * Empties the incident text, so the detail class finds nothing until the next run.
     */
    public void freeTest() {
    	statusDDHash = new Hashtable<String, String>();
    }
    
    
    public void computeMeasures(Hashtable resultHash) {

    	// Cleared on each run so incidents no longer on the page don't linger.
    	statusDDHash = new Hashtable<String, String>();
        
    	try {

    		String siteContent = null;

    		String line = null;

			// If the page has no section_history element, first() returns null and the toString
			// call throws, so the run ends in the outer catch with no measures.
			siteContent = Jsoup.connect(cloudStatusUrl)
					.header("Cookie","status_page_time_zone_name="+"Etc%2FUTC")
					  .userAgent("Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:25.0) Gecko/20100101 Firefox/25.0")
					  .timeout(20000)
					  .get().select("div#section_history").first().toString();
			
    		if (siteContent == null || siteContent.trim().length() == 0) {
    			System.out.println("[CtxCdStatusTest] site content is empty. So return!");
    			return;
    		}		

    		String eachGroupName = null;
    		String eachServiceName = null;
    		String eachServiceStatus = null;
    		String msubIncidentInfo = null;
    		String prevGrpNSerName = null;
    		int gOperational = 0;
    		int gDegradedPerformance = 0;
    		int gMajorOutage = 0;

    		Hashtable<String,ArrayList> fullGroupHash = new Hashtable<String,ArrayList>();
    		
    		StringTokenizer st = new StringTokenizer(siteContent,"\n");
    		int len = st.countTokens();
    		
    		double notAvailable = -5.0;
    		for (int i = 0; i < len; i++ ){	

    			// A line whose substring bounds fail is logged and skipped, and the parse state
    			// carries on to the next line.
    			try {

    				line = st.nextToken();
    				
    				if (line == null || line.trim().length() == 0)
    					continue;

    				line = line.trim();
    				
    				if( line.indexOf("class=\"group-name\"") > 0 && line.lastIndexOf("<") > 0 ) {
    					gOperational = 0;
    					gDegradedPerformance = 0;
    					gMajorOutage = 0;
    					// The +19 skips the 18-character class attribute and the '>' after it, and
    					// the name runs to the last '<'. Counters start at zero, then are restored
    					// if this group was seen before.
    					eachGroupName = (line.substring(line.indexOf("class=\"group-name\"")+19, line.lastIndexOf("<"))).trim();
    					if (eachGroupName == null || eachGroupName.length() == 0)
    						continue;
    					
    					ArrayList alTemp = fullGroupHash.get(eachGroupName);
    					if( alTemp != null && alTemp.size() >= 3 ) {
    						gOperational = (Integer)alTemp.get(0);
    						gDegradedPerformance = (Integer)alTemp.get(1);
    						gMajorOutage = (Integer)alTemp.get(2);
    					}

    				}else if( eachGroupName != null ) {

    					if( line.indexOf("class=\"") > 0 && line.indexOf("headers=\"Service") > 0 ) {

    						// The +16 skips exactly headers="Service, and the name ends at the
    						// last "is" on the line; the status is the text after the last space,
    						// cut at '">'.
    						eachServiceName = (line.substring(line.indexOf("headers=\"Service")+16,line.lastIndexOf("is"))).trim();

    						if( eachServiceName == null || eachServiceName.length() == 0 ) {

    							eachServiceName = null;

    						}else {

    							// Avoid same service entry being added again and again. 
    							// If we found same service again, then simple set eachServiceEntry to null. Due to this below else would be executed
    							if( (prevGrpNSerName == null) || ((!prevGrpNSerName.equalsIgnoreCase((eachGroupName + ":" + eachServiceName)))) ) {

    								eachServiceStatus = line.substring(line.lastIndexOf(" "));

    								if( eachServiceStatus.indexOf("\">") > 0 ) {
    									eachServiceStatus = eachServiceStatus.substring(0,eachServiceStatus.indexOf("\">") );
    									eachServiceStatus = eachServiceStatus.trim();
    								}
    							}
    							else eachServiceName = null;

    						}

    					}else if( eachServiceName != null && eachServiceStatus != null) {

    						if( line.indexOf("class=\"incident-info") > 0 && line.indexOf("<p>") > 0 && line.indexOf("</p>") > 0 ) {

    							msubIncidentInfo = line.trim();

    						}else if( line.indexOf(eachServiceName) >= 0 && line.indexOf("status on") > 0 && (line.indexOf("was .") > 0 || line.indexOf("was and") > 0) ) {

    							double ctxcdMetric = -5.0;

    							// 'up' with "was ." gives 0 (operational); 'degraded-performance',
    							// or 'up' with "was and", gives 1; 'down' gives 2. Any other
    							// pairing still adds a row with -5 and counts in no bucket.
    							if( eachServiceStatus.equalsIgnoreCase("up") && line.indexOf("was .") > 0 ) {
    								ctxcdMetric = 0.0;
    								gOperational++;
    							}else if( (eachServiceStatus.equalsIgnoreCase("degraded-performance") || eachServiceStatus.equalsIgnoreCase("up")) && line.indexOf("was and") > 0){
    								ctxcdMetric = 1.0;
    								gDegradedPerformance++;
    							}else if( eachServiceStatus.equalsIgnoreCase("down") ){
    								ctxcdMetric = 2.0;
    								gMajorOutage++;
    							}

    							// Service rows carry only the status, and the four group-count
    							// slots are -5.
    							ArrayList list = new ArrayList();
    							list.add(new Double (ctxcdMetric));
    							list.add(new Double (notAvailable));
    							list.add(new Double (notAvailable));
    							list.add(new Double (notAvailable));
    							list.add(new Double (notAvailable));
    							addNewMeasure((eachGroupName + ":" + eachServiceName),list);

    							prevGrpNSerName = eachGroupName + ":" + eachServiceName;

    							// Saved after every service so a later group line for the same
    							// group resumes these counts.
    							fullGroupHash.put(eachGroupName,new ArrayList(Arrays.asList(gOperational,gDegradedPerformance,gMajorOutage)));

    							if( msubIncidentInfo != null && msubIncidentInfo.length() > 0 ) statusDDHash.put((eachGroupName + ":" + eachServiceName), msubIncidentInfo);

    							// reset all variables to null to get next service record properly.
    							eachServiceName = null;
    							eachServiceStatus = null;
    							msubIncidentInfo = null;
    						}
    					}
    				}

    			} catch(Exception e) {

    				System.out.println("[CtxCdStatusTest] got some exception so continue e: "+e);
    				continue;
    			}
    		}

    		// per group summary, then the overall summary
    		int gTotalOperational = 0, gTotalDegradedPerformance = 0, gTotalMajorOutage = 0, gTotalNumber = 0;
    		// Each group row is -5 status, then total, operational, degraded and outage. Group
    		// counts add up into the overall Summary row, which is added even when no group was
    		// found, with all counts zero.
    		Enumeration gNamesEnum = fullGroupHash.keys();
    		while (gNamesEnum.hasMoreElements()) {

    			String key = (String)gNamesEnum.nextElement();

    			ArrayList list2 = fullGroupHash.get(key);
    			if( list2 == null || list2.size() < 3 ) continue;

    			int nGroupOperational = (Integer)list2.get(0);
    			int nGroupDegradedPerformance = (Integer)list2.get(1);
    			int nGroupMajorOutage = (Integer)list2.get(2);
    			int nGroupNumber = nGroupOperational + nGroupDegradedPerformance + nGroupMajorOutage;

    			gTotalOperational += nGroupOperational;
    			gTotalDegradedPerformance += nGroupDegradedPerformance;
    			gTotalMajorOutage += nGroupMajorOutage;
    			gTotalNumber += nGroupNumber;

    			ArrayList list1 = new ArrayList();
    			list1.add(new Double (notAvailable));
    			list1.add(new Double (nGroupNumber));
    			list1.add(new Double (nGroupOperational));
    			list1.add(new Double (nGroupDegradedPerformance));
    			list1.add(new Double (nGroupMajorOutage));
    			addNewMeasure(key + ":Summary",list1);
    		}

    		ArrayList list1 = new ArrayList();
    		list1.add(new Double (notAvailable));
    		list1.add(new Double (gTotalNumber));
    		list1.add(new Double (gTotalOperational));
    		list1.add(new Double (gTotalDegradedPerformance));
    		list1.add(new Double (gTotalMajorOutage));
    		addNewMeasure("Summary",list1);

    	}catch (Exception e) {
    		System.out.println("[CtxCdStatusTest] Exception occured while getting Cloud status Details using Jsoup ex: "+e);
    		// The full stack trace goes to the error file, and no measures are added for this run.
    		String errTrace = EgInstallInfo.getStackTraceAsString(e);
            logToErrorFile("ERROR", entity, errTrace);
    	}
    }
}
