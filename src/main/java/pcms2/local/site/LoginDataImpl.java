/*
 * Holds what a client receives after logging in: site, login, session id, party name, clock,
 * available problems and default contest. Serialization is hand-written. Languages shared by
 * several problems are written once in a table, and each problem refers to them by index. On read,
 * the clock comes back as a SerializableClock and the same LanguageInformation objects are shared
 * among problems.
 */
package pcms2.local.site;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import pcms2.local.server.SerializableClock;
import pcms2.services.client.LanguageInformation;
import pcms2.services.client.LoginData;
import pcms2.services.client.ProblemInformation;
import pcms2.services.site.Clock;

public class LoginDataImpl implements LoginData, Serializable
{
	/**
	 * All transient; only writeObject and readObject decide what crosses the stream.
	 */
	private transient String siteName;
	private transient String login;
	private transient String partyName;
	private transient Clock clock;
	private transient ProblemInformation[] problems;
	private transient String defaultContestId;
	private transient String defaultContestName;
	private transient String sessionId;

	public LoginDataImpl(String siteName, String login, String sessionId, String partyName,
			Clock clock, ProblemInformation[] problems, String defaultContestId,
			String defaultContestName) {
		this.siteName = siteName;
		this.login = login;
		this.partyName = partyName;
		this.clock = clock;
		this.problems = problems;
		this.defaultContestId = defaultContestId;
		this.defaultContestName = defaultContestName;
		this.sessionId = sessionId;
	}

	public String getSite() {
		return siteName;
	}

	public String getLogin() {
		return login;
	}

	public String getSessionId() {
		return sessionId;
	}

	public String getPartyName() {
		return partyName;
	}

	public Clock getClock() {
		return clock;
	}

	public ProblemInformation[] getProblems() {
		return problems;
	}

	public String getDefaultContestId() {
		return defaultContestId;
	}

	public String getContestName() {
		return defaultContestName;
	}

	/**
	 * Writes a marker string, identity strings, clock, language table, problems, then contest id,
	 * contest name and session id; readObject reads in the same order.
	 */
	private void writeObject(ObjectOutputStream os) throws IOException {
		// Leading marker that readObject reads and discards without checking.
		os.writeUTF("hello");
		os.writeUTF(siteName);
		os.writeUTF(login);
		os.writeUTF(partyName);
		// The clock is wrapped so any Clock implementation can be written in SerializableClock's
		// format.
		SerializableClock sclock = new SerializableClock(clock);
		sclock.writeObject(os);
		// A HashSet merges languages that are equal across problems, so each is written once; this
		// depends on LanguageInformation's equals and hashCode.
		Set liset = new HashSet();
		for(int i = 0; i < problems.length; i++) {
			ProblemInformation problem = problems[i];
			for(int j = 0; j < problem.languages.length; j++) {
				LanguageInformation li = problem.languages[j];
				liset.add(li);
			}
		}
		LanguageInformation[] lis = (LanguageInformation[]) liset.toArray(new LanguageInformation[liset.size()]);
		os.writeInt(lis.length);
		for(int i = 0; i < lis.length; i++) {
			LanguageInformation li = lis[i];
			os.writeUTF(li.id);
			os.writeUTF(li.name);
			os.writeUTF(li.sourcesMask);
		}
		os.writeInt(problems.length);
		for(int i = 0; i < problems.length; i++) {
			ProblemInformation problem = problems[i];
			os.writeUTF(problem.id);
			os.writeUTF(problem.alias);
			os.writeUTF(problem.name);
			os.writeInt(problem.submitMethod);
			os.writeInt(problem.languages.length);
			for(int j = 0; j < problem.languages.length; j++) {
				LanguageInformation li = problem.languages[j];
				// Each problem language is written as its position in the table just written. The
				// scan writes one index for each equal table entry, so the count written earlier
				// matches only when exactly one entry is equal.
				for(int k = 0; k < lis.length; k++) {
					if(li.equals(lis[k])) {
						os.writeInt(k);
					}
				}
			}
		}
		os.writeUTF(defaultContestId);
		os.writeUTF(defaultContestName);
		os.writeUTF(sessionId);
	}

	private void readObject(ObjectInputStream is) throws IOException, ClassNotFoundException {
		is.readUTF();
		siteName = is.readUTF();
		login = is.readUTF();
		partyName = is.readUTF();
		SerializableClock sclock = new SerializableClock();
		sclock.readObject(is);
		// Whatever Clock type was written, it is restored as a SerializableClock.
		clock = sclock;
		int n = readCount(is);
		List liList = new ArrayList();
		for(int i = 0; i < n; i++) {
			String id = is.readUTF();
			String name = is.readUTF();
			String sourcesMask = is.readUTF();
			liList.add(new LanguageInformation(id, name, sourcesMask));
		}
		LanguageInformation[] lis = (LanguageInformation[]) liList.toArray(new LanguageInformation[liList.size()]);
		n = readCount(is);
		List problemList = new ArrayList();
		for(int i = 0; i < n; i++) {
			String id = is.readUTF();
			String alias = is.readUTF();
			String name = is.readUTF();
			int submitMethod = is.readInt();
			// Counts go through readCount, and each language index is range-checked, so bad input
			// fails with InvalidObjectException instead of an array error.
			int lnum = readCount(is);
			List languageList = new ArrayList();
			for(int j = 0; j < lnum; j++) {
				int k = is.readInt();
				if(k < 0 || k >= lis.length) {
					throw new InvalidObjectException("Language index out of range: " + k);
				}
				// Problems share the table's LanguageInformation instances rather than getting
				// copies.
				languageList.add(lis[k]);
			}
			LanguageInformation[] languages = (LanguageInformation[]) languageList.toArray(new LanguageInformation[languageList.size()]);
			// The last constructor argument is not in the stream, so it is restored as null.
			problemList.add(new ProblemInformation(alias, id, name, submitMethod, languages, null));
		}
		problems = (ProblemInformation[]) problemList.toArray(new ProblemInformation[problemList.size()]);
		defaultContestId = is.readUTF();
		defaultContestName = is.readUTF();
		sessionId = is.readUTF();
	}

	/**
	 * Rejects negative counts read from the stream before they are used as loop bounds.
	 */
	private static int readCount(ObjectInputStream is) throws IOException {
		int n = is.readInt();
		if(n < 0) {
			throw new InvalidObjectException("Negative element count: " + n);
		}
		return n;
	}
}
