package unnamed;
import com.eg.IniFile;
import com.eg.downloadJarFile;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

public class EgMainAgent extends EgAgentCommon {

    public static String mgrIp;
    public static String port = "8080";
    /**
     * Resolved once when the agent is constructed.
     */
    public String hostName = getHostName();
    public static String[] ipAddresses = null;
    private boolean useNick = false;
    private String[] allNicks = null;

    /**
     * Both paths are fixed when the class loads, from the install folder at that time.
     */
    private static String geoFileName = EgInstallInfo.getInstallDir() + "/agent/config/eg_geomapxml.ini";
    private static String geoLocalFileName = EgInstallInfo.getInstallDir() + "/agent/config/eg_geolocalmapxml.ini";
    IniFile egGeoIni = new IniFile(EgMainAgent.geoFileName);
    String fileSeparator = System.getProperty("file.separator");

    private void getSectionsForHost(String inFile, String outFile, String[] ipAddresses) {

        /**
         * This will copy the sections matching this host into the out file. If
         * the ipAddress or hostname is not found, no section is written.
         *
         * @param inFile the file that contains all the potential sections.
         * @param outFile the name of the file to store the generated ini file.
         * @param ipAddresses a list of ip addresses.
         */

        // open up in file
        IniFile inFilePtr = new IniFile(inFile);

        // open up out file
        IniFile outFilePtr = new IniFile(outFile, true);

        // get host and IPaddress and nick from ini file.
        String[] inFileVars = null; // the key names (ip, hostname...) in an ini
                                    // file
        String[] inFileVals = null; // the contents of a section, used to write
                                    // to the out file

        // check the hostname
        ArrayList subjectNames = new ArrayList();

        if (useNick == false) {
            // first check to see if the host name exists.
            if (hostName == null || hostName.equals("")) {
            } else {
                // A non-empty variable list means a section with this name exists.
                String[] s = inFilePtr.getVariables(hostName);

                if (s != null && s.length > 0) {
                    // found it, add it to the subject array
                    subjectNames.add(hostName);
                } else {
                    // check for hostname without domain
                    if (hostName.indexOf(".") == -1) {
                        // A host name without a dot matches every section starting with "name.",
                        // so "web1" picks up "web1.corp" and any other domain variant.
                        String[] subjects = inFilePtr.getSubjects();
                        String dotHostName = new String(hostName + ".");
                        for (int i = 0; i < subjects.length; i++) {
                            if (subjects[i].startsWith(dotHostName)) {
                                subjectNames.add(subjects[i]);
                            }
                        }
                    }
                }

                // don't add any host names that it can't find.
            }
        } else {
            // When nicks are used the host name is ignored; duplicates are skipped among nicks
            // only.
            if (allNicks != null) {
                for (int i = 0; i < allNicks.length; i++) {
                    String[] s = inFilePtr.getVariables(allNicks[i]);
                    if (s != null && s.length > 0) {
                        if (subjectNames.indexOf(allNicks[i]) < 0) {
                            subjectNames.add(allNicks[i]);
                        }
                    }
                }
            }
        }

        // check each of the ipaddresses, if it is found, add it to the subject
        // array
        for (int i = 0; i < ipAddresses.length; i++) {
            String[] s = inFilePtr.getVariables(ipAddresses[i]);
            if (s != null && s.length > 0) {
                subjectNames.add(ipAddresses[i]);
            }
        }

        // check to see if we even need to write out out a file
        if (subjectNames.size() > 0) {
            // loop through and copy over each of the sections / subjects in the
            // in file to the out file pointer.
            for (int i = 0; i < subjectNames.size(); i++) {

                // get the values of the subject (tag, value, ...) i.e. one
                // section in an ini file
                String curSubject = (String) subjectNames.get(i);
                inFileVars = inFilePtr.getVariables(curSubject);
                inFileVals = new String[inFileVars.length];
                for (int j = 0; j < inFileVars.length; j++) {
                    // A null value would throw here, and the exception leaves the method before
                    // the out file is saved.
                    inFileVals[j] = new String(inFilePtr.getValue(curSubject, inFileVars[j]));

                    // write the value to the out file.
                    outFilePtr.setValue(curSubject, inFileVars[j], inFileVals[j]);
                }
            }
        } // end if

        // The out file is saved even when no section matched.
        outFilePtr.saveFile();
    }
    
    private void removeFile(String fileName) {
        // delete the file
        File file = new File(fileName);
        file.delete();
    }

    private void copyFile(File source, File dest) throws IOException {
        InputStream input = null;
        OutputStream output = null;
        try {
            input = new FileInputStream(source);
            output = new FileOutputStream(dest);
            byte[] buf = new byte[1024];
            int bytesRead;
            while ((bytesRead = input.read(buf)) > 0) {
                output.write(buf, 0, bytesRead);
            }
        } finally {
            if (input != null) {
                input.close();
            }
            if (output != null) {
                output.close();
            }
        }
    }
    
    public String getGeoFilename(IniFile geoObj, String variable)   {
        String res = null;
        try {
            // Any lookup error is treated the same as a missing entry.
            String el = geoObj.getValue("XMLs", variable);
            // Values have the form "name,rest"; only the text before the first comma is the file
            // name, so "world.xml,3" gives "world.xml". A value without a comma gives null and
            // that entry is skipped.
            if(el != null && el.trim().length() > 0 && (el.indexOf(",") != -1)) {              
                res = el.substring(0, el.indexOf(","));
            }
            return res;
        }catch(Exception ee) {
            return null;
        }
    }
    public boolean downloadGeoFiles() {
        try {
            File f_geo_loc = new File(EgMainAgent.geoLocalFileName);
            File f_geo = new File(EgMainAgent.geoFileName);
            if (f_geo_loc.exists()) {
                IniFile egGeoLocIni = new IniFile(EgMainAgent.geoLocalFileName);
                String[] xmlLocFiles = egGeoLocIni.getVariables("XMLs");
                Hashtable oldFiles = new Hashtable();
                for (int i = 0; i < xmlLocFiles.length; i++) {
                    String val = egGeoLocIni.getValue("XMLs", xmlLocFiles[i]);
                    oldFiles.put(xmlLocFiles[i], val);
                }

                // now get the current downloaded files from eg_geomapxml.ini
                egGeoIni = new IniFile(EgMainAgent.geoFileName);
                String[] xmlFilesName = egGeoIni.getVariables("XMLs");
                Hashtable currentFiles = new Hashtable();
                for (int i = 0; i < xmlFilesName.length; i++) {
                    String val = egGeoIni.getValue("XMLs", xmlFilesName[i]);
                    currentFiles.put(xmlFilesName[i], val);
                }

                // now compare both the files and get the updated files which needs to be downloaded from the manager
                Hashtable el = compareOldAndnewFiles(oldFiles, currentFiles);
                // The keys "FilestoDownload" and "removeList" must match the ones used in
                // compareOldAndnewFiles.
                if (el != null && el.containsKey("FilestoDownload")) {
                    ArrayList elments = (ArrayList) el.get("FilestoDownload");
                    String url = EgInstallInfo.urlPrefix + "//" + EgMainAgent.mgrIp + ":" + EgMainAgent.port
                            + com.eg.EgConfigInfo.egMgrUrl + "com.eg.sendGeoFiles";
                    // strip the file names in the ini file and make the array
                    // list
                    ArrayList FilestoDownload = new ArrayList();
                    
                    for(int i = 0; i < elments.size();) {
                        String file_name = getGeoFilename(egGeoIni, (String)elments.get(i));
                        if(file_name != null) {
                            FilestoDownload.add(file_name);
                        }
                        i++;
                    }
                    boolean isJarGen = getJarFileFromManager(url, FilestoDownload);
                    if (isJarGen == true) {
                       //extract all the files from the jar file and then copy
                        // the eg_geoFiles to eg_geoloc files
                       extractJarFile();
                       // The local snapshot is refreshed only after the jar was obtained, so a
                       // failed download leaves the same differences to be found on the next call.
                       copyFile(f_geo, f_geo_loc);
                    }
                }
                if (el != null && el.containsKey("removeList")) {
                    ArrayList elments = (ArrayList) el.get("removeList");
                    String source_name = " ";
                    String file_name = " ";
                    // The separator is chosen to match the platform.
                    String p_path = EgConfigInfo.egAgentConfigDir + "GeoXmlFiles" + "\\";
                    if(fileSeparator.equals("/")) {
                        p_path = EgConfigInfo.egAgentConfigDir + "GeoXmlFiles" + "/";
                    }
                    // The try is per entry, so one failed delete does not stop the rest.
                    for(int i = 0; i < elments.size();) {
                        try {
                        source_name = (String)elments.get(i);
                        // Removed keys exist only in the old local ini, so the file name is looked
                        // up there, not in the current one.
                        file_name = getGeoFilename(egGeoLocIni, source_name);
                        if(file_name != null && file_name.trim().length() != 0) {
                            source_name = p_path + file_name;
                            File d = new File(source_name);
                            if(d.exists()) {
                                d.delete();
                            }
                        }
                        }catch(Exception eesa) {
                            eesa.printStackTrace();
                        }
                        i++;
                    }
                    copyFile(f_geo, f_geo_loc);
                }
                
                // The downloaded jar folder is temporary and is removed after each sync.
                File file = new File(EgConfigInfo.egAgentConfigDir + "/GeoJar");
                if(file.exists()) {
                    deleteDir(file);
                }
            } else {
                // if eg_geolocalmapxml.ini file doesn't exisit means first time geo map files are being downloaded
                // will downlaod the jar of files from the manager and extract them
                egGeoIni = new IniFile(EgMainAgent.geoFileName);
                String[] xmlFilesName = egGeoIni.getVariables("XMLs");
                String url = EgInstallInfo.urlPrefix + "//" + EgMainAgent.mgrIp + ":" + EgMainAgent.port
                        + com.eg.EgConfigInfo.egMgrUrl + "com.eg.sendGeoFiles";
                // strip the file names in the ini file and make the array
                // list
                ArrayList FilestoDownload = new ArrayList();
                if(xmlFilesName != null && xmlFilesName.length > 0) {
                    for(int i = 0; i < xmlFilesName.length; i++) {
                        String file_name = getGeoFilename(egGeoIni, xmlFilesName[i]);
                        if(file_name != null) {
                            FilestoDownload.add(file_name);
                        }
                    }
                }
                // With no usable names no request is sent.
                if(FilestoDownload.size() == 0) {
                 return(false);   
                }
                boolean isJarGen = getJarFileFromManager(url, FilestoDownload);
                if (isJarGen == true) {
                    // will unzip the downloaded jar file and extact all the
                    // files and directories
                    extractJarFile();
                    // copy files
                    f_geo_loc.createNewFile();
                    copyFile(f_geo, f_geo_loc); // create the ini file geoloc
                    File file = new File(EgConfigInfo.egAgentConfigDir + "/GeoJar");
                    if(file.exists()) {
                        deleteDir(file);
                    }
                }
            }
        } catch (Exception ee) {
            ee.printStackTrace();
        }
        return false;
    }
    
    /**
     * Deletes depth-first and stops at the first child that cannot be removed, leaving the rest.
     * Any exception, such as list() returning null on an I/O error, gives false.
     */
    public static boolean deleteDir(File dir) {
        try {
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i=0; i<children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
        }catch(Exception ere) {
            return false;
        }
    }
    public boolean isEmpty(Hashtable el) {
        if(el == null || el.size() == 0) {
            return(true);
        }else 
            return(false);
    }
    public Hashtable compareOldAndnewFiles(Hashtable oldFiles, Hashtable currentFiles) {
       Hashtable updatedFiles = new Hashtable();
       ArrayList FilestoDownload = new ArrayList();
       ArrayList removeList = new ArrayList();
        try { 
           // Null for two empty lists, but an empty table when the lists are equal; callers must
           // check for both.
           if(isEmpty(oldFiles) && isEmpty(currentFiles)) {
               return(null);
           }else if(isEmpty(oldFiles) && !isEmpty(currentFiles)) {
               // When there is no old list, every current key is queued here, and the loop over
               // currentFiles below queues them again; the HashSet further down removes the
               // duplicates.
               FilestoDownload = new ArrayList(currentFiles.keySet());
           }else if(!isEmpty(oldFiles) && isEmpty(currentFiles)) {
               removeList = new ArrayList(oldFiles.keySet());
           }
           Iterator old_it = oldFiles.entrySet().iterator();
           while(old_it.hasNext()) {
               Map.Entry en = (Map.Entry)old_it.next();
               String o_key = (String)en.getKey();
               String o_val = (String)en.getValue();
               
               if(currentFiles.containsKey(o_key)) {
                   String cur_val = (String)currentFiles.get(o_key);
                   // A changed value is found by both loops, so the same key is added twice on
                   // purpose and deduplicated later.
                   if(!cur_val.equals(o_val)) {
                       FilestoDownload.add(o_key);
                   }
               } else {
                   // no longer listed, mark it for removal
                   removeList.add(o_key);
               }
           }
            Iterator cur_it = currentFiles.entrySet().iterator();
            while(cur_it.hasNext()) {
                Map.Entry en = (Map.Entry)cur_it.next();
                String c_key = (String)en.getKey();
                String c_val = (String)en.getValue();
                if(oldFiles.containsKey(c_key)) {
                    String old_val = (String)oldFiles.get(c_key);
                    if(!(c_val.equals(old_val))) {
                        FilestoDownload.add(c_key);
                    }
                } else {
                    // add this file because this is tagged add
                    FilestoDownload.add(c_key);
                }
           }
        } catch(Exception ee) {
            // Any failure yields null, so the caller acts on neither list.
            return(null);
        }
        if(FilestoDownload != null && FilestoDownload.size() > 0) {
            // The set drops the duplicates from both passes; the order of the resulting list is
            // not defined.
            Set set = new HashSet(FilestoDownload);
            updatedFiles.put("FilestoDownload", new ArrayList(set));
        }
        if(removeList != null && removeList.size() > 0) {
            Set set = new HashSet(removeList);
            updatedFiles.put("removeList", new ArrayList(set));
        }
        
        return(updatedFiles);
    }
    public boolean extractJarFile() {
            // this will unjar the jar file and extact all the xml files from jar file and save
            // it in EgAgent/config/GeoXmlFiles
        
            JarEntry entry = null;
            java.io.BufferedOutputStream targetStream = null;
            FileInputStream   fis     = null;
            FileOutputStream  fos     = null;
            JarInputStream source = null;
// This path must match the jar written by the download into GeoJar.
String jarFile = EgConfigInfo.egAgentConfigDir + "GeoJar/xmls.jar";
            String s_temp = new String();
            File f = null;
            boolean isSuccess = true;
            try {
                f = new File(EgConfigInfo.egAgentConfigDir + "GeoXmlFiles");
                if(!f.exists()) {
                    f.mkdir();
                }
                fis = new FileInputStream(jarFile);
		source = new JarInputStream(fis);

		int byteCount = -1;
		int DATA_BLOCK_SIZE = 1024;
                byte data[] = new byte[DATA_BLOCK_SIZE];
                String entryName = new String();
                String dirName = new String();
                File f_temp = null;
                try {
		while ((entry = source.getNextJarEntry()) != null) {
                    entryName = entry.getName();
                    // On '/' platforms only the last segment of the entry name is kept, so every
                    // entry lands directly in GeoXmlFiles and entries with the same base name
                    // overwrite each other.
                    if(fileSeparator.equals("/")) { 
                        entryName = entryName.substring(entryName.lastIndexOf(fileSeparator) + 1);
                        s_temp = EgConfigInfo.egAgentConfigDir + "GeoXmlFiles"  + fileSeparator + entryName;
                    } else {
                        entryName = entryName.substring(entryName.lastIndexOf("\\") + 1);
                        s_temp = EgConfigInfo.egAgentConfigDir + "GeoXmlFiles" + "\\" + entryName;
                    }
                    
                     f = new File(s_temp);
                     // Creates the parent folder of the target file when it is missing.
                     dirName = s_temp.substring(0, s_temp.lastIndexOf(fileSeparator));
                     f_temp = new File(dirName);
                     if(!f_temp.exists()) {
                         f_temp.mkdirs();
                     }
		    fos = new FileOutputStream(f);
		    targetStream = new BufferedOutputStream(fos, DATA_BLOCK_SIZE);

		    // JarInputStream returns -1 at the end of the current entry, not at the end of the
		    // jar, so this copies exactly one entry.
		    while ((byteCount = source.read(data, 0, DATA_BLOCK_SIZE)) != -1) {
			targetStream.write(data, 0, byteCount);
		    }
                    // Streams are closed for each entry; the finally block only closes the last
                    // ones again, and errors there are ignored.
                    targetStream.close();
		    fos.close();
                   }
                }catch(Exception ec) {
                    ec.printStackTrace();
                    isSuccess = false;
                }
            }catch(Exception ex) {
                 ex.printStackTrace();
                 isSuccess = false;      
            }
            finally {
                try {
                     if(fis != null) {
                        fis.close();
                      }
                     if(fos != null) {
                        fos.close();
                      }
                     if(targetStream != null) {
                        targetStream.close();
                      }
                      if(source != null) {
                         source.close();
                      }
                }catch(Exception e) {

                }
           }
        
        return(isSuccess);
    }

    public boolean getJarFileFromManager(String urlString, ArrayList FilestoDownload) {
        // will get the files from the manager
        URL url = null;
        HttpURLConnection urlConnection = null;
        ArrayList data = null;
        boolean isJarGenerated = false;
        try {
            
            url = new URL(urlString);// make the connection with the manager
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setRequestProperty("Content-Type", "text/html;charset=UTF-8");

            // pass the kind of file that this agent needs.
            ArrayList xmit = new ArrayList();
            xmit.add("agent");
            // The request carries the tag "agent" followed by the list of XML file names.
            xmit.add(FilestoDownload); // names of the xml files to send

            downloadJarFile ct = new downloadJarFile(urlConnection, true, xmit,  EgConfigInfo.egAgentConfigDir + "/GeoJar", EgConfigInfo.egAgentConfigDir + "/GeoJar/xmls.jar" );

            // The response code and jar flag are read only when cflag is true; otherwise
            // responseCode stays 0, which is not HTTP_OK, and false is returned.
            boolean cflag = checkForTimeout(ct, true);
            
             int responseCode = 0;
                if (cflag == true) {
                    responseCode = ct.code;
                    isJarGenerated = ct.isJarGenerated;
                } 
             
            if (responseCode != HttpURLConnection.HTTP_OK) {
                // request failed or timed out
                return false;

            } else { 
                // successful, the jar is written to GeoJar/xmls.jar
                
                if(isJarGenerated == false) {
                    return(false);
                }    
            } //end else

        } catch (Exception ee) {
            ee.printStackTrace();
            return(false);
        } //end catch

        urlConnection = null;

        return (true);

    }

    /**
     * Reads the reply as an ASCII decimal byte count, then '$', then the jar bytes; for example
     * "2048$" followed by 2048 bytes. Returns true when the transfer is corrupted, so false means
     * success.
     */
    private boolean getFile(HttpURLConnection con) {
        InputStream is = null;
        FileOutputStream fos = null;
        DataInputStream dis = null;
        int ind = 0;
        boolean isCorrupted = false;
        try {
            is = con.getInputStream();

            if (is == null) {
            	return (false);
            }
            byte[] b = new byte[1];
            dis = new DataInputStream(is);
            StringBuffer sb = new StringBuffer();
            int x = 0;
            long oldJarSize = 0;
            // the expected jar size is sent first, terminated by '$'
            while(true) {
                // The stream ended before any '$', so no size or jar was received.
                if (dis.read(b) == -1) {
                    isCorrupted = true;
                    break;
                }
                // Decodes one byte at a time with the platform charset, which is enough for ASCII
                // digits and '$'.
                String s = new String(b);
                if (s.equals("$")) {
                    // A non-numeric prefix, or an empty one when '$' is the first byte, throws
                    // here and is reported as corrupted by the catch below.
                    oldJarSize = Long.parseLong(sb.toString());
                    File file = new File(EgConfigInfo.egAgentConfigDir + "/GeoJar");
                    if (!file.exists()) {
                        file.mkdir();
                    }
                    String filePath = EgConfigInfo.egAgentConfigDir + "/GeoJar/xmls.jar";
                    file = new File(filePath);
                    fos = new FileOutputStream(file);
                    // Copies until the stream ends, then compares the file length with the
                    // announced count; a short or long body counts as corrupted.
                    while ((x = dis.read()) != -1) {
                        fos.write(x);
                    }
                    fos.close();
                    dis.close();
                    
                    long newJarSize = file.length();
                    if(oldJarSize != newJarSize) {
                        isCorrupted = true;
                    }
                    break;
                }
                sb.append(s);
            }
            
        } catch (Exception e) {
            e.printStackTrace();
            isCorrupted =true;
        }
        finally {
            try {
                if (is != null) {
                    is.close();
                }
                if (fos != null) {
                    fos.close();
                }
                if (dis != null) {
                    dis.close();
                }
            }catch(Exception e) {
            }
        }
        return(isCorrupted);
    }

    public boolean getHttpFileFromMgr(String reqFile, String outFile) {
        return(getHttpFileFromMgr(reqFile, outFile, true));
    }
}
