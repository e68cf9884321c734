package pcms2.services.client;

import pcms2.framework.Service;

/**
 * Credentials of the team that logged in to the client.
 */
public interface ClientInformationService extends Service {
    LoginPassword getLoginPassword();
    void reLogin();
}
