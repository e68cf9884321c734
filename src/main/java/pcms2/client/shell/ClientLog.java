/*
 * Writes log lines to standard output and to client.log in the working directory. Each line holds
 * a three-letter level, a timestamp, the padded name and the message. The root log opens the file
 * for appending, and logs derived through identifyImpl share its writer, so their file writes are
 * serialized on that one object.
 */
package pcms2.client.shell;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import pcms2.framework.log.AbstractLog;
import pcms2.framework.log.Log;

public class ClientLog extends AbstractLog implements Log {
    
    private String name;
    private PrintWriter logger;
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd,HH:mm:ss.SSS");

    public ClientLog(String id) throws FileNotFoundException {
        super(id, null);
        // Keeps the part after the first dot, or the whole id if there is no dot: "shell" stays
        // "shell" and "shell.x" becomes "x".
        this.name = id.substring(id.indexOf(".") + 1);
        // pad the name so log columns line up
        while (name.length() < 20) name = name + " ";
        logger = new PrintWriter(new FileOutputStream("client.log", true));
    }
    
    /**
     * Used for derived logs, which reuse the parent's open writer instead of opening the file
     * again.
     */
    public ClientLog(String id, AbstractLog parent, PrintWriter logger) {
        super(id, parent);
        this.name = id.substring(id.indexOf(".") + 1);
        while (name.length() < 20) name = name + " ";
        this.logger = logger;
    }

    protected void logImpl(int priority, String message, Throwable t) {
        // Messages at priority DEBUG or lower are dropped.
        if (priority > DEBUG) {
            String date;
            // SimpleDateFormat is not thread-safe, and one log is shared by several threads.
            synchronized (dateFormat) { date = dateFormat.format(new Date()); }
            String msg = levelName(priority) + " " + date + " " + name + " " + message;
            System.out.println(msg);
            if (t != null) t.printStackTrace();
            
            synchronized (logger) {
                logger.println(msg);
                
                if (t != null) t.printStackTrace(logger);
                logger.flush();
            }
        }
    }

    private String levelName(int priority) {
        if (priority == INFO) return "INF";
        if (priority == WARNING) return "WRN";
        if (priority == ERROR) return "ERR";
        if (priority == GLOBAL) return "GLB";
        if (priority == CONFIG) return "CFG";
        if (priority == FAIL) return "FLR";
        if (priority == FATAL) return "FTL";
        
        // Any priority other than the seven listed prints as "UNK".
        return "UNK";
    }

    protected Log identifyImpl(String id) {
        return new ClientLog(id, this, logger);
    }
}
