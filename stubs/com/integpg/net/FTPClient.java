/*
 * Stand-in for com.integpg.net.FTPClient, the FTP client of the controller device's runtime, which
 * is not to be had off the device. It has only the members that ftp.Ftp calls, and hands the
 * protocol to Apache Commons Net.
 */
package com.integpg.net;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.commons.net.PrintCommandListener;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;

public class FTPClient {

    // The exchange since the last resetLog(), with the login masked.
    StringWriter  log = new StringWriter();
    Session       ftp = new Session();

    /**
     * In explicit mode FTPSClient starts TLS inside connect. Here TLS starts only when auth() asks.
     */
    static class Session extends FTPSClient {
        boolean tls = false;

        @Override
        protected void execAUTH() throws IOException {
            if (tls) {
                super.execAUTH();
            }
        }

        @Override
        protected void sslNegotiation() throws IOException {
            if (tls) {
                super.sslNegotiation();
            }
        }

        String listing(String command) throws IOException {
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            _retrieveFile(command, null, text);
            return text.toString();
        }
    }

    public FTPClient() {
        ftp.addProtocolCommandListener(new PrintCommandListener(new PrintWriter(log), true));
    }

    public boolean connect(String server) {
        try {
            ftp.connect(server, FTP.DEFAULT_PORT);
            if (FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
                return true;
            }
            ftp.disconnect();
        }
        catch (IOException ex) {
            // The program is told only that no connection was made.
        }
        return false;
    }

    public boolean isConnected() {
        return ftp.isConnected();
    }

    public void close() throws IOException {
        ftp.disconnect();
    }

    public String quit() throws IOException {
        ftp.quit();
        return reply();
    }

    public void resetLog() {
        log.getBuffer().setLength(0);
    }

    public String getLog() {
        return log.toString();
    }

    // AUTH TLS on the open control connection, then PBSZ 0 and PROT P so that transfers are
    // protected too.
    public boolean auth() {
        ftp.tls = true;
        try {
            ftp.execAUTH();
            ftp.sslNegotiation();
            ftp.execPBSZ(0);
            ftp.execPROT("P");
            return true;
        }
        catch (IOException ex) {
            return false;
        }
        finally {
            ftp.tls = false;
        }
    }

    public boolean login(String user, String password) throws IOException {
        return ftp.login(user, password);
    }

    public String type(String type) throws IOException {
        ftp.setFileType(type.equals("I") ? FTP.BINARY_FILE_TYPE : FTP.ASCII_FILE_TYPE);
        return reply();
    }

    public String pwd() throws IOException {
        ftp.pwd();
        return reply();
    }

    public String cwd(String dir) throws IOException {
        ftp.cwd(dir);
        return reply();
    }

    public void setPassive(boolean passive) {
        if (passive) {
            ftp.enterLocalPassiveMode();
        }
        else {
            ftp.enterLocalActiveMode();
        }
    }

    // The listing as the server sends it: names only, or the full LIST.
    public String dir(boolean names) throws IOException {
        return ftp.listing(names ? "NLST" : "LIST");
    }

    public boolean retrieve(String localFile, String remoteFile) throws IOException {
        try (OutputStream file = new FileOutputStream(localFile)) {
            return ftp.retrieveFile(remoteFile, file);
        }
        catch (FileNotFoundException ex) {
            log.write(ex.getMessage() + "\r\n");
            return false;
        }
    }

    public boolean store(String localFile, String remoteFile) throws IOException {
        try (InputStream file = new FileInputStream(localFile)) {
            return ftp.storeFile(remoteFile, file);
        }
        catch (FileNotFoundException ex) {
            log.write(ex.getMessage() + "\r\n");
            return false;
        }
    }

    public boolean delete(String remoteFile) throws IOException {
        return ftp.deleteFile(remoteFile);
    }

    public boolean mkdir(String dir) throws IOException {
        return ftp.makeDirectory(dir);
    }

    public boolean rmdir(String dir) throws IOException {
        return ftp.removeDirectory(dir);
    }

    private String reply() {
        return ftp.getReplyString().trim();
    }

}
