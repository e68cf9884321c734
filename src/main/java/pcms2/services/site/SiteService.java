/*
 * Finds the Site for a login, or by its name.
 */
package pcms2.services.site;

import pcms2.framework.Service;

public interface SiteService extends Service {
    Site getSiteByLogin(String login);
    Site getSiteByName(String name);
}
