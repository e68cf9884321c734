/*
 * Shows a modal login dialog during activation, checks the entered credentials through the
 * looked-up LoginService, and ends the JVM unless a login succeeded. Only after success does it
 * register itself as ClientInformationService, which hands out the credentials. The OK and Cancel
 * actions set the shared fields loginSuccessful, tryAgain and loginPassword, and loginIntoPCMS2
 * reads them after the modal show() returns. The GUI service must be registered before this
 * activates, because the dialog's constructor asks it for the parent frame. reLogin runs the
 * dialog again under the same lock that getLoginPassword takes.
 */
package pcms2.client.login;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.rmi.RemoteException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import pcms2.framework.BaseComponent;
import pcms2.services.client.ClientInformationService;
import pcms2.services.client.LoginPassword;
import pcms2.services.client.LoginService;
import pcms2.services.gui.GUIService;

/**
 * Class responsible for doing client's login into PCMS2.
 *
 */

public
class ClientLogin extends BaseComponent implements ClientInformationService {
    LoginService      loginner;
    private GUIService gui;

    LoginDialog     loginDialog;
    LoginPassword   loginPassword;
    boolean         loginSuccessful;
    boolean         tryAgain;

    protected void activate() {
        // Look up login service required to perform actual login
        loginner = (LoginService)lookupService(null, LoginService.class);
        // gui must be set before the dialog is built, since the LoginDialog constructor reads
        // owner.gui.
        gui = (GUIService)lookupService(null, GUIService.class);

        loginDialog = new LoginDialog(this, new AbstractAction(message("login.button")) {
            public void actionPerformed(ActionEvent actionEvent) {
                // Each press starts as failed with no retry, so stale values from an earlier press
                // cannot leak through.
                loginSuccessful = false;
                tryAgain = false;

                // Replaced on every press, so after a failed attempt it holds the rejected
                // credentials until a later press.
                loginPassword = new LoginPassword(loginDialog.getLogin(), loginDialog.getPassword());
                try {
                    loginSuccessful = loginner.login(loginPassword);
                    if (!loginSuccessful) {
                        // Prevent run on passwords attempts
                        Thread.sleep(1000L);
                    }
                } catch (RemoteException ex) {
                    // On a communication error, Yes leaves the dialog open for another press; No
                    // hides it, and with loginSuccessful still false loginIntoPCMS2 exits.
                    tryAgain = JOptionPane.showConfirmDialog(loginDialog, message("error.communicating.with.server"), message("error.dialog.caption"),
                                                      JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE) == JOptionPane.YES_OPTION;
                    if (!tryAgain) {
                        loginDialog.hide();
                    }
                    // Returning here skips the authorization-failed prompt below.
                    return;
                } catch (InterruptedException ex) {
                    // An interrupt during the delay closes the dialog with loginSuccessful false,
                    // which ends the application.
                    loginDialog.hide();
                    return;
                }

                // On success tryAgain stays false, so the dialog is hidden and show() returns with
                // loginSuccessful true.
                if (!loginSuccessful)
                    tryAgain = JOptionPane.showConfirmDialog(loginDialog, message("authorization.failed"), message("error.dialog.caption"),
                                                      JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE) == JOptionPane.YES_OPTION;
                if (!tryAgain) {
                    loginDialog.hide();
                }
            }
        }, new AbstractAction(message("cancel.button")) {
            public void actionPerformed(ActionEvent actionEvent) {
                loginSuccessful = false;
                tryAgain = false;
                loginDialog.hide();
            }
        });
        loginIntoPCMS2();
        // Reaching this line means the login succeeded, since loginIntoPCMS2 exits otherwise, so
        // loginPassword is set.
        log.info(message("logged.in", loginPassword.login));
        // Register login information service
        registerService(null, ClientInformationService.class, this);
    }

    /**
     * Show the login dialogue; exit the application if login did not succeed.
     */
    public void loginIntoPCMS2() {
        // show() blocks until one of the actions hides the modal dialog. Closing the window sets
        // neither flag, so a success left from an earlier login must not count.
        loginSuccessful = false;
        loginDialog.show();
        // Cancel, a declined retry and a closed window all end here with exit status zero.
        if (!loginSuccessful)
            System.exit(0);
    }

    /**
     * Obtain credentials of PCMS2 client.
     */
    public LoginPassword getLoginPassword() {
        synchronized(this) {
            return loginPassword;
        }
    }

    /**
     * The lock is held while the modal dialog blocks, so getLoginPassword calls on other threads
     * wait until the dialog closes.
     */
    public void reLogin() {
        synchronized(this) {
            loginIntoPCMS2();
        }
    }

    /**
     * Dialogue asking client user for login and password.
     */
    final static class LoginDialog extends JDialog {
        private         JTextField      loginField;
        private         JPasswordField  passwordField;
        private final   Action          okAction, cancelAction;
        private final   ClientLogin     owner;

        /**
         * Modal, so show() blocks its caller until an action hides the dialog; layout is built and
         * packed before centring so the size is known.
         */
        public LoginDialog(ClientLogin owner, final Action okAction, final Action cancelAction) {
            super(owner.gui.getFrame(null));
            this.owner = owner;
            setTitle(owner.message("pcms2.login.dialog"));
            setModal(true);
            this.okAction = okAction;
            this.cancelAction = cancelAction;
            initGUI();
            pack();
            // Center the dialogue
            final Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
            // For a 1280 by 1024 screen and a 300 by 200 dialog this places it at 490, 412.
            setLocation(dim.width / 2 - getWidth() / 2, dim.height / 2 - getHeight() / 2);
        }

        private final void initGUI() {
            getContentPane().setLayout(new BorderLayout());
            final GridBagLayout   gbl = new GridBagLayout();
            final GridBagConstraints gbc = new GridBagConstraints();
            final JPanel    mainPanel = new JPanel(gbl);

            final JLabel    splashLabel = new JLabel(new ImageIcon( getClass().getClassLoader().getResource("resources/LoginSplashSmaller.jpg")));
            gbc.fill = GridBagConstraints.BOTH;
            gbc.gridheight = 1;
            gbc.weighty = 0.;
            // REMAINDER makes the splash fill the whole first row; each later REMAINDER ends its
            // row.
            gbc.gridwidth = GridBagConstraints.REMAINDER;
            gbc.insets = new Insets(0, 0, 0, 0);
            mainPanel.add(splashLabel, gbc);

            final JLabel    loginLabel = new JLabel(owner.message("login.label"));
            // The 15-pixel top inset only spaces the login row from the splash; it is reset to
            // zero for the password row.
            gbc.insets = new Insets(15, 10, 0, 10);
            gbc.weightx = 0.;
            gbc.gridwidth = 1;
            gbl.setConstraints(loginLabel, gbc);
            mainPanel.add(loginLabel);
            loginField = new JTextField(15);
            // Labels take weight 0 and fields weight 1, so extra width goes to the text fields.
            gbc.weightx = 1.;
            gbc.gridwidth = GridBagConstraints.REMAINDER;
            gbl.setConstraints(loginField, gbc);
            mainPanel.add(loginField);

            gbc.insets = new Insets(0, 10, 0, 10);
            final JLabel    passwordLabel = new JLabel(owner.message("password.label"));
            gbc.weightx = 0.;
            gbc.gridwidth = 1;
            gbl.setConstraints(passwordLabel, gbc);
            mainPanel.add(passwordLabel);
            passwordField = new JPasswordField(15);
            gbc.weightx = 1.;
            gbc.gridwidth = GridBagConstraints.REMAINDER;
            gbl.setConstraints(passwordField, gbc);
            mainPanel.add(passwordField);

            // The grid gives OK and Cancel equal widths, and the FlowLayout wrapper keeps them at
            // their preferred size, centred, instead of being stretched by the BOTH fill.
            final JPanel    buttonsPanel = new JPanel(new GridLayout(1, 2, 5, 0));
            final JPanel    wrapperPanel = new JPanel(new FlowLayout());

            gbc.insets = new Insets(10, 0, 5, 0);
            final JButton    okButton = new JButton(okAction);
            buttonsPanel.add(okButton);
            // Pressing Enter in either field triggers the OK action.
            getRootPane().setDefaultButton(okButton);
            final JButton    cancelButton = new JButton(cancelAction);
            buttonsPanel.add(cancelButton);
            wrapperPanel.add(buttonsPanel);
            gbc.weightx = 1.;
            gbc.gridwidth = GridBagConstraints.REMAINDER;
            gbl.setConstraints(wrapperPanel, gbc);
            mainPanel.add(wrapperPanel);

            getContentPane().add(mainPanel);
        }

        public String getLogin() {
            return loginField.getText();
        }

        public String getPassword() {
            // JPasswordField yields a char array, turned into a String here for LoginPassword.
            return new String(passwordField.getPassword());
        }
    }
}
