/*
 * Checks DeflateMan.ZIP against archives built on the fly. unpack writes entries under the target
 * folder, removeAllTargetFiles empties it, and an entry that climbs out of the target with ..
 * makes unpack throw.
 */
package com.elvenor.advlib.core;

import static org.junit.Assert.*;

import com.elvenor.advlib.__remote__.framework.DeflateMan.ZIP;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZIPTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File zip(String... names) throws IOException {
        File file = tmp.newFile();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (String name : names) {
                out.putNextEntry(new ZipEntry(name));
                // Directory entries end in / and carry no bytes, while each file holds its own
                // name, so contents can be checked against the path.
                if (!name.endsWith("/")) out.write(name.getBytes());
            }
        }
        return file;
    }

    @Test
    public void unpacksIntoTheTargetAndRemovesItAll() throws Exception {
        // A space in the folder name checks that paths with spaces work.
        File target = tmp.newFolder("with space");
        ZIP zip = new ZIP(zip("d/", "d/a.txt", "b.txt", "s/t/u.txt").getPath(), target.getPath());
        assertTrue(zip.unpack());
        assertEquals("d/a.txt", new String(Files.readAllBytes(new File(target, "d/a.txt").toPath())));
        assertTrue(new File(target, "b.txt").isFile());
        // no entries for s/ and s/t/: they are made for the file
        assertTrue(new File(target, "s/t/u.txt").isFile());

        assertTrue(zip.removeAllTargetFiles());
        assertEquals(0, target.list().length);
        // The target's contents go but the folder itself stays.
        assertTrue(target.isDirectory());
    }

    @Test
    public void refusesEntriesOutsideTheTarget() throws Exception {
        File target = tmp.newFolder("t");
        try {
            new ZIP(zip("../evil.txt").getPath(), target.getPath()).unpack();
            fail();
        } catch (IOException expected) {
        }
        // Nothing lands beside the target after the refusal.
        assertFalse(new File(target.getParentFile(), "evil.txt").exists());
    }
}
