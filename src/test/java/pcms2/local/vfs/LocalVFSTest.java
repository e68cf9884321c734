/*
 * Tests the local VFS service over a small tree under root/vfs: reading, timestamps and listing,
 * missing paths, and importing and exporting. Before each test, start creates the tree, points the
 * VFS root at dir/root, waits for the shell to read that configuration and looks up the service;
 * stop shuts the shell down after each test.
 */
package pcms2.local.vfs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import pcms2.services.vfs.VFN;
import pcms2.services.vfs.VFP;
import pcms2.services.vfs.VFSService;
import pcms2.services.vfs.VirtualFileSource;
import pcms2.shell.TestShell;

/**
 * The VFS component in the shell, over a tree like the example's.
 */
public class LocalVFSTest {
    private TestShell sh;
    private VFSService vfs;

    @Before
    public void start() throws Exception {
        // The varargs are path and content pairs, written under the new temporary directory.
        sh = TestShell.start("root/vfs/c1/contest.xml", "<contest/>",
                "root/vfs/problems/p/tests/01", "1 2");
        // The root is dir/root, so every VFN path here begins with the vfs subdirectory of that
        // root.
        sh.write("config/vfs.xml", "<vfs root=\"" + new File(sh.dir, "root").getAbsolutePath() + "\"/>");
        Thread.sleep(1000); // the shell reads the configuration files
        vfs = sh.lookup(VFSService.class);
    }

    @After
    public void stop() throws Exception {
        sh.stop();
    }

    /**
     * Closes the stream it is given and decodes all its bytes as UTF-8.
     */
    private static String read(InputStream is) throws Exception {
        try (InputStream in = is) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    @Test
    public void readsAndListsTheTree() throws Exception {
        VFN contest = new VFN("vfs/c1/contest.xml");
        assertTrue(vfs.exists(contest));
        // The reported time equals the local file's own modification time.
        assertEquals(sh.file("root/vfs/c1/contest.xml").lastModified(), vfs.lastModified(contest));
        assertEquals("<contest/>", read(vfs.getInputStream(contest)));
        // Lists only the direct children of vfs, the directories c1 and problems, in that order.
        assertArrayEquals(new VFN[] {new VFN("vfs/c1"), new VFN("vfs/problems")}, vfs.listFiles(new VFP("vfs")));
        // Combines the nested VFP "vfs/problems" plus "p" with the relative path "tests/01";
        // getName gives only the last component, "01".
        VFN test = new VFN(new VFP(new VFP("vfs/problems"), "p"), "tests/01");
        assertEquals("01", test.getName());
        assertEquals("1 2", read(vfs.getInputStream(test)));
    }

    @Test
    public void missingFilesAreAbsentNotErrors() throws Exception {
        assertFalse(vfs.exists(new VFN("vfs/none.xml")));
        // A missing file or directory gives 0 and an empty listing instead of an exception.
        assertEquals(0L, vfs.lastModified(new VFN("vfs/none.xml")));
        assertEquals(0L, vfs.lastModified(new VFP("vfs/none")));
        assertEquals(0, vfs.listFiles(new VFP("vfs/none")).length);
        // "../config/vfs.xml" would resolve to the existing dir/config/vfs.xml, yet it is reported
        // as absent because it lies outside the root.
        assertFalse(vfs.exists(new VFN("../config/vfs.xml")));
    }

    @Test
    public void importsAndExportsCreateTheirDirectories() throws Exception {
        // Neither out/a/b under the test directory nor runs/ under the root exists yet, so both
        // export and import must create their directories.
        File local = new File(sh.dir, "out/a/b/01");
        vfs.exportFile(new VFN("vfs/problems/p/tests/01"), local);
        assertEquals("1 2", new String(Files.readAllBytes(local.toPath()), "UTF-8"));

        VFN in = new VFN("runs/1/output/out");
        vfs.importFile(local, in);
        assertEquals("1 2", read(vfs.getInputStream(in)));

        // Importing a VirtualFileSource into a directory returns the directory plus the source's
        // getName, here runs/2/sources/a.c.
        VFN source = vfs.importFile(new VirtualFileSource() {
            public String getName() {
                return "a.c";
            }

            public InputStream getInputStream() {
                return new ByteArrayInputStream("int main;".getBytes());
            }

            public boolean delete() {
                return false;
            }
        }, new VFP("runs/2/sources"));
        assertEquals(new VFN("runs/2/sources/a.c"), source);
        assertEquals("int main;", read(vfs.getInputStream(source)));
    }
}
