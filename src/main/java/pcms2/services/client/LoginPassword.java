/*
 * Immutable, serializable pair of a login and a password, passed as the credentials argument of
 * the client services.
 */
package pcms2.services.client;

import java.io.Serializable;

public final class LoginPassword implements Serializable {
    public final String login;
    public final String password;

    public LoginPassword(String login, String password) {
        this.login = login;
        this.password = password;
    }
}
