/*
 * Serves one accepted client socket as a single HTTP request against a directory tree rooted at
 * the server's configured root. run binds the socket to an HttpCore server connection and reads
 * only the request headers. It loads a ShtaccessConfig, applies the IP allow and block lists and
 * Basic authentication, then calls handleRequest. handleRequest maps the URI path under rootPath,
 * refuses paths that resolve outside the root, and dispatches to a file, index file, archive,
 * delete, listing or upload reply. config is assigned in run and read by every handler, so the
 * handlers depend on run having loaded it first; the connection and socket are flushed and closed
 * after each outcome.
 */
package com.seldetra.serversultimate.web;

import android.net.Uri;
import android.text.TextUtils;

import com.seldetra.serversultimate.store.AppInfo;
import com.seldetra.serversultimate.classes.Base64Util;
import com.seldetra.serversultimate.classes.FileUtils;
import com.seldetra.serversultimate.classes.PrefsStore;
import com.seldetra.serversultimate.classes.StoreLinks;
import com.seldetra.serversultimate.threads.WebThread;
import com.seldetra.serversultimatepro.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.StringTokenizer;

import org.apache.commons.fileupload.MultipartStream;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpVersion;
import org.apache.http.RequestLine;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.DefaultHttpServerConnection;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.params.BasicHttpParams;

public class RequestHandler extends Thread {
    /**
     * The accepted client connection; this handler closes it once the request has been answered or
     * rejected.
     */
    Socket socket;
    WebThread server;
    /**
     * Stays null until run builds it from the server and request path; every handler below reads
     * its flags, so none may run before that assignment.
     */
    ShtaccessConfig config = null;
    /**
     * Filesystem directory served as "/", normalized by the constructor to end with a slash so URI
     * paths can be appended after dropping that slash.
     */
    String rootPath = "/";
    /**
     * Peer IP address as text, filled in by run and compared exactly against the configured allow
     * and block lists.
     */
    String clientAddress = "";

    /**
     * Captures the socket and server and takes rootPath from the server's general root setting.
     */
    public RequestHandler(Socket socket, WebThread server) throws Exception {
        new PrefsStore(server.context);
        this.socket = socket;
        this.server = server;
        this.rootPath = (this.server.servers.general_root);

        // A trailing slash is required by the path mapping in every handler, which strips one
        // character before appending a URI path: root "/sdcard" becomes "/sdcard/", so "/a.txt"
        // maps to "/sdcard/a.txt".
        if (!this.rootPath.endsWith("/")) {
            this.rootPath += "/";
        }

    }

    /**
     * Reads a multipart POST body and writes the body of its first part into the directory mapped
     * from the request URI; only one readHeaders and one readBodyData call are made, so any
     * further parts are not stored.
     */
    public void handleUpload(DefaultHttpServerConnection connection, HttpRequest request, RequestLine requestLine, String clientIp) throws IOException, HttpException {
        String path = Uri.parse(requestLine.getUri()).getPath();
        if (path == null) {
            path = "/";
        }

        // Same URI-to-filesystem mapping as the other handlers: relative paths are appended to
        // rootPath, absolute ones replace its trailing slash.
        if (!path.startsWith("/")) {
            path = this.rootPath + path;
        } else {
            path = this.rootPath.substring(0, this.rootPath.length()-1) + path;
        }

        server.logger.logUpdate("Handling POST method...", this.socket);
        String contentTypeString = request.getFirstHeader("Content-Type").getValue();
        // Takes everything after "boundary=", whose nine characters are skipped; for
        // "multipart/form-data; boundary=XYZ" the boundary is "XYZ".
        String boundary = contentTypeString.substring(contentTypeString.indexOf("boundary=") + 9);
        long length = Long.parseLong(request.getFirstHeader("Content-Length").getValue());
        BasicHttpEntityEnclosingRequest entityRequest = new BasicHttpEntityEnclosingRequest(request.getRequestLine());
        entityRequest.setHeaders(request.getAllHeaders()); // the body length is in these headers
        // Attaches the request body to the entity request, reading it from the connection
        // according to the copied length headers.
        connection.receiveRequestEntity(entityRequest);
        InputStream inputStream = entityRequest.getEntity().getContent();
        // The multipart reader splits the raw body on the boundary bytes, so headers and file data
        // of each part can be read separately.
        MultipartStream multipartStream = new MultipartStream(inputStream, boundary.getBytes());
        String headers = multipartStream.readHeaders();
        // The part headers are split on semicolons to locate the Content-Disposition filename
        // parameter; the loop stops at the first match.
        StringTokenizer tokenizer = new StringTokenizer(headers, ";", false);
        String fileName = null;
        while ((tokenizer.hasMoreTokens()) && (fileName == null)) {
            String token = tokenizer.nextToken().trim();
            if (token.startsWith("filename=")) {
                // substring(10) skips the ten characters of filename plus the opening quote and
                // stops at the last quote, then URL-decodes as UTF-8: filename="my%20file.txt"
                // yields "my file.txt".
                fileName = URLDecoder.decode(token.substring(10, token.lastIndexOf("\"")), "utf8");
            }
        }

        // Logs the whole request Content-Length, which includes multipart framing, not just the
        // file size.
        server.logger.logUpdate("Retrieving \"" + fileName + "\" (" + FileUtils.formatFileSize(length) + ")...", this.socket);
        File directory = new File(path);
        // The target directory is created, including missing parents, so uploads can land in a
        // path that does not exist yet.
        if (!directory.exists()) {
            directory.mkdirs();
        }

        // only the base name of the sent file name is used, so the upload stays in the target directory
        File file = new File(directory, new File(fileName).getName());
        String lowerName = file.getName().toLowerCase();
        // Server configuration file names are refused and the body is not read; handlePostRequest
        // still replies with the directory listing.
        if (lowerName.endsWith(".shtaccess") || lowerName.endsWith(".htaccess") || lowerName.endsWith(".htpasswd")) {
            server.logger.logError("Configuration files can't be uploaded.", this.socket);
            return;
        }
        // The part body is streamed straight into the file, and the finally block closes the
        // output even when reading the multipart data throws.
        FileOutputStream fileOutputStream = new FileOutputStream(file);
        try {
            multipartStream.readBodyData(fileOutputStream);
        } finally {
            fileOutputStream.close();
        }
    }

    /**
     * Runs the upload only when the config enables it; in both cases the reply is the listing of
     * the POSTed path, so the client sees the directory after any new file is stored.
     */
    private void handlePostRequest(DefaultHttpServerConnection connection, HttpRequest request, RequestLine requestLine, String clientIp) throws IOException, HttpException, UnsupportedEncodingException {
        if (config.uploadEnabled == 1) {
            handleUpload(connection, request, requestLine, clientIp);
            sendDirectoryListing(connection, request, requestLine, clientIp);
        } else {
            sendDirectoryListing(connection, request, requestLine, clientIp);
        }
    }

    /**
     * Decides the reply for an authorized request from its method, the mapped path, whether that
     * path is a file or directory, and a command read from the end of the query string.
     */
    public void handleRequest(DefaultHttpServerConnection connection, HttpRequest request, RequestLine requestLine, String clientIp)
            throws IOException, HttpException {
        Uri uri = Uri.parse(requestLine.getUri());
        String localQuery = uri.getQuery();

        String path = uri.getPath();
        if (path == null) {
            path = "/";
        }

        String forPathCheck;
        // forPathCheck keeps the mapped path before the directory branch below may append a slash
        // to path.
        if (!path.startsWith("/")) {
            forPathCheck = this.rootPath + path;
            path = this.rootPath + path;
        } else {
            path = this.rootPath.substring(0, this.rootPath.length()-1) + path;
            forPathCheck = path;
        }

        try {
            File rootDir = new File(this.rootPath);

            if (localQuery==null)
                localQuery = "";

            // Canonical paths resolve "." and ".." segments and symlinks, so the check compares
            // real locations instead of raw strings.
            String canonicalRoot = rootDir.getCanonicalPath();
            String canonicalPath = new File(forPathCheck).getCanonicalPath();
            // The separator is appended before the prefix test so a sibling such as
            // "/sdcard/music2" is not accepted for a root of "/sdcard/music".
            String rootPrefix = canonicalRoot.endsWith(File.separator) ? canonicalRoot : canonicalRoot + File.separator;
            // Only the root itself or paths below it pass; for root "/sdcard/" the URI "/../data"
            // resolves to "/data" and gets a 404 before the connection and socket are closed.
            if(!canonicalPath.equals(canonicalRoot) && !canonicalPath.startsWith(rootPrefix)) {
                sendError(connection, request, requestLine, clientIp, 404, "NOT FOUND", "The file could not be found.");
                try {
                    connection.flush();
                } catch (Exception e) {}
                try {
                    connection.close();
                } catch (Exception e) {}
                try {
                    this.socket.close();
                } catch (Exception e) {}

                return;
            }
        } catch (Exception e) { }

        // The command is the last four characters of the query when it names an enabled action;
        // "?dzip" gives "dzip" and "?x=1&ddel" gives "ddel", while any other query leaves it
        // empty.
        String command = "";
        if (config.downloadEnabled == 1 &&
                (localQuery.endsWith("dtar") || localQuery.endsWith("dzip") || localQuery.endsWith("dtgz"))) {
            command = localQuery.substring(localQuery.length() - 4);
        }
        if (config.deleteEnabled == 1 &&
                localQuery.endsWith("ddel")) {
            command = localQuery.substring(localQuery.length() - 4);
        }

        if (requestLine.getMethod().equals("GET")) {
            File file = new File(path);

            // For a directory, an archive command wins over index files, and index files win over
            // the listing.
            if (file.exists() && file.isDirectory()) {
                // Archive requests are answered here and the method returns straight after
                // closing, skipping the shared close at the end.
                if (config.downloadEnabled == 1 && (command.endsWith("dtar") || command.endsWith("dzip") || command.endsWith("dtgz"))) {
                    if (command.endsWith("dtar")) {
                        server.logger.logUpdate("Downloading archived directory (TAR)...", this.socket);
                        sendArchive(connection, request, requestLine, clientIp, "TAR");
                    } else if (command.endsWith("dtgz")) {
                        server.logger.logUpdate("Downloading archived directory (TGZ)...", this.socket);
                        sendArchive(connection, request, requestLine, clientIp, "TGZ");
                    } else {
                        server.logger.logUpdate("Downloading archived directory (ZIP)...", this.socket);
                        sendArchive(connection, request, requestLine, clientIp, "ZIP");
                    }
                    try {
                        connection.flush();
                    } catch (Exception e) {}
                    try {
                        connection.close();
                    } catch (Exception e) {}
                    try {
                        this.socket.close();
                    } catch (Exception e) {}
                    return;
                }

                boolean httpFound = false;
                String httpFilePath = "";
                // Index names are tried in configured order and the first one that exists as a
                // regular file is served; the slash is added so names join onto the directory
                // path.
                if (config.defaultIndexes.length > 0) {
                    if (!path.endsWith("/"))
                            path = path + "/";

                    for (int i = 0; i < config.defaultIndexes.length; i++) {
                        String defaultFile = config.defaultIndexes[i];
                        File httpFile = new File(path + defaultFile);

                        if (httpFile.exists() && httpFile.isFile()) {
                            httpFound = true;
                            httpFilePath = httpFile.getPath();
                            break;
                        }
                    }
                } //end default index file names

                if (httpFound == true) {
                    server.logger.logUpdate("Found index file: " + httpFilePath + "...", this.socket);
                    // The explicit index path overrides the URI-derived path inside sendFile.
                    sendFile(connection, request, requestLine, clientIp, httpFilePath);

                    try {
                        connection.flush();
                    } catch (Exception e) {}
                    try {
                        connection.close();
                    } catch (Exception e) {}
                    try {
                        this.socket.close();
                    } catch (Exception e) {}
                    return;
                }

                // With no index file found, a listing is sent unless the config disables listings,
                // in which case the client gets a 404.
                if (config.disableListing == 1) {
                    sendError(connection, request, requestLine, clientIp, 404, "NOT FOUND", "Directory listing is not allowed.");
                } else {
                    sendDirectoryListing(connection, request, requestLine, clientIp);
                }
            } else if (file.exists() && !file.isDirectory()) {
                // Deletion is only attempted for regular files when both the config and the query
                // allow it; success and failure both reply with status 200 and differ only in the
                // message text.
                if (config.deleteEnabled == 1 && command.endsWith("ddel")) {
                    if (file.delete()) {
                        sendError(connection, request, requestLine, clientIp, 200, "OK", "The file has been deleted.");
                    } else {
                        sendError(connection, request, requestLine, clientIp, 200, "OK", "Error, the file couldn't be deleted.");
                    }
                } else {
                    // An empty filePath makes sendFile derive the file from the request URI.
                    sendFile(connection, request, requestLine, clientIp, "");
                }
            } else {
                sendError(connection, request, requestLine, clientIp, 404, "NOT FOUND", "The file could not be found.");
            }
        } else if (requestLine.getMethod().equals("POST")) {
            handlePostRequest(connection, request, requestLine, clientIp);
        } else {
            // Methods other than GET and POST are only logged, and the connection is closed
            // without a response being written.
            server.logger.logError("No action found for: " + requestLine.getMethod() + "/" + requestLine.getUri(), this.socket);
        }

        // Shared close for every branch that did not return early; each step is wrapped separately
        // so a failure in one still lets the later ones run.
        try {
            connection.flush();
        } catch (Exception e) {}
        try {
            connection.close();
        } catch (Exception e) {}
        try {
            this.socket.close();
        } catch (Exception e) {}
    }

    /**
     * Sends a 401 with a Basic challenge so browsers prompt for credentials; the Content-Length
     * equals html.length() because the page is plain ASCII, one byte per character.
     */
    public void sendAuthRequired(DefaultHttpServerConnection connection, HttpRequest request, RequestLine requestLine, String clientIp)
            throws IOException, HttpException {
        BasicHttpResponse response = new BasicHttpResponse(new HttpVersion(1, 1), 401, "Authorization Required");
        response.addHeader("WWW-Authenticate", "Basic realm=\"Secure Area\"");
        String html = "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\"\"http://www.w3.org/TR/1999/REC-html401-19991224/loose.dtd\"><HTML>  <HEAD>    <TITLE>Error</TITLE>    <META HTTP-EQUIV=\"Content-Type\" CONTENT=\"text/html; charset=ISO-8859-1\">  </HEAD>  <BODY><H1>401 Unauthorized.</H1></BODY></HTML>";
        response.addHeader("Content-Type", "text/html");
        response.addHeader("Content-Length", "" + html.length());
        StringEntity entity = new StringEntity(html);
        response.setEntity(entity);
        connection.sendResponseHeader(response);
        connection.sendResponseEntity(response);
    }

    /**
     * Builds the HTML directory page from the raw template resource by replacing placeholders,
     * then fills a per-entry row fragment for each file in the mapped directory.
     */
    public void sendDirectoryListing(DefaultHttpServerConnection connection, HttpRequest request, RequestLine requestLine, String clientIp)
            throws IOException, HttpException {
        Uri uri = Uri.parse(requestLine.getUri());

        String path = uri.getPath();
        if (path == null) {
            path = "/";
        }

        // displayPath is the URI path shown to the user, forced to start with "/" and HTML-escaped
        // before insertion; path becomes the filesystem location.
        String displayPath = path;
        if (!path.startsWith("/")) {
            displayPath = "/" + displayPath;
        }


        if (!path.startsWith("/")) {
            path = this.rootPath + path;
        } else {
            path = this.rootPath.substring(0, this.rootPath.length()-1) + path;
        }

        String part_start = "";
        String part_for = "";
        String part_end = "";

        String str_templateDefault = "";
        // The template is read again on every listing; each line is appended after a newline, so
        // the result starts with one extra newline.
        InputStream inputStream = server.context.getResources().openRawResource(R.raw.template_default_web);

        BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
        try {
            for( String line = in.readLine(); line != null; line = in.readLine())
                str_templateDefault += "\n" + line;
        } finally {
            in.close();
        }

        str_templateDefault = str_templateDefault.replace("%DATA_APPNAME%",AppInfo.getAppName(server.context,""));
        str_templateDefault = str_templateDefault.replace("%DATA_PATH%",TextUtils.htmlEncode(displayPath));
        str_templateDefault = str_templateDefault.replace("%DATA_APPURL%",StoreLinks.getStoreUrl(server.context,AppInfo.getAppUrl(server.context,"")));
        // The back link is left out only at the served root, where "../" would leave the share.
        if (!displayPath.equals("/"))
            str_templateDefault = str_templateDefault.replace("%DATA_BACK%", " <tr> <td colspan=\"3\"><a href=\"../\" style=\"font-size:70%;\">back</a></td> </tr>");
        else
            str_templateDefault = str_templateDefault.replace("%DATA_BACK%", "");

        // The export links use the ?dzip, ?dtar and ?dtgz queries that handleRequest turns into
        // archive commands.
        if (config.downloadEnabled == 1)
            str_templateDefault = str_templateDefault.replace("%DATA_EXPORTDIR%", "<tr> <td colspan=\"3\">Download all the files from this directory as: <a href=\"?dzip\">ZIP</a> <a href=\"?dtar\">TAR</a> <a href=\"?dtgz\">TGZ</a></td> </tr>");
        else
            str_templateDefault = str_templateDefault.replace("%DATA_EXPORTDIR%", "");


        String for_start = "%LOOP_FILES%";
        // The upload form sits between two %PART_UPLOAD% markers: with at least three pieces,
        // "A%PART_UPLOAD%FORM%PART_UPLOAD%B" becomes "AFORMB" when uploads are enabled and "AB"
        // otherwise.
        String[] str_templateDefault_part = str_templateDefault.split("%PART_UPLOAD%");
        if (str_templateDefault_part.length>2) {
            if (config.uploadEnabled == 1) {
                str_templateDefault = str_templateDefault_part[0] + str_templateDefault_part[1] + str_templateDefault_part[2];
            } else {
                str_templateDefault = str_templateDefault_part[0] + str_templateDefault_part[2];
            }
        }

        // The template is cut at %LOOP_FILES% into a page start, a row fragment repeated per file,
        // and a page end; indices 1 and 2 are read, so the template needs that marker twice.
        str_templateDefault_part = str_templateDefault.split(for_start);
        if (str_templateDefault_part.length>0) {
            part_start = str_templateDefault_part[0];
            part_for = str_templateDefault_part[1];
            part_end = str_templateDefault_part[2];
        } else {
            part_for = "%LOOP_DATA_NAME% - %LOOP_DATA_SIZE% - %LOOP_DATA_TIME%";
        }


        String response = "";
        SimpleDateFormat dateFormat;
        String modifiedDate;


        File directory = new File(path);
        // listFiles returns null when the path is not a directory or cannot be read, which
        // produces the error row instead of entries.
        File[] files = directory.listFiles();

        if (files != null) {
            response = response + part_start;

            String str_templateDefault2 = "";
            for (int i = 0; i < files.length; i++) {
                str_templateDefault2 = part_for;

                File f = files[i];
                // A lastModified of 0 means the time is unknown, so the formatted date is replaced
                // with "-".
                dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                modifiedDate = dateFormat.format(Long.valueOf(f.lastModified()));

                if (f.lastModified() == 0L)
                    modifiedDate = "-";

                // Names are HTML-escaped before insertion, and directories get a trailing slash so
                // their links open as folders.
                String htmlName = TextUtils.htmlEncode(f.getName());
                if (f.isDirectory()) {
                    str_templateDefault2 = str_templateDefault2.replace("%LOOP_DATA_NAME_ROUGH%",htmlName + "/");
                    str_templateDefault2 = str_templateDefault2.replace("%LOOP_DATA_NAME%",htmlName + "/");
                } else {
                    str_templateDefault2 = str_templateDefault2.replace("%LOOP_DATA_NAME_ROUGH%",htmlName);
                    str_templateDefault2 = str_templateDefault2.replace("%LOOP_DATA_NAME%",htmlName);

                    if (config.deleteEnabled == 1) {
                        // The delete link is relative to the current page, using the URI-encoded
                        // file name plus "?ddel", and asks for confirmation before navigating.
                        str_templateDefault2 = str_templateDefault2.replace("%LOOP_DATA_DELETE%","<a onclick=\"if(confirm('Are you sure you want to delete this file?')) { document.location = '" + Uri.encode(f.getName()) + "?ddel'; }\" href=\"#\">(del)</a>");
                    }
                }


                // ROUGH placeholders receive raw numbers (bytes and epoch milliseconds), while the
                // plain ones receive the human-readable size and the yyyy-MM-dd date.
                str_templateDefault2 = str_templateDefault2.replace("%LOOP_DATA_SIZE_ROUGH%","" + f.length());
                str_templateDefault2 = str_templateDefault2.replace("%LOOP_DATA_SIZE%",FileUtils.formatFileSize(f.length()));
                str_templateDefault2 = str_templateDefault2.replace("%LOOP_DATA_TIME_ROUGH%","" + f.lastModified());
                str_templateDefault2 = str_templateDefault2.replace("%LOOP_DATA_TIME%",modifiedDate);
                // Clears the delete placeholder left in rows for directories or when deleting is
                // disabled.
                str_templateDefault2 = str_templateDefault2.replace("%LOOP_DATA_DELETE%","");



                // Rows for server configuration files are built but never appended, so they are
                // hidden from the listing.
                if (f.getName().toLowerCase().endsWith(".shtaccess") ||
                        f.getName().toLowerCase().endsWith(".htaccess") ||
                        f.getName().toLowerCase().endsWith(".htpasswd")) {
                    // configuration files are not listed
                } else {
                    response += str_templateDefault2;
                }

            }
            response = response + part_end;
        } else {
            response = response + part_start + "Error loading folder" + part_end;
        }

        BasicHttpResponse httpResponse = new BasicHttpResponse(new HttpVersion(1, 1), 200, "OK");
        httpResponse.addHeader("Content-Type", "text/html; charset=UTF-8");
        // The page is encoded as UTF-8 to match the charset declared in the Content-Type header.
        StringEntity entity = new StringEntity(response, "UTF-8");
        httpResponse.setEntity(entity);
        connection.sendResponseHeader(httpResponse);
        connection.sendResponseEntity(httpResponse);
    }

    /**
     * Entry point of the handler thread: reads the request, applies access checks in order (allow
     * list, block list, authentication) and either rejects the client or passes the request on.
     */
    @Override
    public void run() {
        DefaultHttpServerConnection connection = null;
        try {
            clientAddress = socket.getInetAddress().getHostAddress().toString();

            connection = new DefaultHttpServerConnection();
            connection.bind(this.socket, new BasicHttpParams());
            // Only the header block is read here; the body stays on the connection for
            // handleUpload to read later.
            HttpRequest request = connection.receiveRequestHeader();
            RequestLine requestLine = request.getRequestLine();

            Uri uri = Uri.parse(requestLine.getUri());
            String localQuery = uri.getQuery();
            String localPath = uri.getPath();
            String forPathCheck;

            if (localQuery==null)
                localQuery = "";

            if (localPath==null)
                localPath = "/";

            String clientInfo = this.rootPath + " - " + localPath + " (" + localQuery + ")";



            // With directory configuration enabled, settings are looked up for the requested path;
            // otherwise an empty path is passed.
            if (server.servers._web_enabledirectoryconfig==true) {
                config = new ShtaccessConfig(this.server, this.rootPath, localPath);
            } else {
                config = new ShtaccessConfig(this.server, this.rootPath, "");
            }

            if (!localPath.startsWith("/")) {
                server.logger.logUpdate("New \"" + requestLine.getMethod() + "\" connection: (" + this.rootPath + ")" + localPath + " (" + localQuery + ")...", this.socket);
                forPathCheck = this.rootPath + localPath;
            } else {
                server.logger.logUpdate("New \"" + requestLine.getMethod() + "\" connection: (" + this.rootPath + ")" + localPath.substring(1, localPath.length()) + " (" + localQuery + ")...", this.socket);
                forPathCheck = this.rootPath.substring(0, this.rootPath.length()-1) + localPath;
            }

            // A non-empty allow list admits only exact address matches; other clients are
            // disconnected without any HTTP response.
            if (config.allowedIps.length>0) {
                boolean cont = false;
                for (int i = 0; i < config.allowedIps.length; i++) {
                    if (config.allowedIps[i].equals(clientAddress)) {
                        cont = true;
                        break;
                    }
                }
                if (!cont) {
                    server.logger.logError("IP not on allowed list, blocked...", this.socket);
                    try {
                        connection.flush();
                    } catch (Exception e) {
                    }
                    try {
                        connection.close();
                    } catch (Exception e) {
                    }
                    try {
                        this.socket.close();
                    } catch (Exception e) {
                    }
                    return;
                }
            }


            // A blocked address is disconnected the same way, and this check runs even after the
            // allow list has admitted the client.
            if (config.blockedIps.length>0) {
                boolean cont = false;
                for (int i = 0; i < config.blockedIps.length; i++) {
                    if (config.blockedIps[i].equals(clientAddress)) {
                        cont = true;
                        break;
                    }
                }
                if (cont) {
                    server.logger.logError("IP on blocked list, blocked...", this.socket);
                    try {
                        connection.flush();
                    } catch (Exception e) {
                    }
                    try {
                        connection.close();
                    } catch (Exception e) {
                    }
                    try {
                        this.socket.close();
                    } catch (Exception e) {
                    }
                    return;
                }
            }


            boolean has_auth;
            String username = "";
            String password = "";
            // App-wide credentials take precedence over directory credentials, and when either is
            // active the single configured username and password are loaded.
            if (server.servers._web_auth_enable == true) {
                username = server.servers._web_auth_username;
                password = server.servers._web_auth_password;
                has_auth = true;
            } else if (config.authMode == 1) {
                username = config.authUser;
                password = config.authPassword;
                has_auth = true;
            } else {
                has_auth = false;
            }



            // Authentication is skipped when no mode is active or when the loaded username or
            // password is empty.
            if (has_auth!=true || username.equals("")  || password.equals("")) {
                handleRequest(connection, request, requestLine, clientAddress);
            } else {
                if (request.containsHeader("Authorization")) {

                    // The header is expected as "Basic <token>"; the second space-separated piece
                    // is Base64-decoded and split at the first colon only, so "dTpw" decodes to
                    // "u:p" and gives user "u" and password "p".
                    String tmp_head = request.getFirstHeader("Authorization").getValue();
                    String[] apa = tmp_head.split(" ");

                    byte[] decodedBytes = Base64Util.decode(apa[1]);
                    String[] userinfo = (new String(decodedBytes, "UTF-8")).split("\\:", 2);

                    // A decoded value without a colon cannot hold both credentials, so the client
                    // is challenged again and the connection closed.
                    if (userinfo.length!=2) {
                        server.logger.logUpdate("Authentication needed, send authentication not correct (1)...", this.socket);
                        sendAuthRequired(connection, request, requestLine, clientAddress);
                        try {
                            connection.flush();
                        } catch (Exception e) {
                        }
                        try {
                            connection.close();
                        } catch (Exception e) {
                        }
                        try {
                            this.socket.close();
                        } catch (Exception e) {
                        }
                        return;
                    }

                    boolean auth_ok = false;

                    // App-wide mode compares against the one configured pair; directory mode looks
                    // for a user whose password sits at the same index in the parallel password
                    // array.
                    if (server.servers._web_auth_enable==true) {
                        for (int i = 0; i < 1; i++) {
                            if (username.equals(userinfo[0])) {
                                if (password.equals(userinfo[1])) {
                                    auth_ok = true;
                                    break;
                                }
                            }
                        }
                    } else if (config.authMode == 1) {
                        for (int i = 0; i < config.authUsers.length; i++) {
                            if (config.authUsers[i].equals(userinfo[0])) {
                                if (config.authPasswords[i].equals(userinfo[1])) {
                                    auth_ok = true;
                                    break;
                                }
                            }
                        }
                    }


                    if (auth_ok) {
                        handleRequest(connection, request, requestLine, clientAddress);
                    } else {
                        server.logger.logUpdate("Authentication needed, send authentication not correct (2)...", this.socket);
                        sendAuthRequired(connection, request, requestLine, clientAddress);
                    }

                } else {
                    server.logger.logUpdate("Authentication needed...", this.socket);
                    sendAuthRequired(connection, request, requestLine, clientAddress);
                }
            }

            try {
                connection.flush();
            } catch (Exception e) {
            }
            try {
                connection.close();
            } catch (Exception e) {
            }
            try {
                this.socket.close();
            } catch (Exception e) {
            }
        } catch (Exception ex) {
            server.logger.logError("Error 43: " + ex.getMessage(), this.socket);
            try {
                this.socket.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Streams a regular file as a 200 response; a non-empty filePath, such as a found index file,
     * overrides the path derived from the URI.
     */
    private void sendFile(DefaultHttpServerConnection connection, HttpRequest request, RequestLine requestLine, String clientIp, String filePath)
            throws IOException, HttpException {
        String path = Uri.parse(requestLine.getUri()).getPath();
        if (path == null) {
            path = "/";
        }

        if (!path.startsWith("/")) {
            path = this.rootPath + path;
        } else {
            path = this.rootPath.substring(0, this.rootPath.length()-1) + path;
        }

        BasicHttpResponse response = new BasicHttpResponse(new HttpVersion(1, 1), 200, "OK");

        if(!filePath.equals("")) {
            path = filePath;
        }

        // Configuration file names are answered with a 404, the same reply a missing file gets, so
        // their existence is not revealed.
        if (path.toLowerCase().endsWith(".shtaccess") ||
            path.toLowerCase().endsWith(".htaccess") ||
            path.toLowerCase().endsWith(".htpasswd")) {
            sendError(connection, request, requestLine, clientIp, 404, "NOT FOUND", "The file could not be found.");
            return;
        }

        File file = new File(path);
        if (file.exists()) {
            server.logger.logUpdate("Sending file (" + FileUtils.formatFileSize(FileUtils.getFileLength(path)) + ")...", this.socket);
            FileInputStream input = new FileInputStream(file);

            // The MIME type is guessed from the file name by the JDK file-name map; an unknown
            // type becomes an empty string and no Content-Type is sent for it.
            String mime=URLConnection.getFileNameMap().getContentTypeFor(path);
            if (mime==null) mime="";

            // Disabled MIME types or encryption force a download as an opaque binary attachment
            // with a URL-encoded file name.
            if (config.disableMimeType == 1 || config.encryptionEnabled == 1) {
                response.addHeader("Content-disposition", "attachment; filename=" + URLEncoder.encode(file.getName()));
                response.addHeader("Content-Type", "application/octet-stream");
            } else {
                if (!mime.equals("")) {
                    response.addHeader("Content-Type", mime);
                }
            }

            // Encryption, SSI or gzip require StreamEntity, which receives the file, its length
            // and whether the content is text (a MIME type starting with text or message); no
            // Content-Length is set on this path.
            if (config.encryptionEnabled == 1 || config.ssiEnabled == 1 || config.gzipEnabled == 1) {
                if (config.gzipEnabled == 1) { response.addHeader("Content-Encoding", "gzip"); }

                boolean isTextBased = false;
                mime = mime.toLowerCase();
                if (mime.startsWith("text") || mime.startsWith("message"))
                    isTextBased = true;


                StreamEntity entity = new StreamEntity(input, FileUtils.getFileLength(path), this, isTextBased, file, "");
                response.setEntity(entity);
            } else {
                // Unmodified files are sent with their exact length as Content-Length.
                response.addHeader("Content-Length", "" + FileUtils.getFileLength(path));
                InputStreamEntity entity = new InputStreamEntity(input, FileUtils.getFileLength(path));
                response.setEntity(entity);
            }
        } else {
            server.logger.logError("Error, local file can't be loaded. Make sure it still exists.", this.socket);
        }

        connection.sendResponseHeader(response);
        connection.sendResponseEntity(response);
    }

    /**
     * Answers a directory download as an attachment named after the directory plus the archive
     * extension, with the MIME type chosen from the archive type.
     */
    private void sendArchive(DefaultHttpServerConnection connection, HttpRequest request, RequestLine requestLine, String clientIp, String archiveType)
            throws IOException, HttpException {
        String path = Uri.parse(requestLine.getUri()).getPath();
        if (path == null) {
            path = "/";
        }

        if (!path.startsWith("/")) {
            path = this.rootPath + path;
        } else {
            path = this.rootPath.substring(0, this.rootPath.length()-1) + path;
        }

        BasicHttpResponse response = new BasicHttpResponse(new HttpVersion(1, 1), 200, "OK");
        server.logger.logUpdate("Loading directory archive...", this.socket);
        File directory = new File(path);
        if (directory.exists()) {
            server.logger.logUpdate("Directory \"" + directory.getName() + "\" exists...", this.socket);
            server.logger.logUpdate("Sending archived directory...", this.socket);

            String extension="";
            FileInputStream input=null;
            String mimeType="";
            // Any archive type other than TGZ or TAR falls through to ZIP.
            if (archiveType.equals("TGZ")) {
                extension = ".tar.tgz";
                mimeType = "application/x-tar";
            } else if (archiveType.equals("TAR")) {
                extension = ".tar";
                mimeType = "application/tar";
            } else {
                extension = ".zip";
                mimeType = "application/zip";
            }

            if (config.disableMimeType == 1 || config.encryptionEnabled == 1) {
                response.addHeader("Content-disposition", "attachment; filename=" + URLEncoder.encode(directory.getName() + extension));
                response.addHeader("Content-Type", "application/octet-stream");
            } else {
                response.addHeader("Content-disposition", "attachment; filename=" + URLEncoder.encode(directory.getName() + extension));
                response.addHeader("Content-Type", mimeType);
            }

            if (config.gzipEnabled == 1) {response.addHeader("Content-Encoding", "gzip");}


            // None of the three archive MIME types starts with text or message, so isTextBased is
            // always false here.
            boolean isTextBased = false;
            mimeType = mimeType.toLowerCase();
            if (mimeType.startsWith("text") || mimeType.startsWith("message"))
                isTextBased = true;

            // the archive is built from the directory while it is written out
            StreamEntity entity;
            entity = new StreamEntity(input, 0L, this, isTextBased, directory, archiveType);

            response.setEntity(entity);

        } else {
            server.logger.logError("Error, local file can't be loaded. Make sure it still exists: " + path, this.socket);
        }

        connection.sendResponseHeader(response);
        connection.sendResponseEntity(response);
    }

    /**
     * Sends a short status reply whose body is the message itself; the path is derived from the
     * URI only for the log line.
     */
    private void sendError(DefaultHttpServerConnection connection, HttpRequest request, RequestLine requestLine, String clientIp, int statusCode, String reasonPhrase, String message)
            throws UnsupportedEncodingException, HttpException, IOException {
        String path = Uri.parse(requestLine.getUri()).getPath();
        if (path == null) {
            path = "/";
        }

        if (!path.startsWith("/")) {
            path = this.rootPath + path;
        } else {
            path = this.rootPath.substring(0, this.rootPath.length()-1) + path;
        }

        server.logger.logError(message + ": " + path, this.socket);
        BasicHttpResponse response = new BasicHttpResponse(new HttpVersion(1, 1), statusCode, reasonPhrase);
        response.addHeader("Content-Type", "text/html");
        // message.length() works as a byte count because every message passed in this class is
        // plain ASCII.
        response.addHeader("Content-Length", "" + message.length());
        StringEntity entity = new StringEntity(message);
        response.setEntity(entity);
        connection.sendResponseHeader(response);
        connection.sendResponseEntity(response);
    }
}
