package de.eldanex.globofleet.starter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Starting a packaged program and forwarding secondaryMain, run from the project root as the
 * README starts the program: lib/ holds the stand-in globofleet3.so and example.gfp, both made by
 * the build.
 */
class GloboFleetStarterMainTest {
    private static String mainOutput;

    @BeforeAll
    static void startPackagedProgram() {
        System.setProperty("mainClass", "example.Main");
        mainOutput = printed(() -> GloboFleetStarter.main(new String[]{"hello", "world"}));
    }

    @Test
    void mainRunsPackagedMainClassWithArguments() {
        // The example's classes are only in the package, and the text comes through its second class.
        assertThrows(ClassNotFoundException.class, () -> Class.forName("example.Main"));
        assertEquals("Packaged greeting: hello world", mainOutput.trim());
    }

    @Test
    void secondaryMainReachesClassThatMainLoaded() {
        String output = printed(() -> GloboFleetStarter.secondaryMain(new String[]{"second", "call"}));
        assertEquals("secondaryMain: second call", output.trim());
    }

    private static String printed(Runnable run) {
        PrintStream original = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            run.run();
        } finally {
            System.setOut(original);
        }
        return out.toString();
    }
}
