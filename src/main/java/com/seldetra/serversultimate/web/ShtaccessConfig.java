/*
 * Collects per-directory settings for one web request by reading the ".shtaccess" property file in
 * each directory from the root down to the requested path. A deeper file overrides only the keys
 * it actually sets. The constructor normalizes the root and request path and then calls
 * loadConfigs, which walks the path segments and passes each existing directory to loadConfigFile.
 * That method writes the results into the public fields. Most switches are tri-state ints, so
 * callers can tell an explicit false from no setting at all. processSsi is a separate static
 * helper that expands "{{...}}" tags in one line of a served file.
 */
package com.seldetra.serversultimate.web;

import android.os.Build;

import com.seldetra.serversultimate.classes.FileUtils;
import com.seldetra.serversultimate.classes.UrlReader;
import com.seldetra.serversultimate.threads.WebThread;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.text.SimpleDateFormat;
import java.util.Properties;

//_auth_enabled
//_auth_username
//_auth_password
//_auth_digest

//_dir_disablelisting
//_file_enablessi
//_dir_enabledirdownload
//_dir_enabledirupload
//_file_enabledelete
//_file_enablegzipcompression
//_file_disablemimetype

//0 = default
//1 = true
//2 = false

//_file_encryption_enable
//_file_encryption_type
//_file_encryption_iterations                       default: 100
//_file_encryption_salt                             default: "This is a long constant phrase used as salt to create PBE key".getBytes()
//_file_encryption_password


public class ShtaccessConfig {
    
    /**
     * Always stored with a leading "/", so splitting it on "/" yields an empty first segment that
     * stands for the root directory itself.
     */
    public String requestPath = "";
    /**
     * Always stored without a trailing "/", so loadConfigs can append each segment plus "/"
     * without producing "//".
     */
    public String rootDir = "";
    
    //authentication
    public int authMode = 0;// 0 = default; 1 = true, 2 = false
    /**
     * Raw comma-separated user list, as written in the last file that enabled authentication.
     */
    public String authUser = "";
    public String authPassword = "";
    /**
     * authUsers and authPasswords are parallel arrays, paired by index, for example "alice,bob"
     * with "p1,p2" gives alice/p1 and bob/p2.
     */
    public String authUsers[] = new String[0];
    public String authPasswords[] = new String[0];
    public boolean digestAuth = false;
    //dirs
    public int disableListing = 0;// 0 = default; 1 = true, 2 = false
    //files
    public int ssiEnabled = 0;// 0 = default; 1 = true, 2 = false
    //dirs (files)
    public int downloadEnabled = 0;// 0 = default; 1 = true, 2 = false
    public int deleteEnabled = 0;// 0 = default; 1 = true, 2 = false
    public int uploadEnabled = 0;// 0 = default; 1 = true, 2 = false
    //files
    public int disableMimeType = 0;// 0 = default; 1 = true, 2 = false
    public int gzipEnabled = 0;// 0 = default; 1 = true, 2 = false
    //
    public int encryptionEnabled = 0;// 0 = default; 1 = true, 2 = false
    /**
     * Any value other than "DES" is treated as AES by StreamEntity.writeTo.
     */
    public String encryptionType = "AES";// default: AES. Options: DES or AES
    public int encryptionIterations = 100;
    public String encryptionSalt = "This is a long constant phrase used as salt to create PBE key";
    public String encryptionPassword = "";
    //dirs (files)
    public String allowedIp = "";
    /**
     * Raw value with spaces removed and split on commas; it is only replaced when a file gives a
     * non-empty value.
     */
    public String allowedIps[] = new String[0];// split by ,
    public String blockedIp = "";
    public String blockedIps[] = new String[0];
    //dirs
    public String defaultIndex = "";
    /**
     * Candidate index file names split from defaultIndex, in the order they were written.
     */
    public String defaultIndexes[] = new String[0];// split by ,
    
    /**
     * Used only to log parse errors in loadConfigFile, and may be null.
     */
    WebThread server = null;
    
    public ShtaccessConfig(WebThread server, String rootDir, String requestPath) {
        this.server = server;
        this.requestPath = requestPath;
        this.rootDir = rootDir;
        
        // Example: "a/b" becomes "/a/b", whose split is {"", "a", "b"}, so the root is checked
        // before "a" and "b".
        if (!this.requestPath.startsWith("/")) { this.requestPath = "/"+this.requestPath; }
        // Example: "/sdcard/www/" becomes "/sdcard/www"; only one trailing slash is removed.
        if (this.rootDir.endsWith("/")) { this.rootDir = this.rootDir.substring(0, this.rootDir.length()-1);}
        
        // The check uses the constructor parameters, not the normalized fields, so an empty
        // request path loads nothing even though the field has become "/".
        if (!requestPath.equals("") && !rootDir.equals("")) {
            loadConfigs();
        }
    }
    
    
    /**
     * Calls loadConfigFile root-first, then for each deeper directory, so later calls overwrite
     * earlier values and the innermost file wins for every key it sets.
     */
    public void loadConfigs() {
        //IMPORTANT: rootDir MUST end without a /
        String cu_check_p = rootDir;
        String allDirs[] = requestPath.split("/");
        // Happens for a request path of "/", because String.split drops trailing empty strings;
        // only the root directory is checked then.
        if (allDirs.length==0) {
            cu_check_p = cu_check_p + "/";
            File file = new File(cu_check_p);
            if (file.isDirectory()) {
                loadConfigFile(cu_check_p);
            }
        } else {
            for (String cu_path : allDirs) {
                // Example: root "/www" and path "/a/b.html" give "/www/", then "/www/a/", then
                // "/www/a/b.html/"; the last one is not a directory, so a file segment is skipped.
                cu_check_p = cu_check_p + cu_path + "/";
                File file = new File(cu_check_p);
                if (file.isDirectory()) {
                    loadConfigFile(cu_check_p);
                }
            }
        }
        
    }
    
    /**
     * Expects cu_check_p to end in "/". A missing or unreadable ".shtaccess" file leaves every
     * field unchanged.
     */
    public void loadConfigFile(String cu_check_p) {
        File file = new File(cu_check_p+".shtaccess");
        if (file.exists()==false) { return; }
        if (file.canRead()==false) { return; }
        String fil = file.getPath();
        
        Properties properties = new Properties();
        FileInputStream fis = null;
        // Load errors are ignored, so a broken file behaves like an empty or partly read one, and
        // only the keys read before the error take effect.
        try {fis = new FileInputStream(file); properties.load(fis); } catch( Exception e ) { ; } finally { if (fis!=null) { try { fis.close(); } catch( Exception e ) { ; } } }
        
        
        try {
        
            // Only the exact lowercase strings "true" and "false" change a field. Any other value,
            // or an absent key (default "0"), keeps the value inherited from a shallower file.
            if (properties.getProperty("_auth_enabled","0").equals("true")) {
                authMode = 1;
                authUser = properties.getProperty("_auth_username","");
                authPassword = properties.getProperty("_auth_password","");
                // parseBoolean accepts "true" in any letter case; every other value means basic
                // authentication.
                digestAuth = Boolean.parseBoolean(properties.getProperty("_auth_digest", Boolean.toString(false)));
                
                // A limit of -1 keeps trailing empty strings, so "a,b," gives three user names,
                // the last one empty.
                authUsers = authUser.split(",",-1);
                authPasswords = authPassword.split(",",-1);
                // When the counts differ, the whole raw strings become a single pair. Example:
                // users "a,b" with password "p1" gives authUsers {"a,b"} and authPasswords {"p1"}.
                if (authUsers.length!=authPasswords.length || 
                    authUsers.length==0) { authUsers= new String[]{authUser}; authPasswords= new String[]{authPassword}; }
            } else if (properties.getProperty("_auth_enabled","0").equals("false")) {
                // Turning authentication off here keeps any user lists set by a shallower file.
                authMode = 2;
            }
            if (properties.getProperty("_dir_disablelisting","0").equals("true")) {
                disableListing = 1;
            } else if (properties.getProperty("_dir_disablelisting","0").equals("false")) {
                disableListing = 2;
            }
            if (properties.getProperty("_file_enablessi","0").equals("true")) {
                ssiEnabled = 1;
            } else if (properties.getProperty("_file_enablessi","0").equals("false")) {
                ssiEnabled = 2;
            }
            if (properties.getProperty("_dir_enabledirdownload","0").equals("true")) {
                downloadEnabled = 1;
            } else if (properties.getProperty("_dir_enabledirdownload","0").equals("false")) {
                downloadEnabled = 2;
            }
            if (properties.getProperty("_dir_enabledirupload","0").equals("true")) {
                uploadEnabled = 1;
            } else if (properties.getProperty("_dir_enabledirupload","0").equals("false")) {
                uploadEnabled = 2;
            }
            if (properties.getProperty("_file_enabledelete","0").equals("true")) {
                deleteEnabled = 1;
            } else if (properties.getProperty("_file_enabledelete","0").equals("false")) {
                deleteEnabled = 2;
            }
            if (properties.getProperty("_file_enablegzipcompression","0").equals("true")) {
                gzipEnabled = 1;
            } else if (properties.getProperty("_file_enablegzipcompression","0").equals("false")) {
                gzipEnabled = 2;
            }
            if (properties.getProperty("_file_disablemimetype","0").equals("true")) {
                disableMimeType = 1;
            } else if (properties.getProperty("_file_disablemimetype","0").equals("false")) {
                disableMimeType = 2;
            }
            
            
            // Enabling encryption replaces all of the encryption settings at once, so a key left
            // out of this file falls back to its default here, not to a value inherited from a
            // shallower file.
            if (properties.getProperty("_file_encryption_enable","0").equals("true")) {
                encryptionEnabled = 1;
                encryptionType = properties.getProperty("_file_encryption_type","AES");
                // A non-numeric iteration count, such as "abc", falls back to 100.
                try { encryptionIterations = Integer.parseInt(properties.getProperty("_file_encryption_iterations","100")); } catch(Exception e) { encryptionIterations = 100; }
                encryptionSalt = properties.getProperty("_file_encryption_salt","This is a long constant phrase used as salt to create PBE key");
                encryptionPassword = properties.getProperty("_file_encryption_password","");
            } else if (properties.getProperty("_file_encryption_enable","0").equals("false")) {
                encryptionEnabled = 2;
            }
            
            
            
            if (!properties.getProperty("_dir_allowedip","").equals("")) {
                allowedIp = properties.getProperty("_dir_allowedip","");
                allowedIps = allowedIp.replace(" ","").split(",",-1);
                if (allowedIps.length==0) { allowedIps=new String[]{allowedIp}; }
            }
            if (!properties.getProperty("_dir_blockedip","").equals("")) {
                blockedIp = properties.getProperty("_dir_blockedip","");
                blockedIps = blockedIp.replace(" ","").split(",",-1);
                if (blockedIps.length==0) { blockedIps=new String[]{blockedIp}; }
            }
            if (!properties.getProperty("_dir_defaultindex","").equals("")) {
                defaultIndex = properties.getProperty("_dir_defaultindex","");
                // Only single spaces next to a comma are removed, so "index.html , index.htm"
                // gives {"index.html", "index.htm"}; spaces inside a name are kept.
                defaultIndexes = defaultIndex.replace(" , ",",").replace(" ,",",").replace(", ",",").split(",",-1);
                if (defaultIndexes.length==0) { defaultIndexes=new String[]{defaultIndex}; }
            }
            
            
            
      } catch (Exception e) {
            // Errors are logged only when a server was supplied; the fields set before the error
            // keep their new values.
            if (server!=null) { 
                server.logger.logError("Error parsing: "+e.getMessage(), "");
            }
            String bp = "a:"+e.getMessage();
        }
        
    }
    
    
    /**
     * Expands each "{{tag}}" from left to right. The text before a tag is copied, the tag is
     * replaced by its value, and the loop continues on the rest of the line. An unknown tag, or
     * one whose file is missing, is replaced by an empty string. Relative paths are resolved
     * against the directory of the served file.
     */
    public static String processSsi(String line, File directory, RequestHandler handler) {
        String done = "";
        try {
            String path = directory.getPath();
            // The caller may pass the served file itself, in which case its parent directory
            // becomes the base for relative paths.
            if (directory.isFile()) {
                path = directory.getParentFile().getPath();
            }
            // Ensures a relative name can be appended directly, for example "/www/" plus
            // "head.html".
            if (!path.endsWith("/")) { path = path+"/"; }
            String debug = "";
            String app = "";
            
            
            // If no "}}" follows the first "{{", tags has only one element, and the catch block
            // returns the text processed so far.
            while(line.contains("{{") && line.contains("}}")) {
                // A limit of 2 splits only at the first marker. Example: "a {{var=myip}} b" gives
                // app2 {"a ", "var=myip}} b"} and then tags {"var=myip", " b"}.
                String app2[] = line.split("\\{\\{", 2);
                app = "";
                String tags[] = app2[1].split("\\}\\}", 2);
                // Trimming lets "{{ var=myip }}" match the same as "{{var=myip}}".
                String vartype = tags[0].trim();
                
                    debug += "FOUND LINE 1:"+vartype;
                    
                    
                    if (vartype.startsWith("include=")) {
                        
                        // A limit of 2 keeps any further "=" in the value, for example in a URL
                        // query string.
                        String vartg[] = vartype.split("=", 2);
                        
                        // Any value that starts with "http" is fetched as a URL instead of being
                        // read as a file path.
                        if (vartg[1].startsWith("http")) {
                            //URL
                            app = UrlReader.readUrlText(vartg[1]);
                        } else {
                            File file;
                            if (vartg[1].startsWith("/")) {
                                //absolute
                                file = new File(vartg[1]);
                            } else {
                                //relative
                                file = new File(path+vartg[1]);
                            }
                            
                            debug += "FOUND INCLUDE 1:"+path+vartg[1];
                            
                            // A missing include leaves app empty, so the tag is simply removed
                            // from the output.
                            if (file.isFile() && file.exists()) {
                                StringBuilder content = new StringBuilder();
                                BufferedReader bufReader = null;
                                try {
                                    bufReader = new BufferedReader(new FileReader(file));
                                    String line2 = "";
                                    while ((line2 = bufReader.readLine()) != null) {
                                        // Every included line is followed by '\n'. If a read error
                                        // occurs, the lines read before it are still used.
                                        content.append(line2).append('\n');
                                    }
                                } catch (Exception e) {
                                } finally {
                                    if (bufReader != null) { try { bufReader.close(); } catch (Exception e) {} }
                                }
                                
                                // Included text goes straight into done, so any tags inside it are
                                // not expanded again.
                                app = content.toString();
                            }
                        }
                        
                        
                    } else if (vartype.startsWith("var=")) {
                        
                        String vartg[] = vartype.split("=", 2);
                        
                        // Lists the supported tags, separated by carriage returns.
                        if (vartg[1].equals("allcommands")) {
                            app = "include=(URL/Absolute path/Relative path) \r"+
                                  "filemodified=(Absolute path/Relative path) \r"+
                                  "filemodifiedstring=(Absolute path/Relative path) \r"+
                                  "filesize=(Absolute path/Relative path) \r"+
                                  "filesizestring=(Absolute path/Relative path) \r"+
                                  "var=(allcommands/myip/filemodified/filemodifiedstring/filesize/filesizestring/devicemodel/deviceandroidversion/deviceboard/devicebrand/devicename/devicemanufacturer/deviceproduct/deviceandroidcodename)";
                        } else if (vartg[1].equals("filemodified")) {
                            // These var= values describe the directory argument itself, which is
                            // the served file when a file was passed in, not the path base.
                            app = app + (new File(directory.getPath()).lastModified());
                        } else if (vartg[1].equals("filemodifiedstring")) {
                            // Formats the time using the device's default time zone.
                            SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            app = sdf2.format( (new File(directory.getPath()).lastModified()));
                        } else if (vartg[1].equals("filesize")) {
                            app = app + (new File(directory.getPath()).length());
                        } else if (vartg[1].equals("filesizestring")) {
                            app = app + (FileUtils.formatFileSize(new File(directory.getPath()).length()));
                        } else if (vartg[1].equals("devicemodel")) {
                            app = app + (Build.MODEL);
                        } else if (vartg[1].equals("deviceandroidversion")) {
                            app = app + (Build.VERSION.RELEASE);
                        } else if (vartg[1].equals("deviceboard")) {
                            app = app + (Build.BOARD);
                        }  else if (vartg[1].equals("devicebrand")) {
                            app = app + (Build.BRAND);
                        } else if (vartg[1].equals("devicename")) {
                            app = app + (Build.DEVICE);
                        } else if (vartg[1].equals("devicemanufacturer")) {
                            app = app + (Build.MANUFACTURER);
                        } else if (vartg[1].equals("deviceproduct")) {
                            app = app + (Build.PRODUCT);
                        } else if (vartg[1].equals("deviceandroidcodename")) {
                            app = app + (Build.VERSION.CODENAME);
                        } else if (vartg[1].equals("myip")) {
                            // Inserts the address of the client that made the request, as stored
                            // on the handler.
                            app = app + handler.clientAddress;
                        }
                        
                        
                    } else if (vartype.startsWith("filemodified=")) {
                        
                        String vartg[] = vartype.split("=", 2);
                        
                        File fi;
                        if (vartg[1].startsWith("/")) {
                            fi = new File(vartg[1]);
                        } else {
                            fi = new File(path+vartg[1]);
                        }
                        // A file that does not exist produces an empty string rather than 0.
                        if (fi.exists()) {
                            app = app + fi.lastModified();
                        }
                        
                    } else if (vartype.startsWith("filemodifiedstring=")) {
                        
                        String vartg[] = vartype.split("=", 2);
                        
                        File fi;
                        if (vartg[1].startsWith("/")) {
                            fi = new File(vartg[1]);
                        } else {
                            fi = new File(path+vartg[1]);
                        }
                        if (fi.exists()) {
                            SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            app = sdf2.format( (fi.lastModified()));
                        }
                        
                    } else if (vartype.startsWith("filesize=")) {
                        
                        String vartg[] = vartype.split("=", 2);
                        
                        File fi;
                        if (vartg[1].startsWith("/")) {
                            fi = new File(vartg[1]);
                        } else {
                            fi = new File(path+vartg[1]);
                        }
                        if (fi.exists()) {
                            app = app + fi.length();
                        }
                        
                    } else if (vartype.startsWith("filesizestring=")) {
                        
                        String vartg[] = vartype.split("=", 2);
                        
                        File fi;
                        if (vartg[1].startsWith("/")) {
                            fi = new File(vartg[1]);
                        } else {
                            fi = new File(path+vartg[1]);
                        }
                        if (fi.exists()) {
                            app = app + FileUtils.formatFileSize(fi.length());
                        }
                        
                    }
                
                // The replacement is added after the text that came before the tag; the tag text
                // itself is dropped.
                done = done + app2[0] + app;
                // Continues with the text after "}}", so a later tag on the same line is handled
                // in the next pass.
                line = tags[1];
            }
            return done + line;
        } catch (Exception e) {
            // Needs a non-null handler for logging; the partly built text is still returned so the
            // response can go on.
            handler.server.logger.logError("Parse error line: \""+line+"\". Error: "+e.getMessage(), handler.socket);
            String er = "ERROR:"+e.getMessage();
            // on a parse error the line is returned as far as it was processed
            return done + line;
        }
    }
    
    
}
