/*
 * Client-side component that forwards login, login-data retrieval, submission, standings and
 * message calls to a remote server over XML-RPC. activate() reads the server URL, a server name
 * and the remote method names from configuration, builds the XmlRpcClient and registers this
 * object as five services, so it must run before any service method is used. Most calls serialize
 * the LoginPassword to bytes through Communicator, execute the remote method and deserialize a
 * byte-array reply. The retrieve, submit, standings and messages calls turn an XmlRpcException
 * that names AuthorizationFailedException into that exception, and other failures into
 * RemoteException. Login data is cached for a time, and its clock keeps running locally between
 * refreshes.
 */
package pcms2.client.connect;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import javax.swing.JOptionPane;

import org.apache.xmlrpc.XmlRpcException;

import pcms2.client.about.PCMS2ClientAbout;
import pcms2.framework.BaseComponent;
import pcms2.framework.SignalledException;
import pcms2.framework.config.ConfigurationException;
import pcms2.local.server.AnchoredMessage;
import pcms2.local.server.ClientConnectionServer;
import pcms2.local.server.Communicator;
import pcms2.services.client.AuthorizationFailedException;
import pcms2.services.client.ClientStandingsGeneratorService;
import pcms2.services.client.ClientStatisticsService;
import pcms2.services.client.LoginData;
import pcms2.services.client.LoginDataService;
import pcms2.services.client.LoginPassword;
import pcms2.services.client.LoginService;
import pcms2.services.client.Message;
import pcms2.services.client.MessageCollection;
import pcms2.services.client.MessengerService;
import pcms2.services.client.ProblemInformation;
import pcms2.services.client.SubmitService;
import pcms2.services.site.Clock;
import pcms2.services.vfs.VirtualFileSource;

public class ConnectionClient extends BaseComponent
	implements LoginService, LoginDataService, SubmitService,
	ClientStandingsGeneratorService, MessengerService {

// -----------------------------------------------------------------------------
// Component
// -----------------------------------------------------------------------------

	private static final String SERVER_URL_ATTRIBUTE = "server-url";
	/**
	 * The server name prefixes every remote method name built in activate().
	 */
	private static final String SERVER_NAME_ATTRIBUTE = "server-name";
	private String serverUrl;
	private String serverName;
	private static final String LOGIN_METHOD_NAME_ATTRIBUTE = "login-method-name";
	private static final String RETRIEVE_METHOD_NAME_ATTRIBUTE = "retrieve-method-name";
	private static final String SUBMIT_METHOD_NAME_ATTRIBUTE = "submit-method-name";
	private static final String STANDINGS_METHOD_NAME_ATTRIBUTE = "standings-method-name";
	private static final String MESSAGES_METHOD_NAME_ATTRIBUTE = "messages-method-name";
	private static final String CONFIRM_METHOD_NAME_ATTRIBUTE = "confirm-method-name";
	/**
	 * Each holds "serverName.configuredName"; for example, server-name "pcms" with
	 * login-method-name "login" gives "pcms.login".
	 */
	private String loginMethodName;
	private String retrieveMethodName;
	private String submitMethodName;
	private String standingsMethodName;
	private String messagesMethodName;
	private String confirmMethodName;

	/**
	 * Status codes returned by the remote login method; only LOGIN_OK makes login() return true.
	 */
	private static final int LOGIN_INVALID_VERSION = -1;
	private static final int LOGIN_OK = 1;
	private static final int LOGIN_AUTHORIZATION_FAILED = 0;

	private ClientStatisticsService clientStatistics;

	private static final String CACHE_LOGIN_DATA_FOR_ATTRIBUTE = "cache-login-data-for";
	/**
	 * Configured length of the cache window, added to System.currentTimeMillis() when a fetch
	 * starts.
	 */
	private long cacheLoginDataFor;
	/**
	 * Absolute millisecond deadline of the cache window; it starts at 0, so the first getLoginData
	 * call always contacts the server.
	 */
	long loginDataLiveUntil;
	private LoginData loginData;

	XmlRpcClient xmlRpcClient;

	protected void activate() throws ConfigurationException {
		serverUrl = config.getString(SERVER_URL_ATTRIBUTE);
		serverName = config.getString(SERVER_NAME_ATTRIBUTE);

		loginMethodName = new StringBuffer()
			.append(serverName).append(".").append(
				config.getString(LOGIN_METHOD_NAME_ATTRIBUTE)
			).toString();

		retrieveMethodName = new StringBuffer()
			.append(serverName).append(".").append(
				config.getString(RETRIEVE_METHOD_NAME_ATTRIBUTE)
			).toString();

		submitMethodName = new StringBuffer()
			.append(serverName).append(".").append(
				config.getString(SUBMIT_METHOD_NAME_ATTRIBUTE)
			).toString();

		standingsMethodName = new StringBuffer()
			.append(serverName).append(".").append(
				config.getString(STANDINGS_METHOD_NAME_ATTRIBUTE)
			).toString();

		messagesMethodName = new StringBuffer()
			.append(serverName).append(".").append(
				config.getString(MESSAGES_METHOD_NAME_ATTRIBUTE)
			).toString();

		confirmMethodName = new StringBuffer()
			.append(serverName).append(".").append(
				config.getString(CONFIRM_METHOD_NAME_ATTRIBUTE)
			).toString();

		// With the default of 0 the window ends immediately, unless the server's reply sets its
		// own refresh period.
		cacheLoginDataFor = config.getDuration(CACHE_LOGIN_DATA_FOR_ATTRIBUTE, 0L);
		clientStatistics = (ClientStatisticsService)
			lookupService(null, ClientStatisticsService.class);
		// A malformed URL is logged and rethrown as ConfigurationException, so activation stops
		// before any service is registered.
		try {
			xmlRpcClient = new XmlRpcClient(serverUrl, clientStatistics);
		} catch (MalformedURLException e) {
			log.error(message("malformed.server.url", serverUrl));
			throw new ConfigurationException(e);
		}
		clientStatistics.reportServer(serverUrl);
		clientStatistics.reportConnected(false);
		// Registration comes last, so the services are offered only after the client and all
		// method names are ready.
		registerService(null, LoginService.class, this);
		registerService(null, LoginDataService.class, this);
		registerService(null, SubmitService.class, this);
		registerService(null, ClientStandingsGeneratorService.class, this);
		registerService(null, MessengerService.class, this);
	}

// -----------------------------------------------------------------------------
// LoginService
// -----------------------------------------------------------------------------

	public boolean login(LoginPassword loginPassword) throws RemoteException {
		Vector args = new Vector();
		args.add(toByteArray(loginPassword));
		// client version "major.minor" is sent as major * 100 + minor
		int versionMajor = Integer.parseInt(PCMS2ClientAbout.VERSION.substring(0, PCMS2ClientAbout.VERSION.indexOf('.')));
		int versionMinor = Integer.parseInt(PCMS2ClientAbout.VERSION.substring(PCMS2ClientAbout.VERSION.indexOf('.')+1));
		// For example, version "3.12" is sent as 312.
		args.add(new Integer(versionMajor * 100 + versionMinor));
		Integer ok = null;
		try {
			// The server's reply is cast to Integer, so the remote login method must return an
			// integer status.
			ok = (Integer) xmlRpcClient.execute(loginMethodName, args);
		} catch (XmlRpcException e) {
			log.error(message("xml.rpc.exception.in.login"), e);
			throw new RemoteException(e.getMessage());
		} catch (IOException e) {
			log.error(message("io.rpc.exception.in.login"), e);
			throw new RemoteException(e.getMessage());
		}
		// On a version mismatch a modal error dialog is shown and the context is restarted; if
		// restartNow returns, the method still returns false because -1 is not LOGIN_OK.
		if (ok.intValue() == LOGIN_INVALID_VERSION) {
			JOptionPane.showMessageDialog(
				null, message("client.wrong.version"),
				message("error.dialog.caption"), JOptionPane.ERROR_MESSAGE
			);
			context.restartNow();
		}
		return ok.intValue() == LOGIN_OK;
	}

// -----------------------------------------------------------------------------
// LoginDataService
// -----------------------------------------------------------------------------

	private class LoginDataWrapper implements LoginData {

		/**
		 * Delegates every field to the server's data except the clock, which is replaced by a
		 * RunningClock snapshot taken when the wrapper is built.
		 */
		private final LoginData src;
		private final RunningClock clock;

		public LoginDataWrapper(LoginData src) {
			this.src = src;
			this.clock = new RunningClock(src.getClock());
		}

		public String getSite() {
			return src.getSite();
		}

		public String getLogin() {
			return src.getLogin();
		}

		public String getPartyName() {
			return src.getPartyName();
		}

		public String getDefaultContestId() {
			return src.getDefaultContestId();
		}

		public String getContestName() {
			return src.getContestName();
		}

		public Clock getClock() {
			return clock;
		}

		public String getSessionId() {
			return src.getSessionId();
		}

		public ProblemInformation[] getProblems() {
			return src.getProblems();
		}
	}

	/**
	 * Copies time, length and status from a server clock and advances them locally; getTime and
	 * getStatus call touch() first, getLength does not.
	 */
	private static class RunningClock implements Clock {

		/**
		 * Local wall-clock time of construction or of the last touch(), used to measure elapsed
		 * time.
		 */
		private long systemTime;
		private long time;
		private long length;
		private int status;

		public RunningClock(Clock clock) {
			this.time = clock.getTime();
			this.systemTime = System.currentTimeMillis();
			this.length = clock.getLength();
			this.status = clock.getStatus();
		}

		public int getStatus() {
			touch();
			return status;
		}

		public long getTime() {
			touch();
			return time;
		}

		public long getLength() {
			return length;
		}

		// advances the time while running (status 2); at the end switches to status 4,
		// and back to status 3 if the length grows again
		public void touch() {
			final long now = System.currentTimeMillis();
			if (status == 2) {
				// For example, with status 2, time 1000 and the last touch 500 ms ago, time
				// becomes 1500; in any other status time stays where it is.
				time = now - systemTime + time;
			}
			systemTime = now;
			// Clamps time so it never exceeds length; for example, time 1500 with length 1200
			// becomes 1200 with status 4.
			if (time >= length) {
				status = 4;
				time = length;
			}
			// Since length never changes after construction, this only turns a status 4 copied
			// from the server with time below length into status 3.
			if (time < length && status == 4) {
				status = 3;
			}
		}
	}

	public LoginData getLoginData(LoginPassword loginPassword) throws RemoteException, AuthorizationFailedException {
		// Within the window the cached object is returned whatever loginPassword is passed.
		if (System.currentTimeMillis() < loginDataLiveUntil) {
			if (loginData != null) {
				return loginData;
			} else {
				// Reached when a fetch failed before any data was cached, because the window is
				// opened before the fetch.
				throw new RemoteException(message("login.data.is.null"));
			}
		}
		// The window starts before the request, so a failed fetch still suppresses new requests
		// until the deadline and leaves the previous data in place.
		loginDataLiveUntil = System.currentTimeMillis() + cacheLoginDataFor;
		Vector args = new Vector();
		args.add(toByteArray(loginPassword));
		try {
			log.info(message("retrieving.login.data"));
			ClientConnectionServer.LoginDataEx loginDataEx = (ClientConnectionServer.LoginDataEx) fromByteArray((byte[]) xmlRpcClient.execute(retrieveMethodName, args));
			loginData = new LoginDataWrapper(loginDataEx);
			// A nonzero server refresh period overrides the configured window, measured from the
			// reply; for example, 30000 keeps the data for 30 seconds.
			if (loginDataEx.refreshPeriod != 0) {
				loginDataLiveUntil = System.currentTimeMillis() + loginDataEx.refreshPeriod;
			}
			return loginData;
		} catch (XmlRpcException e) {
			log.error(message("xml.rpc.exception.in.retrieve"), e);
			// Authorization failure is recognized only by the exception class name appearing in
			// the remote error message.
			if (e.getMessage() != null && e.getMessage().indexOf(AuthorizationFailedException.class.getName()) != -1) {

				throw new AuthorizationFailedException();
			}
			throw new RemoteException(e.getMessage());
		} catch (IOException e) {
			log.error(message("io.exception.in.retrieve"), e);
			throw new RemoteException(e.getMessage());
		}
	}

// -----------------------------------------------------------------------------
// SubmitService
// -----------------------------------------------------------------------------

	private static final class MemorySubmitRequest implements Serializable, SubmitService.Request {

		/**
		 * Holds a copy of a submit request with every source read fully into memory, so the whole
		 * request can be serialized and sent in one call.
		 */
		private String languageId;
		private String problemAlias;
		private VirtualFileSource[] sources;

		/**
		 * Throws IOException if any source cannot be read, before anything is sent.
		 */
		public MemorySubmitRequest(SubmitService.Request sourceRequest) throws IOException {
			this.languageId = sourceRequest.getLanguageId();
			this.problemAlias = sourceRequest.getProblemAlias();
			VirtualFileSource[] srcSources = sourceRequest.getSources();
			this.sources = new VirtualFileSource[srcSources.length];
			for (int i=0; i<srcSources.length; i++) {
				sources[i] = new MemoryVirtualFileSource(srcSources[i]);
			}
		}

		public String getLanguageId() {
			return languageId;
		}

		public String getProblemAlias() {
			return problemAlias;
		}

		public VirtualFileSource[] getSources() {
			return sources;
		}
	}

	/**
	 * Returns the server's integer reply unchanged; an IOException from reading the sources or
	 * from execute propagates as is rather than being wrapped.
	 */
	public int submit(LoginPassword loginPassword, SubmitService.Request request) throws AuthorizationFailedException, IOException {
		Vector args = new Vector();
		args.add(toByteArray(loginPassword));
		args.add(toByteArray(new MemorySubmitRequest(request)));
		try {
			return ((Integer) xmlRpcClient.execute(submitMethodName, args)).intValue();
		} catch (XmlRpcException e) {
			log.error(message("xml.rpc.exception.in.submit"), e);
			if (e.getMessage() != null && e.getMessage().indexOf(AuthorizationFailedException.class.getName()) != -1) {

				throw new AuthorizationFailedException();
			}
			throw new RemoteException(e.getMessage());
		}
	}

// -----------------------------------------------------------------------------
// ClientStandingsGeneratorService
// -----------------------------------------------------------------------------

	public StandingsEx getStandings(LoginPassword loginPassword) throws AuthorizationFailedException, RemoteException {
		// The reply bytes are deserialized and cast to StandingsEx.
		Vector args = new Vector();
		args.add(toByteArray(loginPassword));
		try {
			log.info(message("retrieving.standings"));
			return (StandingsEx) fromByteArray((byte[]) xmlRpcClient.execute(standingsMethodName, args));
		} catch (XmlRpcException e) {
			log.error(message("xml.rpc.exception.in.standings"), e);
			if (e.getMessage() != null && e.getMessage().indexOf(AuthorizationFailedException.class.getName()) != -1) {

				throw new AuthorizationFailedException();
			}
			throw new RemoteException(e.getMessage());
		} catch (IOException e) {
			log.error(message("io.exception.in.standings"), e);
			throw new RemoteException(e.getMessage());
		}
	}

// -----------------------------------------------------------------------------
// Messenger
// -----------------------------------------------------------------------------

	private class MessageWrapper extends AnchoredMessage {

		/**
		 * Messages are wrapped so that confirming one calls back into this client with the
		 * message's anchor.
		 */
		public MessageWrapper(Message msg, String anchor) {
			super(msg, anchor);
		}

		public void confirm() throws SignalledException, RemoteException {
			// confirmed is set only after the remote call succeeds, so a failed confirmation can
			// be retried, while repeated calls after success send nothing.
			if (!confirmed) {
				ConnectionClient.this.confirmMessage(anchor);
				confirmed = true;
			}
		}
	}

	public MessageCollection getMessages(LoginPassword loginPassword)
			throws AuthorizationFailedException, RemoteException {

		Vector args = new Vector();
		args.add(toByteArray(loginPassword));
		try {
			log.info(message("retrieving.messages"));
			MessageCollection msgs = (MessageCollection) fromByteArray((byte[]) xmlRpcClient.execute(messagesMethodName, args));
			// The collection is rebuilt with the same fingerprint and refresh period but a new
			// list; every element the server sends must be an AnchoredMessage, or the cast below
			// fails.
			MessageCollection wrappedMessages = new MessageCollection(msgs.fingerPrint, new LinkedList(), msgs.refreshPeriod);
			Iterator it = msgs.messages.iterator();
			while (it.hasNext()) {
				AnchoredMessage msg = (AnchoredMessage) it.next();
				wrappedMessages.messages.add(new MessageWrapper(msg, msg.getAnchor()));
			}
			return wrappedMessages;
		} catch (XmlRpcException e) {
			log.error(message("xml.rpc.exception.in.messages"), e);
			if (e.getMessage() != null && e.getMessage().indexOf(AuthorizationFailedException.class.getName()) != -1) {
				throw new AuthorizationFailedException();
			}
			throw new RemoteException(e.getMessage());
		} catch (IOException e) {
			log.error(message("io.exception.in.messages"), e);
			throw new RemoteException(e.getMessage());
		}
	}

	/**
	 * Sends the anchor as a plain string with no login, and ignores the reply; any failure becomes
	 * a RemoteException.
	 */
	public void confirmMessage(String anchor) throws RemoteException {
		Vector args = new Vector();
		args.add(anchor);
		try {
			log.info(message("confirming.message"));
			xmlRpcClient.execute(confirmMethodName, args);
		} catch (XmlRpcException e) {
			log.error(message("xml.rpc.exception.in.submit"), e);
			throw new RemoteException(e.getMessage());
		} catch (IOException e) {
			log.error(message("xml.rpc.exception.in.submit"), e);
			throw new RemoteException(e.getMessage());
		}
	}

// -----------------------------------------------------------------------------
// Internal
// -----------------------------------------------------------------------------

	private static final class MemoryVirtualFileSource implements VirtualFileSource, Serializable {

		/**
		 * Size of each read from the source stream (64 KiB).
		 */
		private static final int BUFFER_SIZE = 65536;
		private final String name;
		private final byte[] contents;

		public MemoryVirtualFileSource(VirtualFileSource source) throws IOException {
			// Each read is copied by its actual length, because read may return fewer bytes than
			// the buffer holds; for example, a 100000-byte file may arrive as 65536 and 34464
			// bytes, which are then joined into one 100000-byte array.
			List data = new ArrayList();
			int total = 0;
			int read;
			byte[] buffer = new byte[BUFFER_SIZE];
			// try-with-resources closes the source stream even when a read fails.
			try (InputStream is = source.getInputStream()) {
				while ((read = is.read(buffer)) != -1) {
					byte[] copy = new byte[read];
					System.arraycopy(buffer, 0, copy, 0, read);
					data.add(copy);
					total += read;
				}
			}
			contents = new byte[total];
			int written = 0;
			Iterator it = data.iterator();
			while (it.hasNext()) {
				byte[] bytes = (byte[]) it.next();
				System.arraycopy(bytes, 0, contents, written, bytes.length);
				written += bytes.length;
			}
			name = source.getName();
		}

		public String getName() {
			return name;
		}

		/**
		 * Each call returns a new stream over the same array, so the contents can be read any
		 * number of times.
		 */
		public InputStream getInputStream() throws IOException {
			return new ByteArrayInputStream(contents);
		}

		/**
		 * Nothing is stored outside memory, so there is nothing to delete and false is returned.
		 */
		public boolean delete() {
			return false;
		}
	}

	/**
	 * Serializes through Communicator; an IOException is reported with log.fail and null is
	 * returned in place of the bytes.
	 */
	public byte[] toByteArray(Object o) {
		try {
			return Communicator.toByteArray(o);
		} catch (IOException e) {
			log.fail("Convertion to byte array failed!", e);
			return null;
		}
	}

	/**
	 * Any Throwable from deserialization, including unknown classes, is logged and rethrown as
	 * RemoteException, so callers only have to handle one exception type.
	 */
	private Object fromByteArray(byte[] byteArray) throws RemoteException {
		try {
			return Communicator.fromByteArray(byteArray);
		} catch (Throwable t) {
			log.warning(message("exception.converting.byte.array.to.object"), t);
			throw new RemoteException(t.getMessage());
		}
	}
}
