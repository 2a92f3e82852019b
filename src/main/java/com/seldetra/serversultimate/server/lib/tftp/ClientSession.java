/*
 * Serves one TFTP transfer (RFC 1350) from its own port: a read request sends the file from the
 * read root in 512-byte blocks, a write request stores the file in the write root, each block
 * resent or awaited up to the server's timeout retries. The server mode (getandput, getonly,
 * putonly) decides which requests are allowed, and no path may leave its root.
 */
package com.seldetra.serversultimate.server.lib.tftp;

import com.seldetra.serversultimate.classes.ServerLogger;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;

import org.apache.commons.net.tftp.TFTPAckPacket;
import org.apache.commons.net.tftp.TFTPDataPacket;
import org.apache.commons.net.tftp.TFTPErrorPacket;
import org.apache.commons.net.tftp.TFTPPacket;
import org.apache.commons.net.tftp.TFTPReadRequestPacket;

/**
 * Each instance serves one transfer when run is called, and it keeps its own socket, so sessions
 * for different clients share no state apart from the settings and the logger.
 */
public class ClientSession implements Runnable {
    private final AcceptedConnection connection;
    private final DataSaveServers servers;
    private final ServerLogger logger;
    /**
     * Bound to a fresh ephemeral port in run, because TFTP continues a transfer from a new server
     * port; the client then sends all later packets here and not to the well-known port.
     */
    private DatagramSocket socket;

    public ClientSession(AcceptedConnection connection, DataSaveServers servers, ServerLogger logger) {
        this.connection = connection;
        this.servers = servers;
        this.logger = logger;
    }

    @Override
    public void run() {
        // Anything that is not a read request is handled as a write.
        boolean read = connection.request instanceof TFTPReadRequestPacket;
        String name = connection.request.getFilename();
        try {
            socket = new DatagramSocket();
            // Each receive blocks for at most 5000 ms, and each such timeout counts as one retry
            // in receive.
            socket.setSoTimeout(5000);
            // Each mode names the one direction it allows, so a read is refused only in putonly
            // and a write only in getonly; any other mode value, getandput included, permits both.
            if (servers._tftp_servermode.equals(read ? "putonly" : "getonly")) {
                error(TFTPErrorPacket.ILLEGAL_OPERATION, (read ? "Reading" : "Writing") + " is not allowed");
                return;
            }
            File root = new File(read ? servers._tftp_path_read : servers._tftp_path_write);
            File file = new File(root, name);
            // Comparing canonical paths resolves ".." and symbolic links. The appended separator
            // stops a root "/srv/tftp" from matching "/srv/tftp2/x", and a name that resolves to
            // the root itself is refused as well.
            if (!file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator)) {
                error(TFTPErrorPacket.ACCESS_VIOLATION, "Path outside the root");
                return;
            }
            if (read) {
                // Directories and missing names both fail isFile, so both get FILE_NOT_FOUND.
                if (!file.isFile()) {
                    error(TFTPErrorPacket.FILE_NOT_FOUND, "File not found");
                    return;
                }
                logger.logUpdate("Sending '" + name + "'...", connection.getAddress());
                try (InputStream in = new FileInputStream(file)) {
                    sendFile(in);
                }
            } else {
                logger.logUpdate("Receiving '" + name + "'...", connection.getAddress());
                // FileOutputStream is opened without append, so an existing file with this name is
                // truncated before the first block arrives.
                try (OutputStream out = new FileOutputStream(file)) {
                    receiveFile(out);
                }
            }
            logger.logUpdate("Transfer of '" + name + "' done.", connection.getAddress());
        } catch (Exception e) {
            // An exception that comes after stop has closed the socket, for example from another
            // thread, is not logged as a failure.
            if (socket == null || !socket.isClosed()) logger.logError("Transfer of '" + name + "' failed: " + e.getMessage(), connection.getAddress());
        } finally {
            // Runs on every exit path, the early error returns included, so the session port is
            // released.
            stop();
        }
    }

    /**
     * A final block shorter than 512 bytes, which may be empty, tells the client the file is
     * complete. For example, a 1024-byte file goes out as two full blocks, 1 and 2, followed by an
     * empty block 3.
     */
    private void sendFile(InputStream in) throws Exception {
        byte[] block = new byte[TFTPDataPacket.MAX_DATA_LENGTH];
        int number = 1, length;
        do {
            length = 0;
            // One read may return fewer bytes than asked for, so reading repeats until the block
            // is full or read returns 0 or -1 at end of stream.
            for (int n; length < block.length && (n = in.read(block, length, block.length - length)) > 0; ) length += n;
            TFTPDataPacket data = new TFTPDataPacket(connection.getAddress(), connection.getPort(), number, block, 0, length);
            int tries = 0;
            while (true) {
                socket.send(data.newDatagram());
                // Every resend raises tries, including one caused by a stale or duplicate ACK, and
                // receive throws once the server's retry limit is reached. A timeout (null) or an
                // ACK for another block sends the same block again.
                TFTPPacket reply = receive(tries++);
                if (reply instanceof TFTPAckPacket && ((TFTPAckPacket) reply).getBlockNumber() == number) break;
            }
            // Block numbers wrap from 65535 to 0, so files longer than 65535 blocks keep going.
            number = (number + 1) & 0xffff;
        } while (length == block.length);
    }

    /**
     * ACK 0 answers the write request itself. Each expected block is written once and
     * acknowledged, and a repeat of the last block only gets its ACK again, so a lost ACK does not
     * duplicate data in the file.
     */
    private void receiveFile(OutputStream out) throws Exception {
        int number = 0, tries = 0;
        TFTPAckPacket ack = new TFTPAckPacket(connection.getAddress(), connection.getPort(), 0);
        socket.send(ack.newDatagram());
        while (true) {
            TFTPPacket packet = receive(tries);
            // On a timeout the last ACK is sent again; tries keeps growing until receive throws.
            if (packet == null) {
                tries++;
                socket.send(ack.newDatagram());
                continue;
            }
            // Packets that are not data are skipped without a resend; error packets never get
            // here, because receive throws on them.
            if (!(packet instanceof TFTPDataPacket)) continue;
            TFTPDataPacket data = (TFTPDataPacket) packet;
            // The expected block is one past the last block written, wrapped to 16 bits in the
            // same way as the sender's numbers.
            if (data.getBlockNumber() == ((number + 1) & 0xffff)) {
                out.write(data.getData(), data.getDataOffset(), data.getDataLength());
                number = data.getBlockNumber();
                // tries is reset only when a new block is accepted, so repeated duplicates still
                // use up the retry budget.
                tries = 0;
                ack = new TFTPAckPacket(connection.getAddress(), connection.getPort(), number);
            }
            socket.send(ack.newDatagram());
            // Only the block just accepted, or a repeat of it, can end the transfer. For a
            // 700-byte upload, block 1 carries 512 bytes and block 2 carries 188; after block 2 is
            // written and ACK 2 is sent, the method returns.
            if (data.getBlockNumber() == number && data.getDataLength() < TFTPDataPacket.MAX_DATA_LENGTH) return;
        }
    }

    /** The next packet from the client, or null on a timeout that may still be retried. */
    private TFTPPacket receive(int tries) throws Exception {
        // The buffer has four bytes beyond the segment size, room for a data packet's opcode and
        // block number in front of a full 512-byte payload.
        DatagramPacket datagram = new DatagramPacket(new byte[TFTPPacket.SEGMENT_SIZE + 4], TFTPPacket.SEGMENT_SIZE + 4);
        try {
            do {
                // Datagrams from any other address or port are dropped without a reply and the
                // wait starts again. Each wait has its own 5000 ms limit, so stray traffic can
                // lengthen the total wait.
                socket.receive(datagram);
            } while (datagram.getPort() != connection.getPort() || !datagram.getAddress().equals(connection.getAddress()));
        } catch (SocketTimeoutException e) {
            // A timeout below the retry limit returns null so the caller can resend; at the limit
            // the timeout propagates and ends the transfer.
            if (tries >= servers.general_maxtimeoutretries) throw e;
            return null;
        }
        TFTPPacket packet = TFTPPacket.newTFTPPacket(datagram);
        // An error packet from the client aborts the transfer through the catch block in run.
        if (packet instanceof TFTPErrorPacket) throw new Exception(((TFTPErrorPacket) packet).getMessage());
        return packet;
    }

    /**
     * Sends from the session socket to the requester's address and port; every caller returns
     * right after it, and the finally block in run then closes the socket.
     */
    private void error(int code, String message) throws Exception {
        logger.logError(message + ": '" + connection.request.getFilename() + "'.", connection.getAddress());
        socket.send(new TFTPErrorPacket(connection.getAddress(), connection.getPort(), code, message).newDatagram());
    }

    /**
     * Can be called from another thread to abort a transfer; closing the socket makes a pending
     * receive throw.
     */
    public void stop() {
        try {
            socket.close();
        } catch (Exception ignored) {
        }
    }
}
