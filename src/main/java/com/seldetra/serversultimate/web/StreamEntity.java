/*
 * Streams a single-use HTTP response body from an input stream and, according to the request's
 * ShtaccessConfig, can transform it on the way out. writeTo builds a chain of output wrappers:
 * gzip sits next to the socket stream and a password-based cipher sits above it, so the content is
 * encrypted first and the ciphertext is then compressed. It then copies the input, expanding SSI
 * tags line by line when enabled. When an archive type is set, it writes a TAR, TGZ or ZIP of the
 * readable files in directory instead. The consumed flag controls isStreaming.
 */
package com.seldetra.serversultimate.web;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.security.SecureRandom;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.apache.http.entity.AbstractHttpEntity;

public class StreamEntity extends AbstractHttpEntity {

    private final InputStream content;
    private final long contentLength;
    /**
     * Set by consumeContent or by a completed writeTo, after which isStreaming reports false.
     */
    private boolean consumed = false;
    
    RequestHandler handler = null;
    /**
     * The caller's own switch; SSI runs only when this and the config's ssiEnabled value of 1 are
     * both set.
     */
    boolean ssiEnabled = false;
    /**
     * For SSI, the served file or its directory; for archives, the directory whose direct child
     * files are packed.
     */
    File directory = null;
    /**
     * "" sends the plain body, "TAR" and "TGZ" give tar output, and any other non-empty value
     * gives ZIP.
     */
    String archiveType = "";

    /**
     * A negative length means the size is unknown, and writeTo then copies until end of stream.
     */
    public StreamEntity(final InputStream in, final long length, RequestHandler handler, boolean ssiEnabled, File directory, String archiveType) {
        this.handler = handler;
        content = in;
        contentLength = length;
        this.ssiEnabled = ssiEnabled;
        this.directory = directory;
        this.archiveType = archiveType;

    }

    @Override
    public void consumeContent() throws IOException {
        consumed = true;
        content.close();
    }

    @Override
    public InputStream getContent() throws IOException {
        return content;
    }

    @Override
    public long getContentLength() {
        return contentLength;
    }

    @Override
    public boolean isRepeatable() {
        // The body comes from one input stream that cannot be rewound, so it can be sent only
        // once.
        return false;
    }

    @Override
    public boolean isStreaming() {
        return !consumed;
    }

    @Override
    public void writeTo(OutputStream real_outstream) throws IOException {
        if (real_outstream == null) throw new IllegalArgumentException("Output stream may not be null");
        InputStream instream = content;
        java.io.OutputStream op = real_outstream;
        
        // Only an explicit 1 turns gzip on; 0 and 2 both leave it off.
        if (handler.config.gzipEnabled==1) {
            handler.server.logger.logUpdate("GZIP compression is on...", handler.socket);
            op = new GZIPOutputStream(real_outstream);
        }

        
        if (handler.config.encryptionEnabled==1) {
            String keyAlgorithm = "";
            String transformation = "";
            if (handler.config.encryptionType.equals("DES")) {
                handler.server.logger.logUpdate("Encryption is on: DES...", handler.socket);
                keyAlgorithm = "PBEWITHSHAAND2-KEYTRIPLEDES-CBC";
                transformation = "DESede/CBC/PKCS7Padding";
            } else {
                handler.server.logger.logUpdate("Encryption is on: AES...", handler.socket);
                keyAlgorithm = "PBEWITHSHAAND128BITAES-CBC-BC";
                transformation = "AES/CBC/PKCS7Padding";
            }
            
            byte[] defSalt = "This is a long constant phrase used as salt to create PBE key".getBytes();
            // An empty configured salt falls back to the built-in phrase.
            if (!handler.config.encryptionSalt.equals("")) { defSalt = handler.config.encryptionSalt.getBytes(); }
            char[] defpassw = handler.config.encryptionPassword.toCharArray();
            int defiter = handler.config.encryptionIterations;
            // Derives a 128-bit key from the password, salt and iteration count.
            PBEKeySpec pbeKeySpec = new PBEKeySpec(defpassw, defSalt, defiter, 128);
            SecretKeyFactory keyFact = null;
            SecretKey key = null;
            try {
                keyFact = SecretKeyFactory.getInstance(keyAlgorithm);
                key = keyFact.generateSecret(pbeKeySpec);
            } catch(Exception e) {
                String er = e.getMessage();
                // Wrapped as an IOException so that writeTo's declared signature still holds.
                throw new IOException(er, e);
            }
            
            SecureRandom sr = new SecureRandom();
            Cipher cipher = null;
            try {
                // The cipher is created by the same PBE algorithm name that the key factory used.
                cipher = Cipher.getInstance(keyAlgorithm);
            } catch(Exception e) {
                String er = e.getMessage();
                throw new IOException(er, e);
            }
            try {
                cipher.init(Cipher.ENCRYPT_MODE, key, sr);
            } catch(Exception e) {
                String er = e.getMessage();
                throw new IOException(er, e);
            }
            // The cipher wraps the gzip stream, when present, so compression is applied to the
            // ciphertext.
            op = new CipherOutputStream(op, cipher);
            
        }
        
        
        if (archiveType.equals("")) {
            if (ssiEnabled && handler.config.ssiEnabled==1) {
                handler.server.logger.logUpdate("SSI is on...", handler.socket);
                
                // Uses the platform default charset. readLine strips line endings and newLine
                // writes the platform separator, so the bytes sent can differ from contentLength.
                BufferedReader in2 = new BufferedReader(new InputStreamReader(instream));
                BufferedWriter out2 = new BufferedWriter( new OutputStreamWriter( op ) );
                String line;
                while ((line = in2.readLine()) != null) {
                    out2.append(ShtaccessConfig.processSsi(line, directory, handler));
                    out2.newLine();
                }
                out2.flush();
                // Closing the writer closes the whole wrapper chain, including the real output
                // stream.
                out2.close();
                
                in2.close();
                
            } else {
                byte[] buffer = new byte[2048];
                if (contentLength < 0) {
                    // consume until EOF
                    int len;
                    while ((len=instream.read(buffer)) != -1)  { op.write(buffer, 0, len); }
                } else {
                    // consume no more than length
                    long remaining = contentLength;
                    while (remaining > 0) {
                        // Never reads past the declared length. Example: with 5000 bytes
                        // remaining, the reads are 2048, 2048 and then 904.
                        int len = instream.read(buffer, 0, (int)Math.min(2048, remaining));
                        // A stream that ends early stops the copy short without an error.
                        if (len == -1)  { break; }
                        op.write(buffer, 0, len);
                        remaining -= len;
                    }
                }
                // Closing a wrapper writes the gzip trailer or the final cipher block; with no
                // wrapper, the caller's stream is left open.
                if (op != real_outstream) op.close();
            }
        } else {
        
            // For TGZ a second gzip layer is added inside op, on top of any gzip from the config.
            if (archiveType.equals("TAR") || archiveType.equals("TGZ")) {
                org.kamranzafar.jtar.TarOutputStream outstream = null;
                if (archiveType.equals("TGZ")) {
                    handler.server.logger.logUpdate("Archive is on: TGZ...", handler.socket);
                    outstream = new org.kamranzafar.jtar.TarOutputStream(new BufferedOutputStream(new java.util.zip.GZIPOutputStream(op)));
                } else {
                    handler.server.logger.logUpdate("Archive is on: TAR...", handler.socket);
                    outstream = new org.kamranzafar.jtar.TarOutputStream(new BufferedOutputStream(op));
                }
                
                
                // Only direct children are packed; subdirectories and unreadable files are
                // skipped, and a null listing produces an empty archive.
                File[] files = directory.listFiles();
                if (files!=null) {
                    for(int i = 0; i < files.length; i++){
                        File f = files[i];
                        
                        if (f.canRead() && f.isFile()) {
                            // Entries are named by file name only, so the archive has no folder
                            // structure.
                            org.kamranzafar.jtar.TarEntry entry = new org.kamranzafar.jtar.TarEntry(f, f.getName());
                            outstream.putNextEntry(entry);
                            BufferedInputStream origin = new BufferedInputStream(new FileInputStream(f));
                            try {
                            int count;
                            byte data[] = new byte[2048];
                            while ((count = origin.read(data)) != -1) {
                                outstream.write(data, 0, count);
                            }
                            outstream.flush();
                            } finally {
                            origin.close();
                            }
                        }
                        
                    }
                }
                
                
                // Closing writes the tar end blocks and closes the whole stream chain.
                outstream.close();
                
            } else {
                handler.server.logger.logUpdate("Archive is on: ZIP...", handler.socket);
                
                ZipOutputStream outstream = new ZipOutputStream(new BufferedOutputStream(op));
                byte data[] = new byte[2048];
                
                
                File[] files = directory.listFiles();
                if (files!=null) {
                    for(int i = 0; i < files.length; i++){
                        File f = files[i];
                        
                        if (f.canRead() && f.isFile()) {
                            FileInputStream fi = new FileInputStream(f);
                            BufferedInputStream origin = new BufferedInputStream(fi, 2048);
                            try {
                            ZipEntry entry = new ZipEntry(f.getName());
                            outstream.putNextEntry(entry);
                            int count;
                            while ((count = origin.read(data, 0, 2048)) != -1) {
                                outstream.write(data, 0, count);
                            }
                            } finally {
                            origin.close();
                            }
                        }
                        
                    }
                }
                
                
                // Closing finishes the ZIP central directory and closes the whole stream chain.
                outstream.close();
            }
        }
        // Reached only when writing succeeded; an exception leaves the entity marked as still
        // streaming.
        consumed = true;
    }
}
