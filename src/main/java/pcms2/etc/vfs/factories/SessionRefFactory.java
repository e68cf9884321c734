package pcms2.etc.vfs.factories;

import pcms2.etc.EtcUtil;
import pcms2.etc.vfs.AbstractEtcVFSXMLFactory;
import pcms2.framework.config.Configuration;
import pcms2.services.etc.EtcObject;
import pcms2.services.etc.SessionRef;

/**
 * Factory for SessionRef objects, the references from a contest "c" to its sessions (ids
 * "c.*").<br>
 * Session references are described by XML files of following format:
 * 
 * <pre>
 *     &lt;session-ref session-id="c1.team01" alias="01"/&gt;
 * </pre>
 * 
 * Without an alias attribute, the alias is the last suffix of the reference's id.
 */
public class SessionRefFactory extends AbstractEtcVFSXMLFactory {
    private static final String serviceName = "vfs.xml.session-ref";

    public Class getObjectsClass() {
        return SessionRef.class;
    }

    protected String getServiceName() {
        return serviceName;
    }

    protected EtcObject createObject(String id, Configuration cfg, ParsedStream sourceStream) {
        return new SessionRefImpl(id, cfg, sourceStream);
    }

    private class SessionRefImpl extends AbstractEtcObjectImpl implements SessionRef {
        private static final String SESSION_ID_ATTRIBUTE = "session-id";
        private static final String ALIAS_ATTRIBUTE = "alias";

        private final String sessionId;
        private final String alias;

        public SessionRefImpl(String id, Configuration cfg, ParsedStream stream) {
            super(id, cfg, stream);
            sessionId = cfg.get(SESSION_ID_ATTRIBUTE);
            alias = cfg.hasAttribute(ALIAS_ATTRIBUTE) ? cfg.get(ALIAS_ATTRIBUTE) : EtcUtil.getLastSuffix(id);
        }

        public String getSessionId() {
            return sessionId;
        }

        public String getAlias() {
            return alias;
        }
    }
}
