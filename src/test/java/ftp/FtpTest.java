/*
 * Starts one Apache FtpServer with two listeners before any test, runs the client in this JVM by
 * swapping System.in and System.out around Ftp.main, and checks the printed text. Command files
 * under local drive most sessions, and end of input then ends the session. The server, its user
 * and the home directory are shared by all tests. Every test that writes into home deletes what it
 * wrote, because fileCommandsWorkInBothModes expects home to be empty when it ends.
 */
package ftp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs the program as it is started, through Ftp.main, against Apache FtpServer on loopback port 21:
 * 127.0.0.1 offers explicit TLS, 127.0.0.2 does not. The user is bob, password secret.
 */
class FtpTest {

    /**
     * Started once in startServer and stopped once in stopServer.
     */
    static FtpServer server;
    /**
     * The server-side home directory of bob. Tests create and check remote files here.
     */
    static Path      home;
    /**
     * Client-side files: the keystore, command files, and the sources and copies of transfers.
     */
    static Path      local;

    @BeforeAll
    static void startServer() throws Exception {
        home = Files.createTempDirectory("ftphome");
        local = Files.createTempDirectory("ftplocal");
        new File("/temp").mkdirs();

        Path keystore = local.resolve("server.p12");
        // keytool writes a new RSA key pair into the keystore. inheritIO sends its output to the
        // test log, and the exit code must be 0 before the server tries to load the store.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
            "-keyalg", "RSA", "-dname", "CN=localhost", "-keystore", keystore.toString(), "-storepass", "secret")
            .inheritIO().start();
        assertEquals(0, keytool.waitFor());
        SslConfigurationFactory ssl = new SslConfigurationFactory();
        ssl.setKeystoreFile(keystore.toFile());
        ssl.setKeystorePassword("secret");

        FtpServerFactory factory = new FtpServerFactory();
        BaseUser user = new BaseUser();
        user.setName("bob");
        user.setPassword("secret");
        user.setHomeDirectory(home.toString());
        // Without write permission the server would refuse put, delete, mkdir and rmdir.
        user.setAuthorities(List.of(new WritePermission()));
        factory.getUserManager().save(user);

        ListenerFactory listener = new ListenerFactory();
        listener.setPort(21);
        listener.setServerAddress("127.0.0.1");
        listener.setSslConfiguration(ssl.createSslConfiguration());
        // Data connections here are TLS unless PROT C is sent, so a transfer works only after PROT P.
        DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
        data.setImplicitSsl(true);
        listener.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
        factory.addListener("default", listener.createListener());
        // The same factory builds the second listener. Its settings are changed only after the
        // first listener was created, so the second one has no TLS and uses default data
        // connections.
        listener.setServerAddress("127.0.0.2");
        listener.setSslConfiguration(null);
        listener.setDataConnectionConfiguration(new DataConnectionConfigurationFactory().createDataConnectionConfiguration());
        factory.addListener("plain", listener.createListener());

        server = factory.createServer();
        server.start();
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    /** Runs the program with these arguments and this standard input, and returns what it prints. */
    static String run(String input, String... args) {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream console = System.out;
        // Each run gets fresh standard input. Once the bytes are used up, CommandLine returns
        // "bye".
        System.setIn(new ByteArrayInputStream(input.getBytes()));
        // Autoflush keeps every print in printed. The finally block restores the real System.out
        // even if main throws.
        System.setOut(new PrintStream(printed, true));
        try {
            Ftp.main(args);
        }
        finally {
            System.setOut(console);
        }
        return printed.toString();
    }

    static String commands(String lines) throws Exception {
        // Returns the path of a new temp file holding these lines, for use after -c.
        return Files.writeString(Files.createTempFile(local, "commands", ".txt"), lines).toString();
    }

    static int count(String text, String part) {
        // The limit -1 keeps trailing empty parts, so a match at the very end is still counted,
        // and quote makes "?" or "." literal. For example, splitting "ftp> ftp> " on "ftp> " gives
        // three empty parts, so the count is 2.
        return text.split(Pattern.quote(part), -1).length - 1;
    }

    @Test
    void startsWithBannerAndPromptAndEndsAtEndOfInput() {
        String out = run("help\n");

        assertTrue(out.startsWith("FTP Client v2.0"));
        // Two prompts: one before "help", and one more before end of input turns into "bye".
        assertEquals(2, count(out, "ftp> "));
        assertTrue(out.contains("Commands:"));
        assertFalse(out.contains("Syntax:"));
    }

    @Test
    void refusesNonAdministrator() throws Exception {
        // A child process is used because the refusal ends the program with exit status 1.
        // User.isCurrentUserAdmin accepts only "root", so guest is refused.
        Process java = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Duser.name=guest",
            "-cp", System.getProperty("java.class.path"), "ftp.Ftp", "127.0.0.1").redirectErrorStream(true).start();
        // Closing stdin gives the child an empty input, so it cannot block waiting for a line.
        java.getOutputStream().close();

        assertEquals(1, java.waitFor());
        assertEquals("Insufficient permissions", new String(java.getInputStream().readAllBytes()).trim());
    }

    @Test
    void usageEndsWithoutConnecting() throws Exception {
        String[][] calls = { { "-h", "bob:secret@127.0.0.1" }, { "-pX", "bob:secret@127.0.0.1" },
            { "127.0.0.1", "127.0.0.2" }, { "-c" }, { "-c", commands("pwd\n"), "-c", commands("pwd\n") } };

        for (String[] args : calls) {
            String out = run("pwd\n", args);
            assertTrue(out.contains("Syntax:") && out.contains("Options:") && out.contains("Server spec:"));
            assertTrue(out.contains("bye, exit, quit : end session"));
            // The output is passed as the failure message, so a failing case shows what was
            // printed.
            assertFalse(out.contains("connected") || out.contains("will be secure") || out.contains("ftp> "), out);
        }
    }

    @Test
    void optionsCombineAndSecureSessionsTransfer() throws Exception {
        Path source = Files.writeString(local.resolve("source.txt"), "over TLS\n");
        Path copy = local.resolve("copy.txt");
        String out = run("", "-pVc", commands("passive\nput " + source + " s.txt\nget s.txt " + copy
            + "\nactive\ndir\ndelete s.txt\n"), "bob:secret@127.0.0.1");

        assertTrue(out.contains("connections will be secure\n"));
        assertTrue(out.contains("230 "));
        // The login is masked in the log, so the password never reaches the output.
        assertFalse(out.contains("secret"));
        assertEquals("over TLS\n", Files.readString(copy));
        assertTrue(out.contains(" s.txt"));
        assertTrue(out.contains("250 "));
        assertTrue(out.trim().endsWith("221 Goodbye."));
        assertFalse(Files.exists(home.resolve("s.txt")));
    }

    @Test
    void opensWithEachServerSpec() throws Exception {
        String out = run("bob\nsecret\nsecret\n", "-c", commands("open bob:wrong@127.0.0.1\nopen 127.0.0.1\n"
            + "open 127.0.0.1\npwd\nclose\nverbose\nopen bob@127.0.0.1\nclose\nopen bob:wrong@127.0.0.1\npwd\n"));

        assertTrue(out.contains("\nnot connected.\nUser: "));
        assertEquals(1, count(out, "User: "));
        assertEquals(2, count(out, "Password: "));
        // No console is present, so the password is read as a plain line after the printed prompt.
        // "Password: " and "connected." therefore share a line, but only before verbose is on,
        // since verbose prints the log there instead.
        assertEquals(1, count(out, "Password: connected."));
        assertTrue(out.contains("already connected."));
        assertTrue(out.contains("257 \"/\""));
        assertTrue(out.contains("220 ") && out.contains("USER *******") && out.contains("230 "));
        assertTrue(out.contains("530 "));
        assertTrue(out.trim().endsWith("not connected."));
    }

    @Test
    void secureAndPlainChangeOnlyWhileDisconnected() throws Exception {
        String out = run("", "-c", commands("secure\nplain\nclose\nsecure\nopen bob:secret@127.0.0.2\npwd\n"
            + "plain\nopen bob:secret@127.0.0.2\npwd\n"), "bob:secret@127.0.0.1");

        assertEquals(2, count(out, "disconnect first."));
        assertTrue(out.contains("connections will be secure."));
        assertTrue(out.contains("secure connection not available.\nnot connected."));
        assertTrue(out.contains("unsecured connections will be used."));
        assertTrue(out.contains("257 \"/\""));
    }

    @Test
    void fileCommandsWorkInBothModes() throws Exception {
        // CR, LF, 0 and 255 would change under an ASCII transfer. Files.mismatch returning -1
        // shows that the binary copy is byte for byte the same.
        Path source = Files.write(local.resolve("source.bin"), new byte[] { 'h', 'i', '\r', '\n', 0, (byte) 255 });
        Path copy = local.resolve("copy.bin");
        Files.writeString(home.resolve("text.txt"), "hello\nftp\n");
        String out = run("", "-c", commands("passive\nbinary\nmkdir d\ncd d\npwd\nput " + source + " r.bin\n"
            + "ls\nget r.bin " + copy + "\nascii\nactive\ncd ..\ncat text.txt\ndir\ndelete text.txt\n"
            + "delete d/r.bin\nrmdir d\ncat text.txt\nclose\npwd\n"), "bob:secret@127.0.0.2");

        assertTrue(out.contains("200 Command TYPE okay."));
        assertTrue(out.contains("257 \"/d\""));
        // A full listing line ends with the minutes of the time and then the name.
        assertTrue(Pattern.compile(":\\d\\d r\\.bin").matcher(out).find());
        assertTrue(Pattern.compile(":\\d\\d text\\.txt").matcher(out).find());
        assertEquals(List.of(), List.of(home.toFile().list()));
        assertTrue(out.contains("hello\nftp\n"));
        // The second "cat text.txt" comes after the file was deleted, so the server answers 550.
        assertTrue(out.contains("550 "));
        assertTrue(out.contains("221 ") && out.trim().endsWith("not connected."));
        assertEquals(-1, Files.mismatch(source, copy));
    }

    @Test
    void commandsNeedAConnectionAndTheRightWords() throws Exception {
        String out = run("", "-c", commands("ascii\nbinary\nactive\npassive\npwd\ncd x\ncat x\nget x y\nput x y\n"
            + "delete x\nmkdir x\nrmdir x\nls\ndir\n\nbye now\npwd x\n?\nverbose\n"));

        // Each of the 14 commands from ascii to dir needs a connection. Of the blank line, "bye
        // now" and "pwd x", two are rejected as invalid.
        assertEquals(14, count(out, "not connected."));
        assertEquals(2, count(out, "invalid command."));
        assertTrue(out.contains("Commands:"));

        // "QUIT" checks that the ending words match regardless of case. Each one sends QUIT and
        // ends the session before the following pwd.
        for (String end : new String[] { "bye", "exit", "QUIT" }) {
            out = run("", "-c", commands(end + "\npwd\n"), "bob:secret@127.0.0.1");
            assertTrue(out.trim().endsWith("connected.\n221 Goodbye."), out);
        }
    }

}
