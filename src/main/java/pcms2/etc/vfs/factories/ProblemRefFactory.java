/*
 * Creates ProblemRef objects from parsed XML; each one reads its alias, display name, problem id
 * and challenge id once at construction and afterwards only returns them.
 */
package pcms2.etc.vfs.factories;

import pcms2.etc.EtcUtil;
import pcms2.etc.vfs.AbstractEtcVFSXMLFactory;
import pcms2.framework.config.Configuration;
import pcms2.services.etc.EtcObject;
import pcms2.services.etc.ProblemRef;

public class ProblemRefFactory extends AbstractEtcVFSXMLFactory {
    private static final String serviceName = "vfs.xml.problem-ref";

    public Class getObjectsClass() {
        return ProblemRef.class;
    }

    protected String getServiceName() {
        return serviceName;
    }

    protected EtcObject createObject(String id, Configuration cfg, ParsedStream sourceStream) {
        return new ProblemRefImpl(id, cfg, sourceStream);
    }

    private class ProblemRefImpl extends AbstractEtcObjectImpl implements ProblemRef, EtcObject {
        private static final String ALIAS_ATTRIBUTE="alias";
        private static final String NAME_ATTRIBUTE="name";
        private static final String PROBLEM_ID_ATTRIBUTE="problem-id";
        private static final String CHALLENGE_ID_ATTRIBUTE = "challenge-id";

        private final String alias;
        private final String name;
        private final String problemId;
        private final String challengeId;

        public ProblemRefImpl(String id, Configuration cfg, ParsedStream stream) {
            super(id, cfg, stream);
            // An explicit alias attribute wins; otherwise the alias is derived from the object's
            // own id by EtcUtil.getLastSuffix.
            if (cfg.hasAttribute(ALIAS_ATTRIBUTE)) {
                alias=cfg.get(ALIAS_ATTRIBUTE);
            } else {
                alias=EtcUtil.getLastSuffix(id);
            }
            // The name is optional and falls back to the empty string, while problem-id and
            // challenge-id are read with get and no default is given here.
            name=cfg.getString(NAME_ATTRIBUTE, "");
            problemId=cfg.get(PROBLEM_ID_ATTRIBUTE);
            challengeId=cfg.get(CHALLENGE_ID_ATTRIBUTE);
        }

        public String getChallengeId() {
            return challengeId;
        }

        public String getProblemId() {
            return problemId;
        }

        public String getAlias() {
            return alias;
        }

        public String getName() {
            return name;
        }
    }
}
