package pcms2.etc.vfs.factories;

import java.rmi.RemoteException;

import pcms2.etc.vfs.AbstractEtcVFSXMLFactory;
import pcms2.framework.config.Configuration;
import pcms2.framework.config.ConfigurationException;
import pcms2.services.etc.Contest;
import pcms2.services.etc.EtcObject;
import pcms2.services.etc.EtcObjectList;
import pcms2.services.etc.EtcService;
import pcms2.services.etc.SessionRef;

/**
 * ContestFactory is a factory that can instantiate contests described by
 * XML file.
 * 
 * Initial description is for example following:
 * 
 * <pre>
 * &lt;contest name="name"
 *     clock-id="&lt;ETC id of clock for the contest.&gt;"
 *     challenge-id="&lt;ETC id of the challenge problems are of.&gt;" /&gt;
 * </pre>
 * 
 * @see pcms2.etc.vfs.AbstractEtcVFSXMLFactory
 */
public class ContestFactory extends AbstractEtcVFSXMLFactory {
  private static final String serviceName = "vfs.xml.contest";

  /**
   * Returns the implemented interface class: <br>
   * {@link Contest}
   */
  public Class getObjectsClass() {
    return Contest.class;
  }

  protected String getServiceName() {
    return serviceName;
  }

  /**
   * Creates the ContestImpl instance based on the provided parameters.
   * 
   * @throws RemoteException
   *           if some lookups using EtcService fail.
   * 
   * @return a new instance of {@link ContestImpl} described by the given
   *         arguments, or null if the description is invalid.
   */
  protected EtcObject createObject(String id, Configuration cfg,
                                   ParsedStream sourceStream)
    throws RemoteException {
    try {
      return new ContestImpl(id, cfg, sourceStream);
    } catch (ConfigurationException e) {
      // An invalid description is logged and yields null instead of an object.
      log.error(message("contest.description.error", e.getMessage()));
      return null;
    }
  }

  private class ContestImpl extends AbstractEtcVFSXMLFactory.AbstractEtcObjectImpl
      implements Contest {
    private static final String NAME_ATTRIBUTE = "name";

    private static final String CHALLENGE_ATTRIBUTE = "challenge-id";

    private static final String CLOCK_ATTRIBUTE = "clock-id";

    private final String name;

    private final String challengeId;

    private final String clockId;

    private final SessionRef[] sessions;

    /**
     * creates an instance of {@link ContestImpl} based on given parameters.
     * 
     * @throws ConfigurationException
     *           when configuration isn't valid contest description.
     * 
     * @throws RemoteException
     *           when lookup through EtcService fails.
     */
    public ContestImpl(String id, Configuration cfg, ParsedStream stream)
      throws RemoteException, ConfigurationException {
      super(id, cfg, stream);

      name = cfg.getString(NAME_ATTRIBUTE, "");

      EtcService etc = (EtcService) lookupService(null, EtcService.class);
      // Session references are queried with the pattern id + ".*" and kept in list order; unlike
      // problems in a challenge, they are not sorted.
      EtcObjectList eol = etc.getEtcList(SessionRef.class, id
          + ".*");
      EtcObject[] eos = eol.getObjects();

      sessions = new SessionRef[eos.length];

      for (int i = 0; i < eos.length; i++)
        sessions[i] = (SessionRef) eos[i];

      // challenge-id is required, but it is checked only after the remote lookup, so an invalid
      // description still costs that lookup.
      challengeId = cfg.get(CHALLENGE_ATTRIBUTE);
      if (challengeId == null) {
        throw new ConfigurationException(message("challenge.must.be.specified",
                                                 id));
      }
      // clock-id is optional and is null when absent.
      clockId = cfg.get(CLOCK_ATTRIBUTE);
    }

    /**
     * Returns the name of this Contest.
     * 
     * @return name of this Contest
     */
    public String getName() {
      return name;
    }

    /**
     * Returns the clock id for this Contest.
     * 
     * @return clock id for this Contest
     */
    public String getClockId() {
      return clockId;
    }

    /**
     * Returns the challenge id for this Contest.
     * 
     * @return challenge id for this Contest
     */
    public String getChallengeId() {
      return challengeId;
    }

    /**
     * Returns the array of references to the sessions that are part of this
     * Contest.
     * 
     * @return array of references to the sessions that are part of this Contest
     */
    public SessionRef[] getSessions() {
      // This is the internal array, not a copy, so changes made by callers affect this contest.
      return sessions;
    }

  }

}
