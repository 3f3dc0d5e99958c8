/*
 * Builds a temporary home whose lib folder holds the two packages the build makes plus a
 * hand-written test.gfp, creates a GloboFleetStarter while user.dir points at that home, and then
 * checks which bytes the loader serves. The header written here is a record count, then for each
 * record a 2-byte name length, the name and a 4-byte data length, followed by all data back to
 * back, so each offset is the sum of the earlier lengths.
 */
package de.eldanex.globofleet.starter;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Classes and resources served from the packages in user.dir/lib. */
class GloboFleetStarterPackagesTest {
    /**
     * Resource path of this test class, e.g.
     * de/eldanex/globofleet/starter/GloboFleetStarterPackagesTest.class.
     */
    private static final String OWN_CLASS_ENTRY =
            GloboFleetStarterPackagesTest.class.getName().replace('.', '/') + ".class";

    @TempDir
    static Path home;
    private static GloboFleetStarter loader;

    @BeforeAll
    static void readPackages() throws IOException {
        Path lib = Files.createDirectories(home.resolve("lib"));
        Files.copy(Paths.get("lib", "globofleet3.so"), lib.resolve("globofleet3.so"));
        Files.copy(Paths.get("lib", "example.gfp"), lib.resolve("example.gfp"));
        // Names and data in header order; the empty name is a 2-byte record that makes no entry.
        String[] records = {"a.txt", "AAAAAAAAAA", "", "", "b.txt", "BB", "a.txt", "aaa",
                OWN_CLASS_ENTRY, "not a class"};
        try (DataOutputStream out = new DataOutputStream(Files.newOutputStream(lib.resolve("test.gfp")))) {
            // Five records, the empty-named one included.
            out.writeInt(records.length / 2);
            for (int i = 0; i < records.length; i += 2) {
                out.writeShort(records[i].length());
                if (!records[i].isEmpty()) {
                    out.writeBytes(records[i]);
                    out.writeInt(records[i + 1].length());
                }
            }
            // Data in header order is 10, 0, 2, 3 and 11 bytes long, so b.txt starts at offset 10
            // and the second a.txt at offset 12.
            for (int i = 1; i < records.length; i += 2) {
                out.writeBytes(records[i]);
            }
        }
        String userDir = System.getProperty("user.dir");
        // The loader is built while user.dir names the temporary home; the old value is put back
        // afterwards so the rest of the run sees the project root again.
        System.setProperty("user.dir", home.toString());
        try {
            loader = new GloboFleetStarter();
        } finally {
            System.setProperty("user.dir", userDir);
        }
    }

    @Test
    void packagedClassesAndResourcesAreServed() throws Exception {
        Class<?> greeter = loader.loadClass("example.Greeter");
        assertSame(loader, greeter.getClassLoader());
        assertSame(greeter, loader.loadClass("example.Greeter"));
        assertThrows(ClassNotFoundException.class, () -> loader.loadClass("example.Missing"));
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs", "example", "greeting.txt")),
                loader.getResourceAsStream("example/greeting.txt").readAllBytes());
        // A resource missing from every package gives an empty stream, not null.
        assertEquals(0, loader.getResourceAsStream("no/such.txt").readAllBytes().length);
    }

    @Test
    void offsetsFollowEveryHeaderRecordAndTheLastOfANameWins() throws Exception {
        // Both a.txt records are read; the later one, 3 bytes at offset 12, replaces the first.
        assertEquals("aaa", new String(loader.getResourceAsStream("a.txt").readAllBytes()));
        assertEquals("BB", new String(loader.getResourceAsStream("b.txt").readAllBytes()));
    }

    @Test
    void classOnClasspathComesBeforePackagedClass() throws Exception {
        // The packaged entry for this class holds text that isn't class data, yet the class from
        // the classpath is returned.
        assertSame(getClass(), loader.loadClass(getClass().getName()));
    }
}
