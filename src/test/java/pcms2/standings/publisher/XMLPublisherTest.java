/*
 * Runs the XML publisher against the ICPC fixture contest and parses what it writes. The output
 * directory starts with a stale file and a subdirectory. The test waits until the stale file is
 * gone, then checks that one standings file was written and that it reflects the freeze. The
 * expected table differs from the unfrozen one only in t1, whose accept on B falls after the
 * freeze.
 */
package pcms2.standings.publisher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import pcms2.shell.TestShell;
import pcms2.standings.ContestData;

public class XMLPublisherTest {
	private TestShell sh;

	@After
	public void stop() throws Exception {
		if (sh != null)
			sh.stop();
	}

	@Test
	public void publishesFrozenStandingsAndClearsTheDirectory() throws Exception {
		sh = ContestData.start(false);
		File out = sh.file("out");
		// A subdirectory and a stale file show that clear-directory deletes files but keeps
		// directories.
		new File(out, "sub").mkdirs();
		sh.write("out/old.xml", "stale");
		// length 5h - 4h: runs after 1h are hidden (t1's accept on B at 100m). The first cycle runs
		// at once; the long interval keeps the next one from racing the checks.
		sh.write("config/xml-publisher.xml", "<xml-publisher start=\"always\">"
				+ "<publish-standings contest=\"c1\" directory=\"" + out + "\" interval=\"1h\" freeze-time=\"-4h\""
				+ " file=\"st-{time}.xml\" clear-directory=\"yes\" charset=\"UTF-8\""
				+ " header=\"&lt;?xml version=&quot;1.0&quot; encoding=&quot;UTF-8&quot;?&gt;\"/></xml-publisher>");
		// The stale file vanishing signals that the first cycle has cleared the directory; the
		// listing then skips directories.
		TestShell.waitFor(() -> !new File(out, "old.xml").exists(), 10000);
		File[] files = out.listFiles(f -> f.isFile());
		assertEquals(1, files.length);
		// {time} in the file pattern is filled with six digits.
		assertTrue(files[0].getName().matches("st-\\d{6}\\.xml"));
		assertTrue(new File(out, "sub").isDirectory());

		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(files[0]);
		Element contest = (Element) doc.getElementsByTagName("contest").item(0);
		assertEquals("Contest & Co", contest.getAttribute("name"));
		// Times are in ms: 10800000 is the clock's 3h and 18000000 its 5h length.
		assertEquals("10800000 18000000 running yes", contest.getAttribute("time") + " " + contest.getAttribute("length")
				+ " " + contest.getAttribute("status") + " " + contest.getAttribute("frozen"));
		NodeList challenge = ((Element) doc.getElementsByTagName("challenge").item(0)).getElementsByTagName("problem");
		assertEquals("A < B", ((Element) challenge.item(0)).getAttribute("name"));
		NodeList sessions = doc.getElementsByTagName("session");
		StringBuilder order = new StringBuilder();
		for (int i = 0; i < sessions.getLength(); i++) {
			Element s = (Element) sessions.item(i);
			order.append(s.getAttribute("alias")).append(':').append(s.getAttribute("solved")).append(',')
					.append(s.getAttribute("penalty")).append(' ');
		}
		// With B hidden, t1 has 1 solved and 50 penalty (30m accept plus 20), so it falls behind
		// t2 and t3, whose tie at 20 is split by time.
		assertEquals("02:1,20 03:1,20 01:1,50 ", order.toString());
		Element t1 = (Element) sessions.item(2);
		assertEquals("c1.t1 One & Only", t1.getAttribute("id") + " " + t1.getAttribute("party"));
		Element t1a = (Element) t1.getElementsByTagName("problem").item(0);
		assertEquals("A p.a 1 2", t1a.getAttribute("alias") + " " + t1a.getAttribute("id") + " "
				+ t1a.getAttribute("accepted") + " " + t1a.getAttribute("attempts"));
		NodeList runs = t1a.getElementsByTagName("run");
		assertEquals("no 600000 yes 1800000", ((Element) runs.item(0)).getAttribute("accepted") + " "
				+ ((Element) runs.item(0)).getAttribute("time") + " " + ((Element) runs.item(1)).getAttribute("accepted")
				+ " " + ((Element) runs.item(1)).getAttribute("time"));
		// t1's B lists no runs at all, since its only run, at 100m, is after the freeze.
		assertEquals(0, ((Element) t1.getElementsByTagName("problem").item(1)).getElementsByTagName("run").getLength());
	}
}
