/*
 * Offers runs held by the etc service as a RunEnumService, registered under a configured name.
 * Runs of one session come from the etc list for the prefix sessionId + ".*". Runs of a contest
 * are gathered per session and cached by contest id. Each cache entry keeps its session lists and
 * rechecks them once its live time has passed.
 */
package pcms2.etc;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import pcms2.framework.BaseComponent;
import pcms2.framework.config.ConfigurationException;
import pcms2.services.etc.Contest;
import pcms2.services.etc.EtcObject;
import pcms2.services.etc.EtcObjectList;
import pcms2.services.etc.EtcService;
import pcms2.services.etc.NoSuchEtcObjectException;
import pcms2.services.etc.SessionRef;
import pcms2.services.run.Run;
import pcms2.services.run.RunEnumService;

public class EtcRunFrontend extends BaseComponent implements RunEnumService {
    private static final String SERVICE_NAME_ATTRIBUTE = "service-name";

    private String service_name;

    private static final String CONTEST_RUNS_LIVE_FOR_ATTRIBUTE = "contest-runs-live-for";

    private EtcService etc;

    private Map contestRuns;

    private long contestRunsLiveFor;

    public EtcRunFrontend() {
        // empty
    }

    public void activate() throws ConfigurationException {
        this.etc = (EtcService)lookupService(
                null,
                EtcService.class);
        contestRuns = new HashMap();
        contestRunsLiveFor = config.getDuration(CONTEST_RUNS_LIVE_FOR_ATTRIBUTE);
        service_name = config.get(SERVICE_NAME_ATTRIBUTE);
        registerService(
                service_name,
                RunEnumService.class,
                this);
    }

    public Run[] getRunsSession(String sessionId) throws RemoteException {
        EtcObjectList eol = etc.getEtcList(
                Run.class,
                sessionId + ".*");
        EtcObject[] objects = eol.getObjects();
        Run[] runs = new Run[objects.length];
        // The copy checks each stored element against Run, so every object in the list is expected
        // to be a Run.
        System.arraycopy(objects, 0, runs, 0, objects.length);
        return runs;
    }

    public Run[][] getRunsContest(String contestId) throws RemoteException,
            NoSuchEtcObjectException {
        Run[][] runs;
        // The check and rebuild both run under the map lock, so concurrent callers for any contest
        // wait while one caller fetches a contest and its session lists.
        synchronized (contestRuns) {
            ContestRuns cruns = (ContestRuns)contestRuns.get(contestId);
            // An entry is rebuilt if it is missing or its session lists changed. If the contest id
            // is unknown, getObject throws NoSuchEtcObjectException and the map is left untouched.
            if (cruns == null || !cruns.isUptodate()) {
                Contest contest = (Contest)etc.getObject(
                        Contest.class,
                        contestId);
                SessionRef[] sessions = contest.getSessions();
                Collection sessionLists = new LinkedList();
                for (int i = 0; i < sessions.length; i++) {
                    EtcObjectList eol = etc.getEtcList(
                            Run.class,
                            sessions[i].getSessionId() + ".*");
                    sessionLists.add(eol);
                }
                cruns = new ContestRuns(sessionLists);
                contestRuns.put(contestId, cruns);
            }
            runs = cruns.runs;
        }
        return runs;
    }

    public Run getRun(String id) throws RemoteException {
        return (Run)etc.getObjectForce(
                Run.class,
                id);
    }

    // the runs of all sessions of one contest, cached for a while
    private class ContestRuns {
        public final Run[][] runs;

        private final Collection sessionLists;

        private long liveUntil;

        public ContestRuns(Collection sessionLists) {
            this.sessionLists = sessionLists;
            liveUntil = System.currentTimeMillis() + contestRunsLiveFor;
            // There is one row per session, in the order of the contest's sessions. For example,
            // sessions A and B whose lists hold 3 and 0 runs give rows of lengths 3 and 0.
            this.runs = new Run[sessionLists.size()][];
            int index = 0;
            Iterator it = sessionLists.iterator();
            while (it.hasNext()) {
                EtcObjectList eol = (EtcObjectList)it.next();
                EtcObject[] objects = eol.getObjects();
                runs[index] = new Run[objects.length];
                System.arraycopy(objects, 0, runs[index], 0, objects.length);
                index++;
            }
        }

        public boolean isUptodate() throws RemoteException {
            // Within the live time the cache is trusted without remote calls. After it, a list
            // whose getUptodate returns a different object signals new data and marks this entry
            // stale.
            if (System.currentTimeMillis() > liveUntil) {
                // Maybe a new Object, lets look.
                Iterator it = sessionLists.iterator();
                while (it.hasNext()) {
                    EtcObjectList eol = (EtcObjectList)it.next();
                    if (eol.getUptodate() != eol) {
                        return false;
                    }
                }
                // set new live time
                liveUntil = System.currentTimeMillis() + contestRunsLiveFor;
            }
            // Reached either within the live time or once every list has confirmed itself. In the
            // second case liveUntil has been pushed forward by contestRunsLiveFor.
            return true;
        }
    }
}
