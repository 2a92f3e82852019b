/*
 * Sends plain-text email over SMTPS. A MailSender holds the host, port and credentials, taken from
 * DataSaveSettings or passed in directly. It builds a mail Session with SSL socket properties and
 * also serves as that session's Authenticator. sendMail runs a SendMailTask thread, which builds a
 * MimeMessage, connects an smtps Transport and sends; sendMail waits on the thread with join and
 * then returns the task's result string. Because sendMail is synchronized, one instance handles
 * one send at a time.
 */
package com.seldetra.serversultimate.classes;

import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Security;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class MailSender extends Authenticator {

    /**
     * Null when the host/port constructor is used, and sendMail then skips the enable check.
     */
    DataSaveSettings settings = null;

    /**
     * When non-null, run() sets this as the message content after the text body, so it takes the
     * body's place.
     */
    Multipart mailContent = null;

    // registers an additional security provider
    static {
        Security.addProvider(new MailSecurityProvider());
    }

    private String username;
    private String password;
    private Session mailSession;
    private String host;
    private int port;

    public MailSender(DataSaveSettings settings_p) {

        settings = settings_p;

        username = settings.settings_email_username;
        port = settings.settings_email_port;
        password = settings.settings_email_password;
        host = settings.settings_email_host;

        initSession();
    }

    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
        return new PasswordAuthentication(username, password);
    }

    public void initSession() {
        Properties props = new Properties();
        props.setProperty("mail.transport.protocol", "smtps");
        props.setProperty("mail.host", host);
        props.put("mail.smtp.auth", "true");
        props.put("mail.smtp.port", port);
        props.put("mail.smtp.socketFactory.port", port);
        // The SSL socket factory, together with fallback set to "false", means connections are
        // made over SSL only and never drop back to plain sockets.
        props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
        props.put("mail.smtp.socketFactory.fallback", "false");
        props.setProperty("mail.smtp.quitwait", "false");

        // getDefaultInstance creates the JVM-wide default session on its first call, using these
        // properties and this authenticator. Later calls return that same session.
        mailSession = Session.getDefaultInstance(props, this);
    }

    public MailSender(String host_p, int port_p, String user_p, String pass_p) {
        username = user_p;
        port = port_p;
        password = pass_p;
        host = host_p;

        initSession();
    }

    public synchronized String sendMail(String subject, String messageBody, String sender, String recipients) {
        // Only a settings-based sender can be switched off. The returned notice takes the place of
        // "ok" or an error message.
        if (settings != null && !settings.settings_email_enable) {
            return "Email has been disabled on the settings page.";
        }
        SendMailTask m_task = new SendMailTask(this, subject, messageBody, sender, recipients);
        m_task.start();
        try {
            // join blocks the caller until the send finishes, so sendMail behaves synchronously.
            // If the wait is interrupted it ends early, and result may still be "".
            m_task.join();
        } catch (InterruptedException e) {
        }
        return m_task.result;
    }


    /**
     * Performs one send on its own thread and records the outcome in result. result stays "" until
     * run finishes; then it holds "ok" or the exception's message.
     */
    public static class SendMailTask extends Thread {

        public String result = "";
        MailSender mailSender;
        String subject = "";
        String body = "";
        String sender = "";
        String recipients = "";

        public SendMailTask(MailSender p, String subject_p, String messageBody_p, String sender_p, String recipients_p) {
            mailSender = p;
            subject = subject_p;
            body = messageBody_p;
            sender = sender_p;
            recipients = recipients_p;
        }

        /**
         * Feeds the body bytes to the DataHandler. It is read-only: getOutputStream always throws.
         */
        public class ByteArrayDataSource implements DataSource {
            private byte[] data;
            private String type;

            public ByteArrayDataSource(byte[] data, String type) {
                super();
                this.data = data;
                this.type = type;
            }

            @Override
            public String getContentType() {
                // A null type falls back to "application/octet-stream". run() always passes
                // "text/plain".
                if (type == null)
                    return "application/octet-stream";
                else
                    return type;
            }

            @Override
            public InputStream getInputStream() throws IOException {
                return new ByteArrayInputStream(data);
            }

            @Override
            public String getName() {
                return "ByteArrayDataSource";
            }

            @Override
            public OutputStream getOutputStream() throws IOException {
                throw new IOException("Not Supported");
            }
        }

        @Override
        public void run() {

            Transport transport = null;
            try {
                MimeMessage message = new MimeMessage(mailSender.mailSession);
                // getBytes uses the platform default charset to encode the body.
                DataHandler handler = new DataHandler(new ByteArrayDataSource(body.getBytes(), "text/plain"));

                message.setSender(new InternetAddress(sender));
                message.setFrom(new InternetAddress(sender));
                message.setSubject(subject);
                message.setDataHandler(handler);

                if (mailSender.mailContent != null)
                    message.setContent(mailSender.mailContent);

                if (recipients.indexOf(',') > 0)
                    message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(recipients));
                else
                    message.setRecipient(Message.RecipientType.TO, new InternetAddress(recipients));

                transport = mailSender.mailSession.getTransport("smtps");
                // The stored credentials are passed to connect explicitly, rather than coming from
                // getPasswordAuthentication.
                transport.connect(mailSender.host, mailSender.port, mailSender.username, mailSender.password);
                transport.sendMessage(message, message.getAllRecipients());
                transport.close();


                result = "ok";

            } catch (Exception e) {
                // Any failure, from addressing to sending, ends up here. The message can be null,
                // and sendMail then returns null.
                result = e.getMessage();
            } finally {
                if (transport != null && transport.isConnected()) {
                    try {
                        transport.close();
                    } catch (Exception e) {
                    }
                }
            }

        }

    }


}
