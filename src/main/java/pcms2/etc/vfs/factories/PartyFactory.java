package pcms2.etc.vfs.factories;

import pcms2.etc.EtcUtil;
import pcms2.etc.vfs.AbstractEtcVFSXMLFactory;
import pcms2.framework.config.Configuration;
import pcms2.services.etc.EtcObject;
import pcms2.services.etc.Party;

/**
 * Factory for Party objects.<br>
 * Parties can be described by XML file of following format:
 * 
 * <pre>
 *     &lt;party name=&quot;Human readable name of the party&quot;/&gt;
 * </pre>
 * 
 */

public class PartyFactory extends AbstractEtcVFSXMLFactory {
  private static final String serviceName = "vfs.xml.party";

  /**
   * Returns the implemented interface class: <br>
   * {@link Party}
   */
  public Class getObjectsClass() {
    return Party.class;
  }

  protected String getServiceName() {
    return serviceName;
  }

  /**
   * pre-condition:
   * <br>configuration defines a party, sourceStream is a valid stream
   * 
   * post-condition:
   * <br>Instance of {@link PartyImpl} is returned.
   */
  protected EtcObject createObject(String id, Configuration cfg,
                                   AbstractEtcVFSXMLFactory.ParsedStream sourceStream) {
    // This never returns null, because PartyImpl declares no checked failure.
    return new PartyImpl(id, cfg, sourceStream);
  }

  private class PartyImpl extends AbstractEtcVFSXMLFactory.AbstractEtcObjectImpl
      implements Party {
    private final String name;

    private final String alias;

    private static final String NAME_ATTRIBUTE = "name";

    private static final String ALIAS_ATTRIBUTE = "alias";

    /**
     * creates an instance of {@link PartyImpl} based on given parameters<br>
     * 
     * pre-condition:<br>
     * Given configuration document is a valid party description
     * post-condition:<br>
     * Returned instance represents the described party
     */
    public PartyImpl(String id, Configuration cfg,
                     AbstractEtcVFSXMLFactory.ParsedStream stream) {

      super(id, cfg, stream);

      // A missing name becomes "".
      name = cfg.getString(NAME_ATTRIBUTE, "");

      // A present alias attribute is used as given. Only a missing attribute falls back to
      // EtcUtil.getLastSuffix(id).
      if (cfg.hasAttribute(ALIAS_ATTRIBUTE))
        alias = cfg.get(ALIAS_ATTRIBUTE);
      else {
        alias = EtcUtil.getLastSuffix(id);
      }

    }

    /**
     * Returns the name of the Party.
     */
    public String getName() {
      return name;
    }

    /**
     * Returns the alias of the party
     */
    public String getAlias() {
      return alias;
    }

  }

}
