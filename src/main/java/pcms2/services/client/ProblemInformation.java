/*
 * Immutable description of a problem offered to a client: alias, id, name, how it is submitted and
 * the allowed languages.
 */
package pcms2.services.client;

import java.io.Serializable;

public class ProblemInformation implements Serializable {
    public final String alias;
    public final String id;
    public final String name;
    /** 0 = sources. */
    public final int submitMethod;
    /**
     * The array is stored as given, not copied, so later changes to it show through.
     */
    public final LanguageInformation[] languages;

    public ProblemInformation(String alias, String id, String name, int submitMethod,
        LanguageInformation[] languages, String[] reserved)
    {
        this.alias = alias;
        this.id = id;
        this.name = name;
        this.submitMethod = submitMethod;
        this.languages = languages;
    }
}
