/*
 * Checked exception for a failed authorization whose message names the login, never the password,
 * or is null.
 */
package pcms2.services.client;

public class AuthorizationFailedException extends Exception {
    public AuthorizationFailedException() {
        super();
    }

    public AuthorizationFailedException(LoginPassword loginPassword) {
        super(loginPassword == null ? null : "login " + loginPassword.login);
    }
}
