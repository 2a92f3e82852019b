/*
 * Serves one HTTP request for each accepted socket of an SMS gateway. run binds an Apache HttpCore
 * server connection to the socket, reads the request header and calls authenticate. Only when that
 * passes does handleRequest route by method and path to the start page, the GET or POST send
 * handlers, or a 404. The send handlers choose SMS or email from the smstype value, enforce a
 * per-user monthly SMS quota kept in PrefsStore, and answer through the result template in
 * sendSmsResult. The user field links these steps: authenticate sets it and the later methods read
 * it.
 */
package com.seldetra.serversultimate.threads;

import android.content.res.Resources;
import android.net.Uri;
import android.text.TextUtils;

import com.seldetra.serversultimate.classes.Base64Util;
import com.seldetra.serversultimate.classes.NetworkUtils;
import com.seldetra.serversultimate.classes.PrefsStore;
import com.seldetra.serversultimate.classes.StoreLinks;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersUsers;
import com.seldetra.serversultimatepro.R;
import com.seldetra.serversultimate.store.AppInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.RequestLine;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.DefaultHttpServerConnection;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.params.BasicHttpParams;

class SmsRequestThread extends Thread {
    Socket socket;
    /**
     * Owning SmsServer, which supplies the logger, socketHelper, the configured users in servers,
     * the Android context, and the sendSms and sendEmail calls.
     */
    SmsServer server;

    /**
     * Holds the monthly SMS counters under keys "smsused_" + yyyyMM month stamp + "_" + the user's
     * general_uniqueid, so each new calendar month starts on a fresh key read as 0.
     */
    PrefsStore prefs;

    public SmsRequestThread(Socket s, SmsServer server) throws Exception {
        prefs = new PrefsStore(server.context);

        socket = s;
        this.server = server;
    }

    /**
     * Set by authenticate when the credentials match. It stays null when no users are configured,
     * and the handlers treat that as no quota limit and email allowed.
     */
    DataSaveServersUsers user = null;

    /**
     * Answers 404 with a plain "NOT FOUND" body, sending the header before the entity as the
     * connection API requires.
     */
    private void sendNotFound(DefaultHttpServerConnection conn, org.apache.http.HttpRequest request, RequestLine requestline) throws UnsupportedEncodingException, org.apache.http.HttpException, IOException {
        server.logger.logError("File not found: " + requestline.getUri(), socket);
        HttpResponse response = new BasicHttpResponse(new org.apache.http.HttpVersion(1, 1), 404, "NOT FOUND");
        StringEntity e = new StringEntity("NOT FOUND");
        response.setEntity(e);
        conn.sendResponseHeader(response);
        conn.sendResponseEntity(response);
    }

    /**
     * Returns true without any check when the server has no users. Otherwise it expects Basic
     * credentials: the text after the first space in Authorization is Base64-decoded as UTF-8 and
     * split on the first colon only, so a password containing ':' stays whole. A header with no
     * space makes index [1] throw, which run catches, logs and answers by closing the socket. Each
     * refusal sends the 401 page before returning false.
     */
    public boolean authenticate(DefaultHttpServerConnection conn, org.apache.http.HttpRequest request, RequestLine requestline) throws Exception {
        if (server.servers.general_data_users.size() == 0)
            return true;
        if (request.containsHeader("Authorization")) {
            byte[] decoded = Base64Util.decode(request.getFirstHeader("Authorization").getValue().split(" ")[1]);
            String[] username = new String(decoded, "UTF-8").split("\\:", 2);

            if (username.length != 2) {
                server.logger.logUpdate("Authentication needed, send authentication not correct (1)...", socket);
                sendAuthRequired(conn, request, requestline);
                return false;
            }

            // Matching is delegated to socketHelper. The record it finds becomes the user whose
            // quota and email rights the handlers check.
            user = server.socketHelper.findUserByCredentials(username[0], username[1]);
            if (user == null) {
                server.logger.logUpdate("Authentication needed, send authentication not correct (2)...", socket);
                sendAuthRequired(conn, request, requestline);
                return false;
            }
            return true;
        }
        server.logger.logUpdate("Authentication needed, send authentication not correct (3)...", socket);
        sendAuthRequired(conn, request, requestline);
        return false;
    }

    /**
     * Normalizes the path so it starts with '/', defaulting to "/" and to an empty query. Routing
     * uses prefix matches, so "/send.html" reaches the send handlers. Methods other than GET and
     * POST get no response and the socket is simply closed. Every branch ends by flushing and
     * closing with errors ignored, and run repeats that close afterwards.
     */
    public void handleRequest(DefaultHttpServerConnection conn, org.apache.http.HttpRequest request, RequestLine requestline) throws IOException, org.apache.http.HttpException {
        Uri u = Uri.parse(requestline.getUri());

        String query = u.getQuery();
        String uri = u.getPath();

        if (query == null)
            query = "";
        if (uri == null)
            uri = "/";
        if (!uri.startsWith("/"))
            uri = "/" + uri;

        // GET sends through the query string of /send.htm and POST through a multipart form body,
        // while the start page is served for either method.
        if (requestline.getMethod().equals("GET")) {
            server.logger.logUpdate("GET request: \"" + uri + "\" (" + query + ")...", socket);
            if (uri.equals("/") || uri.startsWith("/index.html") || uri.startsWith("/index.htm")) {
                sendStartPage(conn, request, requestline);
            } else if (uri.startsWith("/send.htm")) {
                handleSmsGet(conn, request, requestline);
            } else {
                sendNotFound(conn, request, requestline);
            }
        } else if (requestline.getMethod().equals("POST")) {
            server.logger.logUpdate("POST request: \"" + uri + "\" (" + query + ")...", socket);
            if (uri.startsWith("/send.htm")) {
                handleSmsPost(conn, request, requestline);
            } else if (uri.equals("/") || uri.startsWith("/index.html") || uri.startsWith("/index.htm")) {
                sendStartPage(conn, request, requestline);
            } else {
                sendNotFound(conn, request, requestline);
            }
        } else {
            server.logger.logError("No action found for: " + requestline.getMethod() + "/" + requestline.getUri(), socket);
            try {
                socket.close();
            } catch (Exception e) {
            }
        }

        try {
            conn.flush();
        } catch (Exception e) {
        }
        try {
            conn.close();
        } catch (Exception e) {
        }
        try {
            socket.close();
        } catch (Exception e) {
        }
    }

    /**
     * Reads smsto, smsbody and smstype from the query, taking the first value of each and skipping
     * keys whose value list is empty. For SMS, smsto may hold several numbers separated by ';',
     * and each is sent separately with its own quota check. Email goes to smsto as given.
     */
    public void handleSmsGet(DefaultHttpServerConnection conn, org.apache.http.HttpRequest request, RequestLine requestline) throws IOException, org.apache.http.HttpException {
        // the request line usually carries only a path, so resolve it against a base URL
        Map<String, List<String>> params = NetworkUtils.parseQueryParams(new URL(new URL("http://localhost/"), requestline.getUri()));
        Iterator<Map.Entry<String, List<String>>> i = params.entrySet().iterator();

        String smsto = "";
        String smsbody = "";
        String smstype = "";

        while (i.hasNext()) {
            Map.Entry<String, List<String>> entry = i.next();
            String key = entry.getKey();
            List<String> value = entry.getValue();
            if (value.size() == 0)
                continue;
            if (key.equals("smsto"))
                smsto = value.get(0);
            else if (key.equals("smsbody"))
                smsbody = value.get(0);
            else if (key.equals("smstype"))
                smstype = value.get(0);
            i.remove();
        }

        if (smsto == null)
            smsto = "";
        if (smsbody == null)
            smsbody = "";
        if (smstype == null)
            smstype = "";

        server.logger.logUpdate("GET data request: \"" + smsto + "\" - \"" + smsbody + "\" - \"" + smstype + "\"...", socket);

        String bodytemp = smsbody;
        if (bodytemp.length() > 30)
            bodytemp = bodytemp.substring(0, 30) + " (truncated)";

        // One timestamp feeds both the display date passed to sendSms and sendEmail and the yyyyMM
        // stamp in the quota key, so the check and the increment use the same month.
        long date = new Date().getTime();
        String showdate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
        String tmpDateMonth = new SimpleDateFormat("yyyyMM").format(date);

        //check if we are allowed to send this sms


        boolean canSendNewSMS = false;
        // Having no user, an email request, or a non-positive _sms_max_smsmonth all count as
        // allowed here. Otherwise the stored count must be below the limit. Example: with limit
        // 10, a counter of 9 gives true, while a counter of 10 gives false and the refusal page.
        if (user == null)
            canSendNewSMS = true;
        else if (smstype.equals("email") || user._sms_max_smsmonth <= 0)
            canSendNewSMS = true;
        else if (prefs.getInt("smsused_" + tmpDateMonth + "_" + user.general_uniqueid, 0) < user._sms_max_smsmonth)
            canSendNewSMS = true;
        else
            canSendNewSMS = false;
        if (!canSendNewSMS) {
            server.logger.logError("User isn't allowed to send more SMS...", socket);
            sendSmsResult(conn, request, requestline, "Error, you are not allowed to send more SMS messages!", null);
        } else if (smstype.equals("email") && user != null && !user._sms_allowsendemail) {
            sendSmsResult(conn, request, requestline, "You are not allowed to send email.", null);
        } else if (smstype.equals("email")) {

            //send here

            String result = server.sendEmail(smsto, "", smsbody, "", "", 0, "", date, showdate);
            // sendEmail signals success only with the exact string "ok". Any other return value is
            // shown to the client as the error text.
            if (result.equals("ok"))
                sendSmsResult(conn, request, requestline, "The email has been sent!", null);
            else
                sendSmsResult(conn, request, requestline, "An error occured: " + result, null);
        } else {
            // confirmResult keeps the last successful sendSms result and nonconfirmResult the last
            // failed one. A failure takes precedence for the reply's status fields.
            String[] confirmResult = null;
            String[] nonconfirmResult = null;
            // Splitting an empty smsto yields one empty recipient, so the loop always runs at
            // least once.
            String[] smsto_a = smsto.split(";");
            String confres = "";

            for (String toTemp : smsto_a) {
                // The quota is rechecked for each recipient because every success raises the
                // counter. Example: with limit 10, counter 9 and smsto "a;b;c", a is sent and the
                // counter becomes 10, then b and c get the not-allowed line with no send attempt.
                if (user != null && user._sms_max_smsmonth > 0 && prefs.getInt("smsused_" + tmpDateMonth + "_" + user.general_uniqueid, 0) >= user._sms_max_smsmonth) {
                    confres += toTemp + " - Error, you are not allowed to send more SMS messages!\n";
                    continue;
                }
                String[] result = server.sendSms(server.context, toTemp, "", smsbody, "", "", 0, "", date, showdate);
                // "okmaybe" counts as sent, both for the reply and for the quota counter.
                if (result[0].equals("ok") || result[0].equals("okmaybe")) {
                    // The counter is written only for users with a positive monthly limit, as a
                    // read-then-write through prefs.
                    if (user != null && user._sms_max_smsmonth > 0)
                        prefs.putInt("smsused_" + tmpDateMonth + "_" + user.general_uniqueid, prefs.getInt("smsused_" + tmpDateMonth + "_" + user.general_uniqueid, 0) + 1);
                    confres += toTemp + " - The SMS has been sent!\n";
                    confirmResult = result;
                } else {
                    confres += toTemp + " - An error occured: " + result[1] + "\n";
                    nonconfirmResult = result;
                }
            }

            if (nonconfirmResult == null)
                nonconfirmResult = confirmResult;
            // A single recipient gets a one-line reply built from its result. Several recipients
            // get the per-recipient lines collected in confres.
            if (smsto_a.length == 1) {
                if (nonconfirmResult[0].equals("ok") || nonconfirmResult[0].equals("okmaybe"))
                    sendSmsResult(conn, request, requestline, "The SMS has been sent!", nonconfirmResult);
                else
                    sendSmsResult(conn, request, requestline, "An error occured: " + nonconfirmResult[1], nonconfirmResult);
            } else {
                sendSmsResult(conn, request, requestline, "SMS status:\n\n" + confres, nonconfirmResult);
            }
        }
    }

    /**
     * Parses the body as multipart/form-data using plain string splits. The boundary is everything
     * after "boundary=" in Content-Type: "multipart/form-data; boundary=XYZ" gives "--XYZ" as the
     * part separator. Unlike GET, smsto goes to sendSms whole, without splitting on ';', and a
     * success raises the counter by one per request.
     */
    public void handleSmsPost(DefaultHttpServerConnection conn, org.apache.http.HttpRequest request, RequestLine requestline) throws IOException, org.apache.http.HttpException {
        String type = request.getFirstHeader("Content-Type").getValue();
        String sBoundary = type.substring(type.indexOf("boundary=") + 9);
        String bu = "--" + sBoundary;

        // The header-only request cannot carry an entity. So an entity-enclosing copy with the
        // same request line and headers is built for receiveRequestEntity to fill.
        BasicHttpEntityEnclosingRequest r = new BasicHttpEntityEnclosingRequest(request.getRequestLine());
        r.setHeaders(request.getAllHeaders());
        conn.receiveRequestEntity(r);
        InputStream is = r.getEntity().getContent();
        // The reader uses the platform default charset, and the whole body is buffered in memory
        // one char at a time.
        InputStreamReader reader = new InputStreamReader(is);

        StringBuffer text = new StringBuffer();
        int ch;
        while ((ch = reader.read()) != -1) {
            text.append((char) ch);
        }
        String res = text.toString();

        String smsto = "";
        String smsbody = "";
        String smstype = "";

        // A field's value is the text after its name="..." line and the blank line, up to the next
        // CRLF plus boundary. A missing field, or a part that carries extra header lines after the
        // name, leaves the value empty.
        String[] a_smsto = res.split("name=\"smsto\"\r\n\r\n");
        if (a_smsto.length > 1)
            smsto = a_smsto[1].split("\r\n" + bu)[0];
        String[] a_smsbody = res.split("name=\"smsbody\"\r\n\r\n");
        if (a_smsbody.length > 1)
            smsbody = a_smsbody[1].split("\r\n" + bu)[0];
        String[] a_smstype = res.split("name=\"smstype\"\r\n\r\n");
        if (a_smstype.length > 1)
            smstype = a_smstype[1].split("\r\n" + bu)[0];

        if (smsto == null)
            smsto = "";
        if (smsbody == null)
            smsbody = "";
        if (smstype == null)
            smstype = "";

        server.logger.logUpdate("POST data request: \"" + smsto + "\" - \"" + smsbody + "\" - \"" + smstype + "\"...", socket);

        String bodytemp = smsbody;
        if (bodytemp.length() > 30)
            bodytemp = bodytemp.substring(0, 30) + " (truncated)";

        long date = new Date().getTime();
        String showdate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
        String tmpDateMonth = new SimpleDateFormat("yyyyMM").format(date);

        //check if we are allowed to send this sms


        boolean canSendNewSMS = false;
        // Applies the same quota decision as the GET handler, with the same month key.
        if (user == null)
            canSendNewSMS = true;
        else if (smstype.equals("email") || user._sms_max_smsmonth <= 0)
            canSendNewSMS = true;
        else if (prefs.getInt("smsused_" + tmpDateMonth + "_" + user.general_uniqueid, 0) < user._sms_max_smsmonth)
            canSendNewSMS = true;
        else
            canSendNewSMS = false;
        if (!canSendNewSMS) {
            server.logger.logError("User isn't allowed to send more SMS...", socket);
            sendSmsResult(conn, request, requestline, "Error, you are not allowed to send more SMS messages!", null);
        } else if (smstype.equals("email") && user != null && !user._sms_allowsendemail) {
            sendSmsResult(conn, request, requestline, "You are not allowed to send email.", null);
        } else if (smstype.equals("email")) {

            //send here

            String result = server.sendEmail(smsto, "", smsbody, "", "", 0, "", date, showdate);
            if (result.equals("ok"))
                sendSmsResult(conn, request, requestline, "The email has been sent!", null);
            else
                sendSmsResult(conn, request, requestline, "An error occured: " + result, null);
        } else {
            String[] result = server.sendSms(server.context, smsto, "", smsbody, "", "", 0, "", date, showdate);
            if (result[0].equals("ok") || result[0].equals("okmaybe")) {
                if (user != null && user._sms_max_smsmonth > 0)
                    prefs.putInt("smsused_" + tmpDateMonth + "_" + user.general_uniqueid, prefs.getInt("smsused_" + tmpDateMonth + "_" + user.general_uniqueid, 0) + 1);
                sendSmsResult(conn, request, requestline, "The SMS has been sent!", result);
            } else
                sendSmsResult(conn, request, requestline, "An error occured: " + result[1], result);
        }
    }

    /**
     * Builds the form page from the raw template. Each line is prefixed with "\n", so the result
     * starts with a newline, and %DATA_APPNAME% and %DATA_APPURL% depend on AppInfo.isPaid. The
     * email section sits between two %PART_EMAIL% markers. Splitting on them gives at least three
     * pieces, and the middle piece is kept only when email is allowed: no user, or
     * _sms_allowsendemail set. With fewer than two markers the page is left as is.
     */
    public void sendStartPage(DefaultHttpServerConnection conn, org.apache.http.HttpRequest request, RequestLine requestline) throws IOException, org.apache.http.HttpException {
        server.logger.logUpdate("Sending start page...", socket);

        HttpResponse response = new BasicHttpResponse(new org.apache.http.HttpVersion(1, 1), 200, "OK");

        Resources res = server.context.getResources();

        InputStream istt = res.openRawResource(R.raw.template_default_sms);
        BufferedReader bf = new BufferedReader(new InputStreamReader(istt));
        String line = bf.readLine();
        String result = "";
        while (line != null) {
            result += "\n" + line;
            line = bf.readLine();
        }
        bf.close();

        String temp = "";
        if (!AppInfo.isPaid()) {
            temp = result.replace("%DATA_APPNAME%", "Buy " + AppInfo.getAppName(server.context, ""));
            temp = temp.replace("%DATA_APPURL%", StoreLinks.getStoreUrl(server.context, AppInfo.getAppId(server.context, "paid")));
        } else {
            temp = result.replace("%DATA_APPNAME%", "");
            temp = temp.replace("%DATA_APPURL%", StoreLinks.getStoreUrl(server.context, AppInfo.getAppId(server.context, "")));
        }

        //cut
        if (user == null || user._sms_allowsendemail) {
            String[] temp_a = temp.split("%PART_EMAIL%");
            if (temp_a.length > 2)
                temp = temp_a[0] + temp_a[1] + temp_a[2];
        } else {
            String[] temp_a = temp.split("%PART_EMAIL%");
            if (temp_a.length > 2)
                temp = temp_a[0] + temp_a[2];
        }

        response.addHeader("Content-Type", "text/html");
        response.addHeader("Content-Length", "" + temp.length());
        StringEntity e = new StringEntity(temp);
        response.setEntity(e);
        conn.sendResponseHeader(response);
        conn.sendResponseEntity(response);
    }

    /**
     * Sends 401 with a Basic challenge, which makes a browser prompt for the name and password
     * that authenticate decodes.
     */
    public void sendAuthRequired(DefaultHttpServerConnection conn, org.apache.http.HttpRequest request, RequestLine requestline) throws IOException, org.apache.http.HttpException {
        String temp = "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\"\"http://www.w3.org/TR/1999/REC-html401-19991224/loose.dtd\">" +
                "<HTML>" +
                "  <HEAD>" +
                "    <TITLE>Error</TITLE>" +
                "    <META HTTP-EQUIV=\"Content-Type\" CONTENT=\"text/html; charset=ISO-8859-1\">" +
                "  </HEAD>" +
                "  <BODY><H1>401 Unauthorized.</H1></BODY>" +
                "</HTML>";

        HttpResponse response = new BasicHttpResponse(new org.apache.http.HttpVersion(1, 1), 401, "Authorization Required");
        response.addHeader("WWW-Authenticate", "Basic realm=\"Secure Area\"");
        response.addHeader("Content-Type", "text/html");
        response.addHeader("Content-Length", "" + temp.length());
        StringEntity e = new StringEntity(temp);
        response.setEntity(e);

        conn.sendResponseHeader(response);
        conn.sendResponseEntity(response);
    }

    /**
     * Each connection handles a single request and there is no keep-alive loop. Any exception,
     * including one from authentication or sending, is logged as "Error 43" and the socket is
     * closed. Flush and close run again after handleRequest with errors ignored, since
     * handleRequest may already have closed them.
     */
    @Override
    public void run() {
        DefaultHttpServerConnection conn;
        try {
            conn = new DefaultHttpServerConnection();
            conn.bind(socket, new BasicHttpParams());

            org.apache.http.HttpRequest request = conn.receiveRequestHeader();
            RequestLine requestline = request.getRequestLine();

            if (authenticate(conn, request, requestline))
                handleRequest(conn, request, requestline);

        } catch (Exception e1) {
            server.logger.logError("Error 43: " + e1.getMessage(), socket);
            try {
                socket.close();
            } catch (Exception e) {
            }
            return;
        }
        try {
            conn.flush();
        } catch (Exception e) {
        }
        try {
            conn.close();
        } catch (Exception e) {
        }
        try {
            socket.close();
        } catch (Exception e) {
        }
    }

    /**
     * Renders the result template. message is HTML-encoded into %DATA_MESSAGE%, or "Done!" when
     * empty. addition, the sendSms result array, fills %STATUS_TYPE% from index 0 and
     * %STATUS_MSSG% from index 1. A null addition blanks both. A one-element array fills the type
     * but leaves %STATUS_MSSG% in place, because the exception is swallowed.
     */
    public void sendSmsResult(DefaultHttpServerConnection conn, org.apache.http.HttpRequest request, RequestLine requestline, String message, String[] addition) throws IOException, org.apache.http.HttpException {
        HttpResponse response = new BasicHttpResponse(new org.apache.http.HttpVersion(1, 1), 200, "OK");

        Resources res = server.context.getResources();
        InputStream istt = res.openRawResource(R.raw.template_default_sms_mssg);
        BufferedReader bf = new BufferedReader(new InputStreamReader(istt));
        String line = bf.readLine();
        String result = "";
        while (line != null) {
            result += "\n" + line;
            line = bf.readLine();
        }
        bf.close();

        String temp = "";
        if (!AppInfo.isPaid()) {
            temp = result.replace("%DATA_APPNAME%", "Buy " + AppInfo.getAppName(server.context, "paid"));
        } else {
            temp = result.replace("%DATA_APPNAME%", AppInfo.getAppName(server.context, ""));
        }
        temp = temp.replace("%DATA_APPURL%", StoreLinks.getStoreUrl(server.context, AppInfo.getAppId(server.context, "paid")));

        if (message.equals(""))
            temp = temp.replace("%DATA_MESSAGE%", "Done!");
        else
            temp = temp.replace("%DATA_MESSAGE%", TextUtils.htmlEncode(message));

        if (addition == null) {
            temp = temp.replace("%STATUS_TYPE%", "");
            temp = temp.replace("%STATUS_MSSG%", "");
        } else {
            try {
                temp = temp.replace("%STATUS_TYPE%", TextUtils.htmlEncode(addition[0]));
                temp = temp.replace("%STATUS_MSSG%", TextUtils.htmlEncode(addition[1]));
            } catch (Exception e) {
            }
        }

        response.addHeader("Content-Type", "text/html");
        response.addHeader("Content-Length", "" + temp.length());
        StringEntity e = new StringEntity(temp);
        response.setEntity(e);
        conn.sendResponseHeader(response);
        conn.sendResponseEntity(response);
    }
}
