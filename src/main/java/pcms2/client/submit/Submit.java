/*
 * Provides a Swing submission panel for a contest client. On activation it looks up the GUI,
 * client-information, login-data and submit services, builds a SubmitPanel, loads login data once
 * and then starts a Refresher thread that reloads it about once a second. Login data flows from
 * LoginDataService through updateLoginData to SubmitPanel.setLoginData on the Swing event thread,
 * which fills the problem and language combos and the party, contest and clock fields. When the
 * user presses submit, the panel checks its selection and file, asks for confirmation in a modal
 * dialog and calls submitSolution, which wraps the file in a SubmitRequest and retries the submit
 * service on I/O errors. The panel's own monitor is shared by the refresh path, the submit action
 * and the file filter, so the arrays and the combo items stay in step.
 */
package pcms2.client.submit;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.rmi.RemoteException;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileFilter;

import org.apache.oro.io.GlobFilenameFilter;
import org.apache.oro.text.GlobCompiler;

import pcms2.framework.BaseComponent;
import pcms2.framework.IThread;
import pcms2.framework.config.ConfigurationException;
import pcms2.services.client.AuthorizationFailedException;
import pcms2.services.client.ClientInformationService;
import pcms2.services.client.LanguageInformation;
import pcms2.services.client.LoginData;
import pcms2.services.client.LoginDataService;
import pcms2.services.client.ProblemInformation;
import pcms2.services.client.SubmitService;
import pcms2.services.gui.GUIService;
import pcms2.services.site.Clock;
import pcms2.services.vfs.VirtualFileSource;

/**
 * The lifecycle is activate, then passivate; the services found in activate are used by the panel
 * and the refresh thread until passivate removes the panel and stops the thread.
 */
public class Submit extends BaseComponent {
  private GUIService gui;
  SubmitPanel submitPanel;
  private ClientInformationService clientInfo;
  private LoginDataService loginDataProvider;
  private SubmitService submitter;
  private IThread refresher;

  /**
   * Upper bound on submit attempts; only I/O failures cause another attempt, so there are at most
   * ten calls, with a 200 ms pause after each failure.
   */
  private static final int RETRY_COUNT = 10;
  /**
   * Local result meaning no attempt got an answer from the server; it lies outside the 0 to 2
   * codes that the submit action handles.
   */
  private static final int SUBMIT_FAILED_IO = -1;
  private volatile long serverRecommendedRefreshPeriod;

  /**
   * The lookups come first because the panel constructor reads gui for the confirm dialog's owner
   * frame. The panel is created before updateLoginData so that the queued setLoginData finds it,
   * and it is handed to the GUI last, with a data update already pending.
   */
  protected void activate() throws IOException, ConfigurationException {
    gui = (GUIService)lookupService(null, GUIService.class);
    clientInfo = (ClientInformationService)lookupService(null, ClientInformationService.class);
    loginDataProvider = (LoginDataService)lookupService(null, LoginDataService.class);
    submitter = (SubmitService)lookupService(null, SubmitService.class);

    submitPanel = new SubmitPanel(this);
    updateLoginData();
    // Started after the first synchronous fetch, so its panel update is queued ahead of any
    // periodic refresh.
    refresher = context.startThread(new Refresher(), "Refresher", null);
    gui.addComponent(message("submit.component"), submitPanel);
  }

  /**
   * Each step is guarded by a null check because activate may have thrown before gui or refresher
   * was set. Interrupting the refresher ends its loop, either at the next isInterrupted check or
   * by waking its sleep.
   */
  protected void passivate() {
    if (gui != null)
      gui.removeComponent(submitPanel);
    if (refresher != null) {
      refresher.interrupt(); refresher.joinForce();
    }
  }

  private void updateLoginData() {
    // Loops only when authorization fails: after reLogin it asks again. A RemoteException is
    // logged and the current data is kept. The remote call runs on the calling thread; only the
    // panel update is passed to the Swing event thread.
    while(true) try {
      log.debug(message("retrieving.login.data"));
      final LoginData loginData = loginDataProvider.getLoginData(clientInfo.getLoginPassword());
      log.debug(message("retrieving.login.data.completed"));
      // The fetched LoginData is captured as a final local, so the queued runnable delivers
      // exactly this fetch's result.
      SwingUtilities.invokeLater(new Runnable() {
          public void run() { submitPanel.setLoginData(loginData); }
        });
      return;
    } catch(AuthorizationFailedException e) {
      // The next pass calls getLoginPassword again, so it uses whatever credentials reLogin left
      // behind.
      clientInfo.reLogin();
    } catch(RemoteException e) {
      log.warning(message("cannot.retrieve.login.data"), e);
      return;
    }
  }

  /**
   * Called from the submit button's action on the Swing event thread, so the UI waits for every
   * attempt. Each attempt builds a fresh request and file source. An authorization failure re-logs
   * in and stops retrying, leaving result at SUBMIT_FAILED_IO; an IOException is logged, followed
   * by a 200 ms sleep and another try. If every attempt fails with I/O errors, it returns -1 after
   * ten tries and about two seconds of pauses.
   */
  final int submitSolution(ProblemInformation problem, LanguageInformation language, final File file) {
    SubmitService.Request r;
    int i; int result = SUBMIT_FAILED_IO;
    for(i = 0; i < RETRY_COUNT; i ++) {
      r = new SubmitRequest(language.id, problem.alias, new VirtualFileSource[] { new SubmitFileSource(file) } );
      try {
        // Attempt numbers in the log start at 1.
        log.info(message("trying.to.submit", new Integer(i + 1)));
        result = submitter.submit(clientInfo.getLoginPassword(), r);
        log.info(message("submit.returned.successfully"));
        break;
      } catch (AuthorizationFailedException e) { clientInfo.reLogin(); break; }
      catch (IOException e) {
        log.warning(message("cannot.submit.io"), e);
        // An interrupt during the pause is swallowed, and the loop goes on to its next attempt.
        try { Thread.sleep(200); } catch (InterruptedException ie) {}
      }
    }
    return result;
  }

  /**
   * Background loop that polls the login data so that the clock, the status and the submit
   * button's enabled state stay current.
   */
  private class Refresher implements Runnable {
    /**
     * Pause in milliseconds after each fetch; the real interval is this plus the time the remote
     * call takes.
     */
    private static final int REFRESH_PERIOD = 1000;
    public void run() {
      Runnable refresherImpl = new Runnable() {
          public void run() { updateLoginData(); }
        };
      // updateLoginData runs on this thread, so its remote call never blocks the Swing event
      // thread and the next call starts only after this one ends. An interrupt during sleep ends
      // the loop.
      try { while (!Thread.currentThread().isInterrupted()) {
        refresherImpl.run();
        Thread.sleep(REFRESH_PERIOD);
      } } catch (InterruptedException e) {}
    }
  }

  /**
   * Adapts a local file to the source type the submit service reads. Each getInputStream call
   * opens a new stream on the file, so the content can be read more than once, and the caller must
   * close each stream.
   */
  public static final class SubmitFileSource implements VirtualFileSource {
    private final File file;

    public SubmitFileSource(final File file) {
      this.file = file;
    }

    public String getName() { return file.getName(); }
    public InputStream getInputStream() throws IOException {
      return new FileInputStream(file);
    }
    /**
     * Returns false without touching the file, so the user's source is not deleted through this
     * object.
     */
    public boolean delete() { return false; }
  }

  /**
   * Immutable value passed to SubmitService.submit, holding the language id, the problem alias and
   * the sources array, which is kept by reference as given.
   */
  public static final class SubmitRequest implements SubmitService.Request, Serializable {
    private final String languageId;
    private final String problemAlias;
    private final VirtualFileSource[] sources;

    public SubmitRequest(final String languageId,
                         final String problemAlias,
                         final VirtualFileSource[] sources) {
      this.languageId = languageId;
      this.problemAlias = problemAlias;
      this.sources = sources;
    }

    public String getLanguageId() { return languageId; }
    public String getProblemAlias() { return problemAlias; }
    public VirtualFileSource[] getSources() { return sources; }
  }

  /**
   * problems and languages run parallel to the combo items, offset by one: problem item k (k at
   * least 1) maps to problems[k-1], and language item j of that problem maps to
   * languages[k-1][j-1], because item 0 of each combo is a prompt. Both arrays are replaced
   * together under the panel's monitor.
   */
  static class SubmitPanel extends JPanel {
    JComboBox problemSelector;
    JComboBox languageSelector;
    JTextField directorySelector;
    JTextField fileSelector;
    JButton submitButton;

    private JTextField partyField;
    private JTextField contestField;
    private JTextField statusField;

    JFileChooser fileChooser;
    ConfirmSubmitDialog confirmDialog;
    private LoginData loginData;
    ProblemInformation[] problems;
    LanguageInformation[][] languages;

    /**
     * Upper size limit in bytes, 256 * 1024 = 262144; a file of 262145 bytes is rejected by the
     * submit action.
     */
    private static final long MAX_ALLOWED_SIZE = 256 * 1024;
    /**
     * Used by formatTime to turn milliseconds into minutes and seconds; one minute is 60 * 1000 =
     * 60000 ms.
     */
    private static final int SEC_IN_MIN = 60;
    private static final int MILLIS_IN_SEC = 1000;

    final Submit owner;

    /**
     * Builds four stacked sections with one shared GridBagConstraints, so every field a section
     * changes must be reset before the next add. A final empty panel with weighty 1 takes the
     * spare height and keeps the sections at the top. The dialog is created last and needs
     * owner.gui already set.
     */
    public SubmitPanel(final Submit owner) {
      this.owner = owner;

      // Null means no data yet, which makes the first setLoginData rebuild the combos without
      // comparing.
      loginData = null;

      final GridBagLayout maingbl = new GridBagLayout();
      final GridBagConstraints gbc = new GridBagConstraints();
      gbc.fill = GridBagConstraints.BOTH;
      final Insets wrapperInsets = new Insets(10, 10, 10, 10);
      final Insets mainInsets = new Insets(2, 2, 2, 2);
      setLayout(maingbl);
      setDoubleBuffered(true);

      /* label(width=1), field(width=REMAINDER)
         label(width=1), field(width=1), label(width=1), field(width=REMAINDER) */
      GridBagLayout gbl = new GridBagLayout();
      JPanel wrapperPanel = new JPanel(gbl);
      wrapperPanel.setBorder(new EmptyBorder(wrapperInsets));
      gbc.gridwidth = 1; gbc.weightx = 0.0;
      gbc.insets = new Insets(2, 0, 2, 5);
      JLabel partyLabel = new JLabel(owner.message("party.label"));
      wrapperPanel.add(partyLabel, gbc);
      partyField = new JTextField(); partyField.setEditable(false);
      gbc.insets = new Insets(2, 5, 2, 0);
      gbc.gridwidth = GridBagConstraints.REMAINDER; gbc.weightx = 1.0;
      wrapperPanel.add(partyField, gbc);
      gbc.gridwidth = 1; gbc.weightx = 0.0;
      gbc.insets = new Insets(2, 0, 2, 5);
      JLabel contestLabel = new JLabel(owner.message("contest.label"));
      wrapperPanel.add(contestLabel, gbc);
      contestField = new JTextField(); contestField.setEditable(false);
      gbc.gridwidth = 1; gbc.weightx = 1.0;
      gbc.insets = new Insets(2, 5, 2, 5);
      wrapperPanel.add(contestField, gbc);
      gbc.weightx = 0.0;
      JLabel statusLabel = new JLabel(owner.message("contest.status.label"));
      wrapperPanel.add(statusLabel, gbc);
      statusField = new JTextField(15);
      statusField.setHorizontalAlignment(JTextField.CENTER);
      statusField.setEditable(false);
      gbc.gridwidth = GridBagConstraints.REMAINDER; gbc.weightx = 0.0;
      gbc.insets = new Insets(2, 5, 2, 0);
      wrapperPanel.add(statusField, gbc);
      gbc.weightx = 1.0; gbc.gridwidth = GridBagConstraints.REMAINDER;
      add(wrapperPanel, gbc);

      /* label(width=1), combo(width=1)
         label(width=1), combo(width=1) */
      wrapperPanel = new JPanel(new GridLayout(2, 2, 10, 4));
      wrapperPanel.setBorder(new EmptyBorder(wrapperInsets));
      JLabel selectProblemLabel = new JLabel(owner.message("select.problem.label"));
      wrapperPanel.add(selectProblemLabel);
      // Item 0 of each combo is a prompt string, and index 0 is treated everywhere as nothing
      // chosen.
      problemSelector = new JComboBox(new String[] { owner.message("select.problem.default.message") });
      // A change of problem selection refills the language combo from the languages of the newly
      // chosen problem.
      problemSelector.addItemListener(new ItemListener() { public void itemStateChanged(ItemEvent e) { updateLanguagesCombo(); }  });
      wrapperPanel.add(problemSelector);
      JLabel selectLanguageLabel = new JLabel(owner.message("select.language.label"));
      wrapperPanel.add(selectLanguageLabel);
      languageSelector = new JComboBox(new String[] { owner.message("select.language.default.message") });
      wrapperPanel.add(languageSelector);
      gbc.weightx = 1.0; gbc.weighty = 0.0; gbc.gridwidth = GridBagConstraints.REMAINDER;
      gbc.insets = mainInsets;
      add(wrapperPanel, gbc);

      /* label(REMAINDER),
         label(width=1), textField(width=REMAINDER),
         label(width=1), textField(width=1), button(width=REMAINDER) */
      gbl = new GridBagLayout();
      gbc.insets = new Insets(2, 0, 5, 0);
      wrapperPanel = new JPanel(gbl);
      wrapperPanel.setBorder(new EmptyBorder(wrapperInsets));
      gbc.gridwidth = GridBagConstraints.REMAINDER;
      JLabel chooseFileLabel = new JLabel(owner.message("locate.file.label"), JLabel.LEFT);
      gbl.setConstraints(chooseFileLabel, gbc);
      wrapperPanel.add(chooseFileLabel);
      gbc.weightx = 0.0; gbc.gridwidth = 1;
      gbc.insets = new Insets(2, 0, 2, 5);
      JLabel workingDirectoryLabel = new JLabel(owner.message("working.directory.label"));
      wrapperPanel.add(workingDirectoryLabel, gbc);
      gbc.weightx = 1.0; gbc.gridwidth = GridBagConstraints.REMAINDER;
      gbc.insets = new Insets(2, 5, 2, 0);
      gbc.fill = GridBagConstraints.HORIZONTAL;
      directorySelector = new JTextField();
      directorySelector.setEditable(false);
      // new File("").getAbsolutePath() yields the process working directory, which is the starting
      // point for both the browse dialog and the file lookup.
      directorySelector.setText(new File("").getAbsolutePath());
      wrapperPanel.add(directorySelector, gbc);
      gbc.weightx = 0.0; gbc.gridwidth = 1;
      gbc.fill = GridBagConstraints.BOTH;
      gbc.insets = new Insets(2, 0, 2, 5);
      JLabel fileNameLabel = new JLabel(owner.message("file.to.submit.label"));
      wrapperPanel.add(fileNameLabel, gbc);
      gbc.weightx = 1.0; gbc.gridwidth = 1;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      gbc.insets = new Insets(2, 5, 2, 5);
      fileSelector = new JTextField();
      fileSelector.setEditable(true);
      // Enter in the file name field runs the same checks and submit path as pressing the button.
      fileSelector.addKeyListener(new KeyAdapter() {
          public void keyPressed(KeyEvent event) {
            if (event.getKeyCode() == KeyEvent.VK_ENTER)
              submitButton.doClick();
          }
        });
      wrapperPanel.add(fileSelector, gbc);
      gbc.weightx = 0.0; gbc.gridwidth = GridBagConstraints.REMAINDER;
      gbc.insets = new Insets(2, 5, 2, 0);
      // Opens the chooser in the directory shown, with a filter built from the current problem and
      // language, then splits the chosen file into the directory and name fields; cancelling
      // leaves both fields unchanged.
      JButton browseButton = new JButton(new AbstractAction(owner.message("browse.button")) {
          public void actionPerformed(final ActionEvent event) {
            fileChooser.setCurrentDirectory(new File(directorySelector.getText()));
            fileChooser.resetChoosableFileFilters();
            SubmitFileFilter filter = new SubmitFileFilter(SubmitPanel.this);
            fileChooser.setFileFilter(filter);
            fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
            if (fileChooser.showOpenDialog(SubmitPanel.this) == JFileChooser.APPROVE_OPTION) {
              File file = fileChooser.getSelectedFile();
              directorySelector.setText(file.getParent());
              fileSelector.setText(file.getName());
            }
          }
        });
      wrapperPanel.add(browseButton, gbc);
      gbc.weightx = 1.0; gbc.weighty = 0.0; gbc.gridwidth = GridBagConstraints.REMAINDER;
      gbc.insets = mainInsets;
      add(wrapperPanel, gbc);

      wrapperPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 5, 0));
      submitButton = new JButton(new AbstractAction(owner.message("submit.button")) {
          public void actionPerformed(final ActionEvent event) {
            // The panel's own monitor guards problems, languages and loginData. setLoginData and
            // SubmitFileFilter lock the same object, so the arrays indexed below match the combo
            // items. The monitor does not hold off a refresh run by the confirm dialog's event
            // loop on this same thread, so the choice is read before the dialog opens.
            synchronized(owner.submitPanel) {
              // The checks run in a fixed order and stop at the first failure, each with its own
              // error: problem, language, file name, existence, spaces, then size.
              if(problemSelector.getSelectedIndex() == 0) {
                JOptionPane.showMessageDialog(SubmitPanel.this, owner.message("you.must.select.problem.message"), owner.message("error"), JOptionPane.ERROR_MESSAGE);
                return;
              }
              if(languageSelector.getSelectedIndex() == 0) {
                JOptionPane.showMessageDialog(SubmitPanel.this, owner.message("you.must.select.language.message"), owner.message("error"), JOptionPane.ERROR_MESSAGE);
                return;
              }
              if(fileSelector.getText().equals("")) {
                JOptionPane.showMessageDialog(SubmitPanel.this, owner.message("you.must.select.file.message"), owner.message("error"), JOptionPane.ERROR_MESSAGE);
                return;
              }
              // Lookup order: first the name resolved against the directory shown, then the typed
              // text itself as a path, absolute or relative to the working directory. For example,
              // directory dir and text a.cpp try dir/a.cpp first, then a.cpp in the working
              // directory.
              File fileToSubmit = new File(new File(directorySelector.getText()), fileSelector.getText());
              if (!fileToSubmit.exists() || fileToSubmit.isDirectory())
                fileToSubmit = new File(fileSelector.getText());
              // A path that names a directory counts as missing.
              if (!fileToSubmit.exists() || fileToSubmit.isDirectory()) {
                JOptionPane.showMessageDialog(SubmitPanel.this, owner.message("file.does.not.exist", fileToSubmit), owner.message("error"), JOptionPane.ERROR_MESSAGE);
                return;
              }
              String name = fileToSubmit.getName();
              // A name with any space is rejected here, before the size check.
              if (name.indexOf(' ') != -1) {
                JOptionPane.showMessageDialog(SubmitPanel.this, owner.message("file.name.contains.spaces", fileToSubmit), owner.message("error"), JOptionPane.ERROR_MESSAGE);
                return;
              }
              long size = fileToSubmit.length();
              if(size > MAX_ALLOWED_SIZE) {
                JOptionPane.showMessageDialog(SubmitPanel.this, owner.message("file.is.too.big", fileToSubmit, Long.toString(MAX_ALLOWED_SIZE)), owner.message("error"), JOptionPane.ERROR_MESSAGE);
                return;
              }
              // Combo index minus one selects the entry, matching updateCombos and
              // updateLanguagesCombo, which insert entry i at position i + 1. For example, problem
              // item 3 and language item 1 give problems[2] and languages[2][0].
              ProblemInformation problem = problems[problemSelector.getSelectedIndex() - 1];
              LanguageInformation language = languages[problemSelector.getSelectedIndex() - 1][languageSelector.getSelectedIndex() - 1];
              // show blocks until the modal dialog is hidden; isConfirmed then reports which
              // button closed it.
              confirmDialog.show((String)problemSelector.getSelectedItem(),
                                 (String) languageSelector.getSelectedItem(),
                                 fileToSubmit.getPath());
              if (confirmDialog.isConfirmed()) {
                int submitResult = owner.submitSolution(problem, language, fileToSubmit);
                // 0: accepted, 1: contest not running, 2: invalid request
                switch(submitResult) {
                case SUBMIT_FAILED_IO:
                  JOptionPane.showMessageDialog(owner.submitPanel, owner.message("submit.io.error"), owner.message("error"), JOptionPane.ERROR_MESSAGE);
                  break;
                case 0:
                  JOptionPane.showMessageDialog(owner.submitPanel, owner.message("submit.successful"), owner.message("information"), JOptionPane.INFORMATION_MESSAGE);
                  // After a success the problem combo returns to its prompt and the file name is
                  // cleared, so pressing again fails the checks instead of sending the same file
                  // again.
                  problemSelector.setSelectedIndex(0);
                  fileSelector.setText("");
                  break;
                case 1:
                  JOptionPane.showMessageDialog(owner.submitPanel, owner.message("submit.contest.not.running"), owner.message("error"), JOptionPane.ERROR_MESSAGE);
                  break;
                case 2:
                  JOptionPane.showMessageDialog(owner.submitPanel, owner.message("submit.invalid.request"), owner.message("error"), JOptionPane.ERROR_MESSAGE);
                  break;
                }
              }
              else JOptionPane.showMessageDialog(SubmitPanel.this, owner.message("you.decided.to.cancel.submit"), owner.message("warning"), JOptionPane.WARNING_MESSAGE);
            }
          }
        });
      wrapperPanel.add(submitButton);
      gbc.weightx = 1.0; gbc.weighty = 0.0; gbc.gridwidth = GridBagConstraints.REMAINDER;
      gbc.insets = mainInsets;
      add(wrapperPanel, gbc);

      gbc.weighty = 1.0; gbc.gridheight = GridBagConstraints.REMAINDER;
      add(new JPanel(), gbc);

      fileChooser = new JFileChooser();
      confirmDialog = new ConfirmSubmitDialog(this);
    }

    /**
     * Null is ignored, so a failed fetch keeps the last data shown. The combos are rebuilt only
     * when sameData finds a change, so the user's choice survives the regular refresh. The text
     * fields and the button state are updated on every call because the clock moves.
     */
    public void setLoginData(LoginData loginData) {
      if (loginData == null) return;
      synchronized(owner.submitPanel) {
        LoginData oldLoginData = this.loginData;
        this.loginData = loginData;
        if (oldLoginData == null || !sameData(oldLoginData, loginData))
          updateCombos();
        updateInfo();
        // submitting is allowed only while the contest is running
        submitButton.setEnabled(loginData.getClock().getStatus() == 2);
      }
    }

    private void updateInfo() {
      partyField.setText(loginData.getPartyName());
      contestField.setText(loginData.getContestName());
      statusField.setText(formatStatus(loginData.getClock()));
    }

    /**
     * Rebuilds both arrays from loginData and refills the problem combo after item 0. Each
     * languages[i] is problem i's own array reference, not a copy.
     */
    private void updateCombos() {
      problems = loginData.getProblems();
      languages = new LanguageInformation[problems.length][];
      for (int i = 0; i < problems.length; i ++) {
        ProblemInformation pi = problems[i];
        languages[i] = pi.languages;
      }
      // item 0 is the default prompt and is kept
      for (int i = problemSelector.getItemCount() - 1; i > 0; i --)
        problemSelector.removeItemAt(i);
      for(int i = 0; i < problems.length; i ++) {
        problemSelector.insertItemAt(owner.message("problem.to.select.format", problems[i].alias,
                                                   problems[i].name), i + 1);
      }
      // Shows at most 20 rows: 3 problems give 4 rows including the prompt, and 30 problems give
      // 20 rows with a scroll bar.
      problemSelector.setMaximumRowCount(Math.min(problems.length + 1, 20));
    }

    /**
     * Runs from the problem combo's item listener. It returns early on the prompt, leaving the
     * language list as it is. Otherwise it replaces items 1 and up with the chosen problem's
     * languages and reselects the entry whose text equals the previous selection, so moving
     * between problems that share a language keeps that language chosen. If no text matches, the
     * combo keeps whatever selection it has after the removals.
     */
    final void updateLanguagesCombo() {
      int selectedProblem = problemSelector.getSelectedIndex() - 1;
      if (selectedProblem < 0) return;
      Object oldSelected = languageSelector.getSelectedItem();
      // Removing from the end down to index 1 keeps the prompt at index 0 and leaves the lower
      // indices unchanged during the loop.
      for (int i = languageSelector.getItemCount() - 1; i > 0; i --)
        languageSelector.removeItemAt(i);
      for(int i = 0; i < languages[selectedProblem].length; i ++)
        languageSelector.insertItemAt(owner.message("language.to.select", languages[selectedProblem][i].name,
                                                    languages[selectedProblem][i].sourcesMask), i + 1);
      languageSelector.setMaximumRowCount(Math.min(languages[selectedProblem].length + 1, 20));
      for (int i = 0; i < languageSelector.getItemCount(); i ++) {
        if (languageSelector.getItemAt(i).equals(oldSelected))
          languageSelector.setSelectedIndex(i);
      }
    }

    /**
     * Maps the clock status code to text (1 before, 2 running, 3 paused, 4 over, anything else
     * unknown), then combines it with getTime and getLength, both formatted by formatTime.
     */
    private String formatStatus(final Clock c) {
      String statusString;
      switch(c.getStatus()) {
      case 1: statusString = owner.message("status.before"); break;
      case 2: statusString = owner.message("status.running"); break;
      case 3: statusString = owner.message("status.paused"); break;
      case 4: statusString = owner.message("status.over"); break;
      default: statusString = owner.message("status.unknown");
      }
      return owner.message("status.format.string", formatTime(c.getTime()), formatTime(c.getLength()), statusString);
    }

    /**
     * Formats milliseconds as minutes, a colon and two second digits, writing the tens and units
     * of the seconds separately so the seconds always take two digits. For example, 125000 gives 2
     * minutes with 5000 ms left, tens digit 0 and units digit 5, so the result is 2:05. Minutes
     * are not wrapped into hours, so 3600000 gives 60:00, and any part below a second is dropped.
     */
    private String formatTime(final long time) {
      return new StringBuffer().append(Long.toString(time / (SEC_IN_MIN * MILLIS_IN_SEC))).append(":").append(Long.toString((time % (SEC_IN_MIN * MILLIS_IN_SEC)) / (10 * MILLIS_IN_SEC))).append(Long.toString((time % (SEC_IN_MIN * MILLIS_IN_SEC)) / MILLIS_IN_SEC % 10)).toString();
    }

    /**
     * Compares the problems and their languages in order, field by field; the same entries in
     * another order count as different and cause a combo rebuild. Only alias, id, name and
     * submitMethod, plus each language's id, name and sourcesMask, are compared.
     */
    private boolean sameData(final LoginData ld1, final LoginData ld2) {
      ProblemInformation[] pis1 = ld1.getProblems();
      ProblemInformation[] pis2 = ld2.getProblems();
      if (pis1.length != pis2.length) return false;
      for (int i = 0; i < pis1.length; i ++) {
        ProblemInformation pi1 = pis1[i];
        ProblemInformation pi2 = pis2[i];
        if (!pi1.alias.equals(pi2.alias)) return false;
        if (!pi1.id.equals(pi2.id)) return false;
        if (!pi1.name.equals(pi2.name)) return false;
        if (pi1.submitMethod != pi2.submitMethod) return false;
        LanguageInformation[] lis1 = pi1.languages;
        LanguageInformation[] lis2 = pi2.languages;
        if (lis1.length != lis2.length) return false;
        for(int j = 0; j < lis1.length; j ++) {
          LanguageInformation li1 = lis1[j];
          LanguageInformation li2 = lis2[j];
          if (!li1.id.equals(li2.id)) return false;
          if (!li1.name.equals(li2.name)) return false;
          if (!li1.sourcesMask.equals(li2.sourcesMask)) return false;
        }
      }
      return true;
    }

    /**
     * Swing filter for the browse dialog, fixed from the selection at construction: with no
     * problem or no language chosen it uses *.*, otherwise the chosen language's sourcesMask as a
     * case-insensitive glob.
     */
    static class SubmitFileFilter extends FileFilter {
      private final java.io.FileFilter filter;

      private final SubmitPanel panel;

      public SubmitFileFilter(final SubmitPanel panel) {
        this.panel = panel;
        synchronized(panel.owner.submitPanel) {
          if (panel.problemSelector.getSelectedIndex() == 0 ||
              panel.languageSelector.getSelectedIndex() == 0)
            filter = new GlobFilenameFilter("*.*");
          else filter = new GlobFilenameFilter(panel.languages[panel.problemSelector.getSelectedIndex() - 1][panel.languageSelector.getSelectedIndex() - 1].sourcesMask, GlobCompiler.CASE_INSENSITIVE_MASK);
        }
      }

      /**
       * Directories are always accepted so the user can still navigate into them.
       */
      public boolean accept(File f) { return filter.accept(f) || f.isDirectory(); }
      /**
       * Reads the language combo at call time, so the text follows the current choice rather than
       * the one the glob was built from.
       */
      public String getDescription() {
        synchronized(panel.owner.submitPanel) {
          if(panel.languageSelector.getSelectedIndex() == 0) return panel.owner.message("all.files");
          else return (String)panel.languageSelector.getSelectedItem();
        }
      }
    }

    /**
     * Modal dialog owned by the GUI frame. confirmed is set by whichever button hides the dialog
     * and is read by the submit action after show returns.
     */
    static class ConfirmSubmitDialog extends JDialog {
      private JTextField problemField;
      private JTextField languageField;
      private JTextField sourceField;
      JButton cancelButton;
      boolean confirmed;

      private final SubmitPanel panel;

      public ConfirmSubmitDialog(final SubmitPanel panel) {
        super(panel.owner.gui.getFrame(null));
        this.panel = panel;
        setTitle(panel.owner.message("confirm.submit"));
        setModal(true);
        GridBagLayout gbl = new GridBagLayout();
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.BOTH;
        gbc.insets = new Insets(10, 10, 10, 10);
        getContentPane().setLayout(gbl);

        /* label(REMAINDER),
           label(width=1), field(REMAINDER),
           label(width=1), field(REMAINDER),
           label(width=1), field(REMAINDER),
           buttons(REMAINDER) */
        gbc.weightx = 1.0; gbc.gridwidth = GridBagConstraints.REMAINDER;
        JLabel questionLabel = new JLabel(panel.owner.message("confirm.dialog.question.label"));
        getContentPane().add(questionLabel, gbc);
        gbc.weightx = 0.0; gbc.gridwidth = 1;
        gbc.insets = new Insets(0, 10, 2, 10);
        JLabel problemLabel = new JLabel(panel.owner.message("confirm.dialog.problem.label"));
        getContentPane().add(problemLabel, gbc);
        gbc.weightx = 1.0; gbc.gridwidth = GridBagConstraints.REMAINDER;
        problemField = new JTextField();
        problemField.setEditable(false);
        problemField.setForeground(Color.black);
        getContentPane().add(problemField, gbc);
        gbc.weightx = 0.0; gbc.gridwidth = 1;
        JLabel languageLabel = new JLabel(panel.owner.message("confirm.dialog.language.label"));
        getContentPane().add(languageLabel, gbc);
        gbc.weightx = 1.0; gbc.gridwidth = GridBagConstraints.REMAINDER;
        languageField = new JTextField();
        languageField.setEditable(false);
        languageField.setForeground(Color.black);
        getContentPane().add(languageField, gbc);
        gbc.weightx = 0.0; gbc.gridwidth = 1;
        gbc.insets = new Insets(0, 10, 0, 10);
        JLabel sourceLabel = new JLabel(panel.owner.message("confirm.dialog.source.label"));
        getContentPane().add(sourceLabel, gbc);
        gbc.weightx = 1.0; gbc.gridwidth = GridBagConstraints.REMAINDER;
        sourceField = new JTextField();
        sourceField.setEditable(false);
        sourceField.setForeground(Color.black);
        getContentPane().add(sourceField, gbc);

        JPanel wrapperPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 5, 0));
        JButton submitButton = new JButton(new AbstractAction(panel.owner.message("confirm.dialog.submit.button")) {
            public void actionPerformed(final ActionEvent e) {
              // hide ends the blocking modal show, which returns control to the submit action.
              confirmed = true;
              hide();
            }
          });
        wrapperPanel.add(submitButton);
        cancelButton = new JButton(new AbstractAction(panel.owner.message("confirm.dialog.cancel.button")) {
            public void actionPerformed(final ActionEvent e) {
              confirmed = false;
              hide();
            }
          });
        wrapperPanel.add(cancelButton);
        gbc.insets = new Insets(10, 10, 10, 10);
        getContentPane().add(wrapperPanel, gbc);

        // Cancel is the default button, so Enter in the dialog cancels rather than submits.
        getRootPane().setDefaultButton(cancelButton);
      }

      public boolean isConfirmed() { return confirmed; }

      /**
       * Fills the fields, packs the dialog and centres it over the panel's top-level window. For a
       * window at x 100 with width 800 and a dialog of width 300, x becomes 100 + 400 - 150 = 350.
       * The focus request is queued because super.show blocks for a modal dialog; it then runs
       * from the dialog's event loop once the dialog is showing.
       */
      public void show(final String problem, final String language, final String source) {
        problemField.setText(problem);
        languageField.setText(language);
        sourceField.setText(source);
        pack();
        Rectangle r = panel.owner.submitPanel.getTopLevelAncestor().getBounds();
        setLocation(r.x + r.width / 2 - getWidth() / 2, r.y + r.height / 2 - getHeight() / 2);
        SwingUtilities.invokeLater(new Runnable() {
            public void run() { cancelButton.requestFocus(); }
          });
        super.show();
      }
    }
  }
}
