/*
 * Runs an embedded FTP server with one user whose home is a temp directory. It then starts a
 * mailer that exports a local directory to the server's in/ and imports the server's out/ into
 * another local directory. The test waits until both originals are gone, then compares the moved
 * contents exactly and checks that subdirectories are left alone.
 */
package pcms2.distributed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Test;

import pcms2.shell.TestShell;

/** FTPMailer in the real shell against an FTP server on 127.0.0.1:21 (port 21 is fixed by FTPMailer). */
public class FTPMailerTest {
	/**
	 * Both are stopped after each test; either may still be null if setup failed before it was
	 * assigned.
	 */
	private TestShell sh;
	private FtpServer server;

	@After
	public void stop() throws Exception {
		if (sh != null)
			sh.stop();
		if (server != null)
			server.stop();
	}

	private static void write(File f, String s) throws Exception {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), s.getBytes("UTF-8"));
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	@Test
	public void exportsAndImportsFilesAndDeletesTheOriginals() throws Exception {
		File base = Files.createTempDirectory("ftp").toFile();
		File root = new File(base, "root"), out = new File(base, "out"), in = new File(base, "in");
		new File(root, "in").mkdirs();
		new File(out, "sub").mkdirs();
		in.mkdirs();
		write(new File(out, "a.txt"), "from local\r\n");
		// The contents include CR LF and NUL, so any line-ending or text conversion during
		// transfer would break the equality checks below.
		write(new File(root, "out/b.bin"), "from remote\n\0");

		FtpServerFactory sf = new FtpServerFactory();
		ListenerFactory lf = new ListenerFactory();
		lf.setServerAddress("127.0.0.1");
		lf.setPort(21);
		sf.addListener("default", lf.createListener());
		PropertiesUserManagerFactory umf = new PropertiesUserManagerFactory();
		UserManager um = umf.createUserManager();
		BaseUser user = new BaseUser();
		user.setName("u");
		user.setPassword("p");
		user.setHomeDirectory(root.getPath());
		// WritePermission lets the mailer upload into in/ and delete from out/.
		user.setAuthorities(Collections.singletonList(new WritePermission()));
		um.save(user);
		sf.setUserManager(um);
		server = sf.createServer();
		server.start();

		// The export source and import target are absolute local paths ending in a slash; the
		// remote sides are relative to the user's home.
		sh = TestShell.start("config/ftp-mailer.xml", "<ftp-mailer start=\"always\" scan-interval=\"300ms\">"
				+ "<export host=\"127.0.0.1\" user=\"u\" password=\"p\" source=\"" + out + "/\" target=\"in/\"/>"
				+ "<import host=\"127.0.0.1\" user=\"u\" password=\"p\" source=\"out/\" target=\"" + in + "/\"/>"
				+ "</ftp-mailer>");
		// The deletion of both originals signals that the transfers are done; the contents are
		// checked afterwards.
		TestShell.waitFor(() -> !new File(out, "a.txt").exists() && !new File(root, "out/b.bin").exists(), 15000);
		assertEquals("from local\r\n", read(new File(root, "in/a.txt")));
		assertEquals("from remote\n\0", read(new File(in, "b.bin")));
		// subdirectories are neither exported nor deleted
		assertTrue(new File(out, "sub").isDirectory());
		// Only a.txt arrived in the remote in/, so the sub directory was not exported.
		assertEquals(1, new File(root, "in").list().length);
	}
}
