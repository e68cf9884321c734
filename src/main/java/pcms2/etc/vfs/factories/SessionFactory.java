/*
 * Builds Session objects from the files named "session.xml" in the virtual file system. The base
 * factory strips "vfs.xml." from the service name to get that file name, parses the file, and
 * hands the root element as a Configuration to createObject. The base factory also caches each
 * session and rebuilds it when its file changes.
 */
package pcms2.etc.vfs.factories;

import pcms2.etc.EtcUtil;
import pcms2.etc.vfs.AbstractEtcVFSXMLFactory;
import pcms2.framework.config.Configuration;
import pcms2.services.etc.EtcObject;
import pcms2.services.etc.Session;

/**
 * Factory for Session objects.<br>
 * Sessions are described by XML files of following format:
 * 
 * <pre>
 *     &lt;session party-id="teams.t01" challenge-id="c1" clock-id="c1" alias="01"/&gt;
 * </pre>
 * 
 * Without an alias attribute, the alias is the last suffix of the session's id.
 */
public class SessionFactory extends AbstractEtcVFSXMLFactory {
    /**
     * The registered name can be overridden by the service-name setting, but the file name always
     * comes from this value.
     */
    private static final String serviceName = "vfs.xml.session";

    public Class getObjectsClass() {
        return Session.class;
    }

    protected String getServiceName() {
        return serviceName;
    }

    /**
     * A session is always returned, never null, so the base factory caches every file that parses,
     * even one that lacks the three id attributes.
     */
    protected EtcObject createObject(String id, Configuration cfg, ParsedStream sourceStream) {
        return new SessionImpl(id, cfg, sourceStream);
    }

    /**
     * It is an inner class because AbstractEtcObjectImpl belongs to a factory instance, whose
     * getEtcObject is used to reload it.
     */
    private class SessionImpl extends AbstractEtcObjectImpl implements Session {
        private static final String PARTY_ID_ATTRIBUTE = "party-id";
        private static final String CHALLENGE_ID_ATTRIBUTE = "challenge-id";
        private static final String CLOCK_ID_ATTRIBUTE = "clock-id";
        private static final String ALIAS_ATTRIBUTE = "alias";

        private final String partyId;
        private final String challengeId;
        private final String clockId;
        private final String alias;

        /**
         * The values are read once, so an edited file gives a new SessionImpl through the factory
         * rather than changed fields.
         */
        public SessionImpl(String id, Configuration cfg, ParsedStream stream) {
            super(id, cfg, stream);
            partyId = cfg.get(PARTY_ID_ATTRIBUTE);
            challengeId = cfg.get(CHALLENGE_ID_ATTRIBUTE);
            clockId = cfg.get(CLOCK_ID_ATTRIBUTE);
            // Only the alias has a fallback; the party, challenge and clock ids are kept as
            // cfg.get returns them.
            alias = cfg.hasAttribute(ALIAS_ATTRIBUTE) ? cfg.get(ALIAS_ATTRIBUTE) : EtcUtil.getLastSuffix(id);
        }

        public String getPartyId() {
            return partyId;
        }

        public String getChallengeId() {
            return challengeId;
        }

        public String getClockId() {
            return clockId;
        }

        public String getAlias() {
            return alias;
        }
    }
}
