/*
 * Builds detail lines for one service from the incident text that CtxCdStatusTest stored.
 * Service_status_dd finds the text by service key, splits it at each "<strong", and turns each
 * piece that holds every expected marker into an entry, sub-entry and description line. It then
 * uploads the collected lines.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Hashtable;

class CtxCdStatusTest_DD extends EgTest_DD{

    /**
     * Result of the last upload.
     */
    boolean uploadStatus = false;

    public CtxCdStatusTest_DD(String testName) {
            super(testName);
    }

    public void Service_status_dd(String agentname,String clientname,String tid,String sid,String itemname,String metricnamesinst,String metricnamesservicekey,String metricnamesserviceid,String metricnames,String lasttrans,EgTest test) {

            try {

                    // Returning here, when there is no incident text, also skips the upload below.
                    Hashtable statusDDHash = ((CtxCdStatusTest)test).statusDDHash;
                    String tempItemName = null;
                    if( statusDDHash == null || statusDDHash.size() == 0 )
                            return;

                    tempItemName = metricnamesservicekey;
                    // A leading '+' on the key is dropped so it matches the group:service keys.
                    if( metricnamesservicekey.startsWith("+") ) tempItemName = metricnamesservicekey.substring(1, metricnamesservicekey.length());

                    String incidentInfo = (String)statusDDHash.get(tempItemName);

                    if (incidentInfo == null || incidentInfo.length() == 0)
                            return;

                    ArrayList resultList = myTokenizer(incidentInfo,"<strong");

                    // Pieces are read from last to first, so lines are added in the reverse of
                    // page order.
                    for(int i =resultList.size()-1; i >= 0; i--) {

                            String result = (String)resultList.get(i);

                            if( result.indexOf("&quot;>") > 0  &&  result.indexOf("</strong>") > 0  &&  result.indexOf("<p>") > 0  &&  result.indexOf("</p>") > 0  &&  result.indexOf("<span>-") > 0  &&  result.indexOf("</span>") > 0 ) {

                                    System.out.println(result.substring(result.indexOf("&quot;>")+7, result.indexOf("</strong>")) + " --> " +result.substring(result.indexOf("<p>")+3, result.indexOf("</p>")));

                                    // The +7 skips "&quot;>" and "<span>-". The +3 skips "<p>".
                                    String entry = result.substring(result.indexOf("&quot;>")+7, result.indexOf("</strong>"));
                                    String subEntry = result.substring(result.indexOf("<span>-")+7, result.indexOf("</span>"));
                                    String description = result.substring(result.indexOf("<p>")+3, result.indexOf("</p>"));

                                    // Fields are joined with fieldSep, and every <br> is removed
                                    // from the joined line.
                                    addLine((entry	+ fieldSep + subEntry + fieldSep + description).replaceAll("<br>", ""));
                            }
                    }

            }catch (Exception ex) {
                    logToErrorFile("Error","Exception poplulating No_of_requests_dd");
            }

            // Runs even when building the lines failed, and uploads whatever was added.
            try {

                    uploadStatus = uploadResults(
                                    agentname,
                                    clientname,
                                    sid,
                                    itemname,
                                    metricnamesinst,
                                    metricnamesservicekey,
                                    metricnamesserviceid,
                                    metricnames,
                                    lasttrans);

            } catch (Exception e) {
                    e.printStackTrace();
                    logToErrorFile("Error","Exception while uploading");
            }
    }

    /**
     * Splits str at every literal occurrence of tokenString and trims each piece, keeping the text
     * before the first match and after the last: "a<strongb<strongc" gives [a, b, c], no match
     * gives the whole string, and null or empty gives an empty list.
     */
    private ArrayList myTokenizer(String str, String tokenString) {

            if( str == null ||  str.length() == 0)
                    return (new ArrayList());

            ArrayList arr = new ArrayList();

            String localStr = null;
            int open = 0;
            int newOpen = 0;

            open = str.indexOf(tokenString);

            while(open >= 0) {

                    localStr = str.substring(newOpen, open);
                    arr.add(localStr.trim());
                    newOpen = open + tokenString.length();
                    open = str.indexOf(tokenString,newOpen);
            }

            localStr = str.substring(newOpen);
            arr.add(localStr.trim());

            return arr;
    }

}
