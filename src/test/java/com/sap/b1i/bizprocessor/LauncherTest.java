/*
 * Runs BizProcLauncher and BizProcFiler as separate processes with the project's compiled classes
 * and libraries. Commands go in through stdin and all output is collected in out.txt of the
 * working folder. One prompt session in @BeforeAll uploads the schema, stylesheet and example flow
 * into the BizStore of the shared temporary folder and runs the flow once. The later tests reuse
 * that folder, so they depend on those uploads.
 */
package com.sap.b1i.bizprocessor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * BizProcLauncher and BizProcFiler run as the README starts them: in their own JVM (main ends in
 * System.exit) with conf/bizprocessor.cfg, in a temporary working folder that gets the BizStore.
 **/
class LauncherTest {

    /**
     * The path is absolute because each child process runs in a different working folder.
     */
    static final String CFG = abs("conf/bizprocessor.cfg");
    static final String FLOW = "/example/bfd/hello.bfd";
    static final String GREETING = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><greeting>Hello, %s!</greeting>";

    @TempDir
    static Path dir;

    /** Output of the prompt session that uploads the example and runs it once. **/
    static String session;

    static String abs(final String path) {
        return Paths.get(path).toAbsolutePath().toString();
    }

    /** Starts a program of the project in its own JVM in the folder wd; stdout goes to out.txt. **/
    static Process start(final Path wd, final String program, final String... args) throws Exception {
        // Uses the java executable of the running JVM, with target/classes and every jar of
        // target/lib through the classpath wildcard.
        List<String> cmd = new ArrayList<>(Arrays.asList(
            Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", abs("target/classes") + File.pathSeparator + abs("target/lib") + File.separator + "*",
            "com.sap.b1i.bizprocessor." + program));
        cmd.addAll(Arrays.asList(args));
        // Stderr is merged into stdout and both go to out.txt of the working folder, so a later
        // start in the same folder overwrites that file.
        return new ProcessBuilder(cmd).directory(wd.toFile()).redirectErrorStream(true)
            .redirectOutput(wd.resolve("out.txt").toFile()).start();
    }

    /** Runs the launcher with the given prompt input until it ends with the status; gives its output. **/
    static String launch(final Path wd, final String input, final int status, final String... args) throws Exception {
        // The config path always comes first, followed by the caller's arguments.
        String[] all = new String[args.length + 1];
        all[0] = CFG;
        System.arraycopy(args, 0, all, 1, args.length);
        Process p = start(wd, "BizProcLauncher", all);
        // Closing stdin after writing signals the end of input to the launcher's prompt.
        try (OutputStream in = p.getOutputStream()) {
            in.write(input.getBytes("UTF-8"));
        }
        // The test fails instead of hanging if the process runs longer than 60 seconds.
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        String out = Files.readString(wd.resolve("out.txt"));
        // The output is the failure message, so a wrong exit status shows what the launcher
        // printed.
        assertEquals(status, p.exitValue(), out);
        return out;
    }

    static String upload(final String file, final String uri) {
        // Builds one prompt line: exec, the upload flow, the absolute file path and the target as
        // a uri property.
        return "exec " + BizProcessorConstants.BP_BF_UPLOAD + " " + abs(file) + " uri=" + uri + "\n";
    }

    static int count(final String text, final String part) {
        // Limit -1 keeps trailing empty strings, so the number of pieces minus one counts every
        // occurrence, including one at the end. Splitting "ab ab" on "ab" gives three pieces, so
        // the count is 2.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @BeforeAll
    static void uploadAndRunAtPrompt() throws Exception {
        // help, an empty line and a bare exec come before the three uploads and the flow run, and
        // the session must end with status 0.
        session = launch(dir, "help\n\nexec\n"
            + upload("conf/bizflow.xsd", "/com.sap.b1i.system/xsd/bizflow.xsd")
            + upload("examples/hello.xsl", "/example/bfd/hello.xsl")
            + upload("examples/hello.bfd", FLOW)
            + "exec " + FLOW + " " + abs("examples/person.xml") + "\nexit\n", 0);
    }

    @Test
    void uploadsAndRunsAtThePromptAndInBatch() throws Exception {
        assertEquals(2, count(session, "exec <bizflow>"));
        // The three uploads report no results and the one flow run reports one result; its
        // greeting for Ada goes to output0.xml.
        assertEquals(3, count(session, "did produce 0 results!"));
        assertEquals(1, count(session, "did produce 1 results!"));
        assertEquals(String.format(GREETING, "Ada"), Files.readString(dir.resolve("output0.xml")));

        Files.writeString(dir.resolve("bob.xml"), "<person><name>Bob</name></person>");
        // Batch mode: the flow and input come as arguments with empty stdin, and the relative
        // bob.xml resolves against the working folder dir.
        String out = launch(dir, "", 0, FLOW, "bob.xml");
        assertTrue(out.contains("Execution times:"), out);
        assertEquals(String.format(GREETING, "Bob"), Files.readString(dir.resolve("output0.xml")));
    }

    @Test
    void flowUriWithAliasIsRefused() throws Exception {
        // A folder of its own, so the output0.xml already written in dir cannot interfere with the
        // absence check.
        Path wd = Files.createDirectory(dir.resolve("refused"));
        // A flow URI with a parenthesised suffix is rejected, and the launcher exits with status
        // 1.
        String out = launch(wd, "", 1, FLOW + "(v1)", abs("examples/person.xml"));
        assertTrue(out.contains("HARD EXCEPTION OCCURED:\n----------\n"
            + "com.sap.b1i.bizprocessor.BizProcException: BizFlow URI is not unified"), out);
        assertFalse(Files.exists(wd.resolve("output0.xml")));
        // The exception report is a file named ex_ followed by 14 digits, and it names the refused
        // flow.
        File[] ex = wd.toFile().listFiles((d, n) -> n.matches("ex_\\d{14}\\.txt"));
        assertEquals(1, ex.length);
        assertTrue(Files.readString(ex[0].toPath()).contains("BizFlow: " + FLOW + "(v1)"));
    }

    /** Waits until the file exists with the given text, or at most 30 seconds. **/
    static String await(final Path file, final String text) throws Exception {
        // Polls at most 300 times, 100 ms apart. It returns whatever is there at the end, or null,
        // so the caller's assertEquals shows the mismatch.
        for (int i = 0; i < 300 && !(Files.exists(file) && Files.readString(file).equals(text)); ++i)
            Thread.sleep(100);
        return Files.exists(file) ? Files.readString(file) : null;
    }

    @Test
    void filerRunsFilesThatArrive() throws Exception {
        Path in = Files.createDirectory(dir.resolve("in"));
        Path out = Files.createDirectory(dir.resolve("out"));
        Files.writeString(in.resolve("person.xml"), "<person><name>Ada</name></person>");
        Files.writeString(in.resolve("bad.xml"), "<person/>");
        // The timer checks at once and then only after an hour; the second file needs "check".
        Process p = start(dir, "BizProcFiler", CFG, "3600", "0", "in", "out",
            FLOW, "person.xml", "-", "/example/bfd/none.bfd", "bad.xml", "-");
        // Stdin stays open across both checks and is closed only after the exit command is
        // written.
        try (OutputStream cmd = p.getOutputStream()) {
            assertEquals(String.format(GREETING, "Ada"), await(out.resolve("person0.xml"), String.format(GREETING, "Ada")));
            // A successful run removes its input file.
            assertFalse(Files.exists(in.resolve("person.xml")));

            // A new person.xml written after the first run is picked up only because of the
            // explicit check command.
            Files.writeString(in.resolve("person.xml"), "<person><name>Cy</name></person>");
            cmd.write("check\n".getBytes("UTF-8"));
            cmd.flush();
            assertEquals(String.format(GREETING, "Cy"), await(out.resolve("person0.xml"), String.format(GREETING, "Cy")));
            cmd.write("exit\n".getBytes("UTF-8"));
        }
        assertTrue(p.waitFor(30, TimeUnit.SECONDS));
        // Once the filer has exited, the second person.xml has been consumed as well.
        assertFalse(Files.exists(in.resolve("person.xml")));
        // the failed flow rolls back and leaves its input for the next check
        assertTrue(Files.exists(in.resolve("bad.xml")));
        assertTrue(Files.readString(dir.resolve("out.txt")).contains("BizFlow not found"));
    }
}
