/*
 * Keeps text messages addressed to contest sessions and serves them to logged-in clients, holding
 * them in memory and appending each change to a text file. activate rebuilds the memory state from
 * that file, sets nextId past the loaded ids and only then registers the posting and reading
 * services. postMessage stores a new message in memory, then appends its record.
 * getMessages(LoginPassword) checks the site login and returns that session's messages. Confirming
 * a message appends a confirmation record, which loadMessages replays onto the message with that
 * id.
 */
package pcms2.local.msg;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import pcms2.framework.SignalledException;
import pcms2.framework.config.ConfigurationException;
import pcms2.services.client.AuthorizationFailedException;
import pcms2.services.client.LoginPassword;
import pcms2.services.client.Message;
import pcms2.services.client.MessageCollection;
import pcms2.services.client.MessengerService;
import pcms2.services.site.PostMessageService;
import pcms2.services.site.Site;
import pcms2.services.site.SiteService;

public class MessageServer extends pcms2.framework.BaseComponent 
	implements pcms2.services.client.MessengerService, pcms2.services.site.PostMessageService {
    private SiteService siteManager;
    /**
     * Session id to that session's MessageCollection; its monitor also guards messagesById and
     * nextId in postMessage and getMessages.
     */
    private Map messagesBySession;
    /**
     * Message id to message, used to find free ids and to apply confirmation records on load.
     */
    private Map messagesById;
    /**
     * Lowest id not yet known to be used; findNextId moves it forward past taken ids.
     */
    private int nextId;
    /**
     * Returned to every session that has no messages yet.
     */
    private static MessageCollection EMPTY_MESSAGE_COLLECTION =
        new MessageCollection(0L, Collections.EMPTY_LIST);
    
    private File messagesFile;
    
    private final static String MESSAGES_FILE_ATTRIBUTE = "messages-file";
    
    /**
     * Message record layout: this line, then id, session id, text and time, one per line. In the
     * text, a line break is written as a backslash and n (or r), and a backslash as two. A
     * confirmed message stores its time negated, so time 1000 is written as -1000.
     */
    private final static String MESSAGE_SIGNATURE = "--- MESSAGE (id;to;message text;time,negative if confirmed) ---";
    /**
     * Confirmation record layout: this line, then the id of the confirmed message.
     */
    private final static String CONFIRM_MESSAGE_SIGNATURE = "--- CONFIRM MESSAGE (id) ---";
    
    protected void activate()
    throws ConfigurationException, IOException {
        messagesFile = new File(config.getString(MESSAGES_FILE_ATTRIBUTE));

        messagesBySession = new HashMap();
        messagesById = new HashMap();
        
        nextId = 0;
        
        // Loading comes before findNextId, so new ids skip every id already in the file.
        loadMessages();
        
        findNextId();
        
        siteManager =
            (SiteService) lookupService(null, SiteService.class);
        
        // Registered last, so no service call sees a half-loaded state.
        registerService(null, 
            PostMessageService.class, 
            this);
        registerService(null, 
            MessengerService.class, 
            this);
    }

    public boolean checkNewMessages(
        LoginPassword loginPassword, long hashValue)
        throws AuthorizationFailedException {
        return true;
    }

    /**
     * A login unknown to the site and a wrong password both log a warning and throw the same
     * exception. On success, the session bound to that login selects the messages returned.
     */
    public MessageCollection getMessages(
        LoginPassword loginPassword)
        throws AuthorizationFailedException {
        Site site = siteManager.getSiteByLogin(loginPassword.login);
        if (site == null) {
            log.warning(message("msg.authorization.failed", loginPassword.login));
            throw new AuthorizationFailedException(loginPassword);
        }
        
        if (! site.checkAuthorization(loginPassword)) {
            log.warning(message("msg.authorization.failed", loginPassword.login));
            throw new AuthorizationFailedException(loginPassword);
        }
        
        String sessionId = site.getSessionIdForLogin(loginPassword.login);
        
        return getMessages(sessionId);
    }
    
    public void postMessage(String sessionId, String message)
        throws SignalledException {
        synchronized (messagesBySession) {
            log.info(message("posting.message", sessionId, message));

            // create message
            findNextId();
            String id = Integer.toString(nextId);
            Message msg;
            
            // The message is in memory before the write; if the write fails it stays there while a
            // restart is requested and SignalledException is thrown.
            putMessage(id, sessionId, msg = new MessageImpl(id, message));
            
            try {
                saveMessage(id, sessionId, msg);
            } catch (IOException e) {
                log.error(message("cannot.store.message.in.permanent.storage", messagesFile), e);
                context.restartByConfiguration();

                throw new SignalledException();
            }
        }
    }
    
    /**
     * Replays the file record by record. A missing file leaves the maps empty with only a warning.
     * A missing field, a time that is not a number or an unknown signature line closes the file,
     * requests a restart and throws SignalledException.
     */
    private void loadMessages()
        throws IOException {
        BufferedReader reader;
        
        try {
            reader = new BufferedReader(new FileReader(messagesFile));
        } catch (FileNotFoundException e) {
            log.warning(message("messages.file.not.found", messagesFile));
            return;
        }

        for (;;) {
            String signature = reader.readLine();
            
            if (signature == null)
                break;
            
            if (MESSAGE_SIGNATURE.equals(signature)) {
                String id = reader.readLine(); 
                
                if (id == null) {
                    log.error(message("messages.file.corrupted.id"));
                    reader.close();
                    context.restartByConfiguration();
                    throw new SignalledException();
                }
                
                String sessionId = reader.readLine();

                if (sessionId == null) {
                    log.error(message("messages.file.corrupted.session"));
                    reader.close();
                    context.restartByConfiguration();
                    throw new SignalledException();
                }

                String message = reader.readLine();

                if (message == null) {
                    log.error(message("messages.file.corrupted.message"));
                    reader.close();
                    context.restartByConfiguration();
                    throw new SignalledException();
                }

                String timeS = reader.readLine();

                if (timeS == null) {
                    log.error(message("messages.file.corrupted.time"));
                    reader.close();
                    context.restartByConfiguration();
                    throw new SignalledException();
                }
                
                long time;
                boolean confirmed;
                
                try {
                    time = Long.parseLong(timeS);
                    confirmed = time < 0;
                } catch (NumberFormatException e) {
                    log.error(message("messages.file.corrupted.time", timeS));
                    reader.close();
                    context.restartByConfiguration();
                    throw new SignalledException();
                }
                
                // a negative time marks a confirmed message
                // A stored value of -1000 gives time 1000 with confirmed set.
                time = confirmed ? -time : time;
                
                putMessage(id, sessionId, new MessageImpl(id, unescape(message), time, confirmed));
            } else if (CONFIRM_MESSAGE_SIGNATURE.equals(signature)) {
                String id = reader.readLine(); 
                
                if (id == null) {
                    log.error(message("messages.file.corrupted.id"));
                    reader.close();
                    context.restartByConfiguration();
                    throw new SignalledException();
                }

                MessageImpl msg = (MessageImpl) messagesById.get(id); 
                
                if (msg == null) {
                    // An unknown id is only logged, and loading continues.
                    log.warning(message("attempt.to.confirm.unknown.message"));
                } else {
                    msg.confirmed = true;
                }
            } else {
                log.error(message("signature.expected", signature));
                reader.close();
                context.restartByConfiguration();
                throw new SignalledException();    
            }
        }

        reader.close();
    }    
    
    /**
     * Appends one message record, creating the file and its parent directories when absent. Throws
     * IOException when the writer reports an error.
     */
    private void saveMessage(String id, String sessionId, 
        Message msg)
    throws IOException {
        if (! messagesFile.exists()) {
            File parent = messagesFile.getParentFile();
            if (parent != null)
                parent.mkdirs();
            messagesFile.createNewFile();
        }
        
        // Opened in append mode, so earlier records are never rewritten.
        PrintWriter pw = new PrintWriter(new FileOutputStream(messagesFile.getPath(), true));
        
        pw.println(MESSAGE_SIGNATURE);
        pw.println(id);
        pw.println(sessionId);
        // Backslashes are doubled first, so the backslashes added for line breaks are not doubled
        // again. A newline thus becomes backslash plus n, while a real backslash followed by n
        // becomes three characters.
        pw.println(msg.getMessage().replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r"));
        if (msg.isConfirmed())
            pw.println(-msg.getTime());
        else
            pw.println(msg.getTime());
        pw.close();
        // PrintWriter keeps write errors (a full disk) to itself.
        if (pw.checkError())
            throw new IOException(messagesFile.getPath());
    }
    
    /**
     * Reverses the escaping of saveMessage; a backslash before any other character is kept.
     */
    private static String unescape(String text) {
        // Example: the stored C:\\new yields C:\new, because the backslash pair is read as one
        // backslash and the following n stays a letter.
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Past the end, next is 0, so a trailing lone backslash is kept as it is.
            char next = i + 1 < text.length() ? text.charAt(i + 1) : 0;
            if (c == '\\' && (next == 'n' || next == 'r' || next == '\\')) {
                c = next == 'n' ? '\n' : next == 'r' ? '\r' : '\\';
                i++;
            }
            sb.append(c);
        }
        return sb.toString();
    }
    
    /**
     * Appends a confirmation record, creating the file and its parent directories when absent.
     */
    private void storeConfirmation(String id)
    throws IOException {
        if (! messagesFile.exists()) {
            File parent = messagesFile.getParentFile();
            if (parent != null)
                parent.mkdirs();
            messagesFile.createNewFile();
        }
        
        PrintWriter pw = new PrintWriter(new FileOutputStream(messagesFile.getPath(), true));
        pw.println(CONFIRM_MESSAGE_SIGNATURE);
        pw.println(id);
        pw.close();
        if (pw.checkError())
            throw new IOException(messagesFile.getPath());
    }
    
    /**
     * Builds the result under the lock from the session's collection, or returns the shared empty
     * collection for a session without messages.
     */
    private MessageCollection getMessages(String sessionId) {
        synchronized (messagesBySession) {
            MessageCollection msgs = (MessageCollection) messagesBySession.get(sessionId);
            
            if (msgs == null)
                return EMPTY_MESSAGE_COLLECTION;
            
            return new MessageCollection(msgs);
        }
    }

    /**
     * Callers hold the messagesBySession lock, or run inside activate before the services are
     * registered.
     */
    private void putMessage(String id, String sessionId, Message message) {
        MessageCollection msgs = (MessageCollection) messagesBySession.get(sessionId);
        
        if (msgs == null) {
            msgs = new MessageCollection();
            messagesBySession.put(sessionId, msgs);
        }

        msgs.messages.add(message);
        // The fingerprint changes with every message added to the session, including during load.
        msgs.fingerPrint = System.currentTimeMillis();
        
        messagesById.put(id, message);
    }
    
    /**
     * Linear scan on decimal id strings: with ids 0, 1 and 3 taken and nextId at 0, it stops at 2.
     */
    private void findNextId() {
        while (messagesById.containsKey(Integer.toString(nextId)))
            nextId++;
    }
    
    /**
     * Message kept in memory; only the confirmed flag changes after construction.
     */
    private final class MessageImpl implements Message {
        private final String id;
        private final String message;
        private final long time;
        private boolean confirmed;
        
        /**
         * New messages are stamped with the current time and start unconfirmed.
         */
        public MessageImpl(String id, String message) {
            this.id = id;
            this.message = message;
            this.time = System.currentTimeMillis();
            this.confirmed = false;
        }
        
        public MessageImpl(String id, String message, long time, boolean confirmed) {
            this.id = id;
            this.message = message;
            this.time = time;
            this.confirmed = confirmed;
        }
        
        public String getMessage() {
            return message;
        }
        
        public long getTime() {
            return time;
        }
        
        public boolean isConfirmed() {
            return confirmed;
        }
        
        /**
         * The flag is set only after the record is written, so a failed write leaves the message
         * unconfirmed and throws SignalledException.
         */
        public void confirm()
            throws SignalledException {
            log.info(message("confirmed.message", message));

            try {
                storeConfirmation(id);
            } catch (IOException e) {
                throw new SignalledException();
            }
            
            this.confirmed = true;
        }
    }
}
