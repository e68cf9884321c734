/*
 * Moves files between local directories and FTP servers on a fixed cycle. configure builds one
 * FTPConnection per child configuration node, and each connection either uploads the files of a
 * local directory (export) or downloads the files of a remote directory (import). The Worker
 * thread started by activate runs every connection in turn over one shared FTPClient, then sleeps
 * for the scan interval and repeats. After a successful transfer the source copy is deleted, so a
 * file is normally moved only once. The worker reads connections and scanInterval, which configure
 * sets, and passivate stops it by interrupting it.
 */
package pcms2.distributed;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.rmi.RemoteException;

import pcms2.framework.BaseComponent;
import pcms2.framework.IThread;
import pcms2.framework.config.Configuration;
import pcms2.framework.config.ConfigurationException;

public class FTPMailer extends BaseComponent {

    private static final String HOST_ATTRIBUTE = "host";
    private static final String SCAN_INTERVAL_ATTRIBUTE = "scan-interval";
    private static final String EXPORT_NODE = "export";
    private static final String IMPORT_NODE = "import";
    private static final String USER_ATTRIBUTE = "user";
    private static final String PASSWORD_ATTRIBUTE = "password";
    private static final String SOURCE_DIRECTORY_ATTRIBUTE = "source";
    private static final String TARGET_DIRECTORY_ATTRIBUTE = "target";

    private IThread worker;
    private long scanInterval;
    private FTPConnection[] connections;

    /*
     * (non-Javadoc)
     * 
     * @see pcms2.framework.BaseComponent#configure()
     */
    protected void configure() throws ConfigurationException {
        // Passed straight to Thread.sleep, so it is used as a number of milliseconds.
        scanInterval = config.getDuration(SCAN_INTERVAL_ATTRIBUTE);
        Configuration[] children = config.getChildren();
        // Connections keep the order of the child nodes, and the worker processes them in that
        // order each round.
        connections=new FTPConnection[children.length];
        for (int i = 0; i < children.length; i++) {
            connections[i]=new FTPConnection(children [i]);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see pcms2.framework.BaseComponent#activate()
     */
    public void activate() throws RemoteException {
        worker = startThread(new Worker(), "Worker");
    }

    /*
     * (non-Javadoc)
     * 
     * @see pcms2.framework.BaseComponent#passivate()
     */
    public void passivate() {
        if (worker != null) {
            // The interrupt ends the worker's loop, either by waking Thread.sleep or at the
            // interrupted() check at the start of the next round.
            worker.interrupt();
            worker.joinForce();
        }
    }
    
    private final class FTPConnection {
        private final boolean exporter;
        private final String host;
        private final String user;
        private final String password;
        private final String target;
        private final String source;
        
        private FTPConnection(Configuration config) throws ConfigurationException { 
            // Node type picks the direction: import pulls from the server and export pushes to it.
            // Any other type aborts configuration of the whole component.
            if (config.getType() == IMPORT_NODE) {
                exporter = false;
            } else if (config.getType() == EXPORT_NODE) {
                exporter = true;
            } else {
                throw new ConfigurationException(message(
                        "unknonw.node", config, config.getType()));
            }
            host=config.getString(HOST_ATTRIBUTE);
            user= config.getString(USER_ATTRIBUTE);
            password=config.getString(PASSWORD_ATTRIBUTE);
            source=config.getString(SOURCE_DIRECTORY_ATTRIBUTE);
            target=config.getString(TARGET_DIRECTORY_ATTRIBUTE);
        }
        
        public void process(FTPClient ftp) {
            log.debug("Synchronizing " + source + " and " + target);
            try {
                ftp.connect(host);
                // A socket connect can succeed while the server refuses the session, so the reply
                // code is checked. The early return still passes through the outer finally, which
                // disconnects.
                if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
                    log.error(message("cannon.connect.host", host));
                    return;
                }
                log.debug("Connected");
                try {
                    if (ftp.login(user, password)) {
                        log.debug("Logged in");
                        ftp.setFileType(FTP.BINARY_FILE_TYPE);
                        if (exporter) {
                            // The remote name is target joined to the file name by plain
                            // concatenation, so target needs its own trailing separator. For
                            // example, "/in/" and "a.txt" give "/in/a.txt". listFiles returns null
                            // when source is not a readable directory, which the check below
                            // handles.
                            File lfarr[] = new File(source).listFiles();
                            
                            log.debug("File list exported");
                            if (lfarr != null) {
                                for (int i = 0; i < lfarr.length; i++) {
                                    // Only files directly inside source are exported;
                                    // subdirectories are skipped, not descended into.
                                    if (!lfarr[i].isDirectory()) {
                                        exportFile(ftp, lfarr[i], target
                                                + lfarr[i].getName());
                                    }
                                }
                            }
                        } else {
                            FTPFile rfarr[] = ftp.listFiles(source);
                            log.debug("File list imported");
                            if (rfarr != null) {
                                for (int i = 0; i < rfarr.length; i++) {
                                    log.debug("File " + rfarr[i]);
                                    // Names rejected by isPlainFileName are skipped, so a listed
                                    // name such as "../x" or "sub/x" is never joined onto the
                                    // local target path.
                                    if (!rfarr[i].isDirectory()
                                            && isPlainFileName(rfarr[i].getName())) {
                                        importFile(ftp, source
                                                + rfarr[i].getName(), target
                                                + rfarr[i].getName());
                                    }
                                }
                            }
                        }
                        log.debug("Processed");
                    } else {
                        log.error(message("cannot.login", host));
                    }
                } finally {
                    // Runs whether login failed, the transfer finished, or an exception was
                    // thrown.
                    ftp.logout();
                }
            } catch (IOException e) {
                log.error(message("ftp.error", e.getMessage()));
            } finally {
                // The client is shared by all connections, so it is disconnected here after every
                // pass, before the next connection calls connect.
                if (ftp.isConnected()) {
                    try {
                        ftp.disconnect();
                    } catch (IOException e) {
                        log.error(message("cannot.disconnect", host, e
                                .getMessage()));
                    }
                }
            }
        }

        /**
         * "a.txt" passes, while "", ".", "..", "d/a" and "d\\a" fail. The last test also rejects
         * any name that the local platform would split into a path.
         */
        private boolean isPlainFileName(String name) {
            return name != null && name.length() > 0 && !name.equals(".")
                    && !name.equals("..") && name.indexOf('/') < 0
                    && name.indexOf('\\') < 0
                    && new File(name).getName().equals(name);
        }

        private void importFile(FTPClient ftp, String rfname, String lfname) {
            OutputStream os;
            try {
                // The local file is created, or an existing one truncated, before the download
                // starts. A failed retrieve therefore leaves an empty or partial local file
                // behind.
                os = new FileOutputStream(lfname);
            } catch (IOException e) {
                log.error(message("cannot.create.local.file", lfname, e
                        .getMessage()));
                return;
            }
            try {
                if (ftp.retrieveFile(rfname, os)) {
                    // The remote file is deleted only after a complete retrieve. If the delete
                    // fails, the file stays on the server and is downloaded again on the next
                    // scan, overwriting the local copy.
                    if (ftp.deleteFile(rfname)) {
                        log.info(message("successfully.imported", rfname));
                    } else {
                        log.error(message("cannot.delete.ftp.file", rfname));
                    }
                } else {
                    log.error(message("cannot.import.file", rfname));
                }
            } catch (IOException e) {
                log.error(message("file.import.error", rfname, e.getMessage()));
            } finally {
                try {
                    os.close();
                } catch (IOException e2) {
                    log.error(message("cannot.close.target.file", lfname, e2
                            .getMessage()));
                }
            }
        }

        private void exportFile(FTPClient ftp, File lfile, String rfname) {
            InputStream is;
            try {
                is = new FileInputStream(lfile);
            } catch (IOException e) {
                log.error(message("cannot.open.local.file", lfile, e
                        .getMessage()));
                return;
            }
            try {
                // The local file is deleted only after the upload succeeds. If both delete
                // attempts fail, it is uploaded again on the next scan.
                if (ftp.storeFile(rfname, is)) {
                    if ( lfile.delete()) {
                        log.info(message("successfully.exported", lfile));
                    } else {
                        // The open stream may prevent deletion; close it and retry
                        try {
                            is.close();
                            // Setting the stream to null keeps the finally block from closing it a
                            // second time.
                            is=null;
                        } catch (IOException e2) {
                            log.error(message(
                                    "cannot.close.source.file1", lfile, e2.getMessage()));
                        }
                        if (lfile.delete()) {
                            log.info(message("export.succeded", lfile));
                        } else {
                            log.error(message("cannot.delete.local.file",
                                    lfile));
                        }
                    }
                } else {
                    log.error(message("cannot.export.file", lfile));
                }
            } catch (IOException e) {
                log.error(message("file.export.error", lfile, e
                        .getMessage()));
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e2) {
                        log.error(message(
                                "cannot.close.source.file", lfile, e2.getMessage()));
                    }
                }
            }
        }
    }

    private class Worker implements Runnable {
        /**
         * A single client belongs to the worker and is reused for every connection in sequence.
         * process opens and closes the session each time, so no connection state carries over
         * between connections.
         */
        private final FTPClient ftp = new FTPClient();

        public void run() {
            try {
                for (;;) {
                    // The interrupted() check catches an interrupt that arrives while a round is
                    // running. An interrupt during the sleep makes it throw instead. Either way,
                    // run ends quietly through the empty catch.
                    if (Thread.interrupted()) {
                        throw new InterruptedException();
                    }
                    for (int i = 0; i < connections.length; i++) {
                        connections[i].process(ftp);
                    }
                    Thread.sleep(scanInterval);
                }
            } catch (InterruptedException e) {}
        }
    }
}
