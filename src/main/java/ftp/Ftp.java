/*
 * Runs an FTP client session from the command line: the constructor turns switches and an optional
 * server spec into flags, and run() then loops, taking one text command at a time and sending it
 * to a single shared FTPClient. Each pass takes its line from the first source that applies: a
 * forced "help", a one-time "open" built from the server argument, the commands file, or an
 * interactive prompt. The first space-separated token, lowercased, picks a branch, and most
 * branches check the connection, clear the client log, call the client and print its reply or log.
 * The loop ends on bye, quit or exit, at the end of the command file, or after the help text
 * printed for a bad command line. After the loop, run() sends quit on any open connection and
 * closes the command file.
 */
package ftp;

import com.integpg.net.FTPClient;
import com.integpg.system.User;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.StringTokenizer;

public class Ftp {

    /**
     * All of run()'s messages go to this stream; main prints to System.out directly.
     */
    PrintStream   out = System.out;

    /**
     * Supplies interactive command lines and the User and Password prompts during open.
     */
    CommandLine   cmdline = new CommandLine();
    /**
     * One client is shared by every command, so there is at most one connection; open refuses
     * while it is connected.
     */
    FTPClient     client = new FTPClient();

    /**
     * When true, open calls client.auth() after connecting and drops the link if that fails. It is
     * set by -P and changed by secure or plain only while disconnected.
     */
    boolean       secure = false;
    boolean       verbose = false;
    /**
     * Set by any unknown switch, a repeated or argument-less -C, or a second server argument;
     * run() then prints the full syntax and returns without connecting.
     */
    boolean       help = false;
    /**
     * The first non-switch argument; run() uses it once to make an "open" line and then sets it to
     * null.
     */
    String        server = null;
    /**
     * Path given with -C; once set, commands come from this file and not from the prompt.
     */
    String        commands = null;
    /**
     * Opened on the first pass of run(); it stays null in interactive mode.
     */
    BufferedReader br = null;


    /**
     * Only an admin user may run the client; anyone else gets exit status 1. An IOException from
     * run(), such as a missing command file, is printed and ends the program.
     */
    public static void main(String[] args) {
        if (!User.isCurrentUserAdmin()) {
            System.out.println("Insufficient permissions");
            System.exit(1);
        }

        Ftp ftp = new Ftp(args);
        try {
            ftp.run();
        }
        catch (IOException ex) {
            System.out.println(ex);
        }
    }

    /**
     * Switches may be combined after one dash and are case-insensitive, so "-pv" sets secure and
     * verbose. For "-cv cmds.txt", 'c' takes "cmds.txt" as the file and 'v' is still handled,
     * since the remaining letters of the same argument are scanned.
     */
    private Ftp(String[] args) {
        for (int n = 0; n < args.length; n++) {
            if (args[n].charAt(0) == '-') {
                String opts = args[n];

                for (int j = 1; j < opts.length(); j++) {
                    switch (opts.toLowerCase().charAt(j)) {
                    case 'p': // use secure connections
                        secure = true;
                        break;
                    case 'c': // read commands from file
                        // -C takes the next argument as its file; a second -C, or -C with nothing
                        // after it, asks for help.
                        if (commands == null && args.length > n + 1) {
                            commands = args[++n];
                        }
                        else {
                            help = true;
                        }
                        break;
                    case 'v':
                        verbose = true;
                        break;
                    default:
                        help = true;
                    }
                }
            }
            else {
                // Only one server spec is allowed; any further positional argument asks for help.
                if (server == null) {
                    server = args[n];
                }
                else {
                    help = true;
                }
            }
        }
    }

    public void run() throws IOException {
        out.println("FTP Client v2.0");
        if (!help && secure) {
            out.println("connections will be secure");
        }

        // Each pass builds exactly one command line; the order of the checks below sets which
        // source wins.
        while (true) {
            String line;

            if (help) {
                line = "help";
            }

            else if (br == null && commands == null) {
                if (server != null) {
                    line = "open " + server;
                    server = null;
                }
                else {
                    line = cmdline.getLine("ftp> ");
                }
            }

            else {
                // The file is opened on the first pass, so a missing file throws out of run() to
                // main.
                if (br == null) {
                    br = new BufferedReader(new FileReader(commands));
                }

                // The server argument is still opened before any file line is read, so a command
                // file can start with transfers.
                if (server != null) {
                    line = "open " + server;
                    server = null;
                }
                else {
                    line = br.readLine();

                    // End of file counts as "bye", which ends the loop and runs the cleanup.
                    if (line == null) {
                        line = "bye";
                    }
                }
            }

            // Only spaces separate tokens, so names containing spaces cannot be passed. A blank
            // line yields no tokens and is skipped without a message.
            StringTokenizer tok = new StringTokenizer(line, " ");

            if (tok.hasMoreTokens()) {
                String cmd = tok.nextToken().toLowerCase();

                // These words end the session only with no arguments; "bye now" falls through to
                // "invalid command.".
                if ((cmd.compareTo("bye") == 0 && !tok.hasMoreTokens()) ||
                    (cmd.compareTo("quit") == 0 && !tok.hasMoreTokens()) ||
                    (cmd.compareTo("exit") == 0 && !tok.hasMoreTokens())) {
                    break;
                }

                if (cmd.compareTo("?") == 0  || cmd.compareTo("help") == 0) {
                    // The syntax and options text appears only for a command-line help request;
                    // typed help shows just the command list.
                    if (help) {
                        out.println("\r\nSyntax:");
                        out.println("FTP [server]");

                        out.println("\r\nOptions:");
                        out.println("  -P         use secure connections");
                        out.println("  -V         verbose mode");
                        out.println("  -C file    process commands from file");

                        out.println("\r\nServer spec:");
                        out.println("  server (IP address or domain)");
                        out.println("  username@server");
                        out.println("  username:password@server");
                    }

                    out.println("\r\nCommands:");
                    out.println("ascii           : ascii data mode");
                    out.println("binary          : binary data mode");
                    out.println("passive         : use passive mode");
                    out.println("active          : use active mode (default)");
                    out.println("cat FILE        : display remote file content");
                    out.println("close           : disconnect");
                    out.println("cd DIR          : change directory to DIR");
                    out.println("delete FILE     : delete remote FILE");
                    out.println("dir, ls         : list directory content");
                    out.println("get REMF FILE   : get remote file REMF as local FILE");
                    out.println("help, ?         : display this");
                    out.println("mkdir DIR       : create remote directory DIR");
                    out.println("open SERVER     : connect to SERVER");
                    out.println("plain           : use unsecured communications (default)");
                    out.println("put FILE REMF   : put local FILE as remote file REMF");
                    out.println("pwd             : print current directory");
                    out.println("rmdir DIR       : remove remote directory DIR");
                    out.println("secure          : use STARTTLS if available");
                    out.println("verbose         : display connection log detail");

                    out.println("\r\nbye, exit, quit : end session\r\n");

                    // After a command-line help request the session ends here, before any
                    // connection is made.
                    if (help) {
                        break;
                    }
                }

                else if (cmd.compareTo("open") == 0 && tok.hasMoreTokens()) {
                    // These locals shadow the fields; the server field was already cleared when
                    // this line was built.
                    String     server   = null;
                    String     username = null;
                    String     password = null;

                    if (client.isConnected()) {
                        out.println("already connected.");
                        continue;
                    }

                    // The log is cleared so the verbose output shows only this connect exchange.
                    client.resetLog();

                    // The spec splits on '@', then on ':': "bob:pw@host" gives username "bob",
                    // password "pw", server "host". With no '@' the whole token is the server and
                    // both credentials are prompted for; "bob@host" prompts only for the password.
                    StringTokenizer serv = new StringTokenizer(tok.nextToken(), "@");
                    server = serv.nextToken();

                    if (serv.hasMoreTokens()) {
                        StringTokenizer cred = new StringTokenizer(server, ":");
                        username = cred.nextToken();

                        if (cred.hasMoreTokens()) {
                            password = cred.nextToken();
                        }

                        server = serv.nextToken();
                    }

                    // If connect fails, nothing is printed.
                    if (client.connect(server)) {
                        if (verbose) {
                            out.println(client.getLog());
                        }

                        // With secure off, auth() is never called; with it on, a failed auth()
                        // drops the connection before any login.
                        if (!secure || client.auth()) {
                            if (username == null) {
                                username = cmdline.getLine("User: ");
                            }

                            if (password == null) {
                                password = cmdline.getLine("Password: ", false);
                            }

                            client.resetLog();

                            // A failed login closes the connection, so the checks below report
                            // "not connected.".
                            if (!client.login(username, password)) {
                                client.close();
                            }

                            if (verbose) {
                                out.println(client.getLog());
                            }
                            else if (client.isConnected()) {
                                out.println("connected.");
                            }
                            else {
                                out.println("not connected.");
                            }
                        }
                        else {
                            out.println("secure connection not available.");
                            client.close();
                            continue;
                        }
                    }
                }

                else if (cmd.compareTo("verbose") == 0 && !tok.hasMoreTokens()) {
                    // Verbose can be switched on during a session but never off.
                    verbose = true;
                }

                else if (cmd.compareTo("ascii") == 0 && !tok.hasMoreTokens()) {
                    if (client.isConnected()) {
                        out.println(client.type("A"));
                    }
                    else {
                        out.println("not connected.");
                    }
                }

                else if (cmd.compareTo("binary") == 0 && !tok.hasMoreTokens()) {
                    if (client.isConnected()) {
                        out.println(client.type("I"));
                    }
                    else {
                        out.println("not connected.");
                    }
                }

                else if (cmd.compareTo("active") == 0 && !tok.hasMoreTokens()) {
                    if (client.isConnected()) {
                        // Passive mode can only be set while connected.
                        client.setPassive(false);
                    }
                    else {
                        out.println("not connected.");
                    }
                }

                else if (cmd.compareTo("passive") == 0 && !tok.hasMoreTokens()) {
                    if (client.isConnected()) {
                        client.setPassive(true);
                    }
                    else {
                        out.println("not connected.");
                    }
                }

                else if (cmd.compareTo("secure") == 0 && !tok.hasMoreTokens()) {
                    // Security is only applied inside open, so it can only change while
                    // disconnected.
                    if (client.isConnected()) {
                        out.println("disconnect first.");
                    }
                    else {
                        out.println("connections will be secure.");
                        secure = true;
                    }
                }

                else if (cmd.compareTo("plain") == 0 && !tok.hasMoreTokens()) {
                    if (client.isConnected()) {
                        out.println("disconnect first.");
                    }
                    else {
                        out.println("unsecured connections will be used.");
                        secure = false;
                    }
                }

                else if (cmd.compareTo("close") == 0 && !tok.hasMoreTokens()) {
                    // Sends quit, prints the server's reply, then closes; with no connection it
                    // does nothing and prints nothing.
                    if (client.isConnected()) {
                        out.println(client.quit());
                        client.close();
                    }
                }

                else if ((cmd.compareTo("dir") == 0 || cmd.compareTo("ls") == 0) && !tok.hasMoreTokens()) {
                    if (client.isConnected()) {
                        client.resetLog();

                        // The listing is printed after the log, so in verbose mode the exchange
                        // comes before the data.
                        String listing = client.dir(false);

                        if (verbose) {
                            out.println(client.getLog());
                        }

                        out.println(listing);
                    }
                    else {
                        out.println("not connected.");
                    }
                }

                else if (cmd.compareTo("pwd") == 0 && !tok.hasMoreTokens()) {
                    if (client.isConnected()) {
                        out.println(client.pwd());
                    }
                    else {
                        out.println("not connected.");
                    }
                }

                else if (cmd.compareTo("cd") == 0 && tok.countTokens() == 1) {
                    if (client.isConnected()) {
                        out.println(client.cwd(tok.nextToken()));
                    }
                    else {
                        out.println("not connected.");
                    }
                }

                else if (cmd.compareTo("cat") == 0 && tok.countTokens() == 1) {
                    if (client.isConnected()) {
                        client.resetLog();

                        // The remote file is fetched into a fixed local temporary file, shown, and
                        // deleted; if the fetch fails, the log is printed instead.
                        if (client.retrieve("/temp/content.$$$", tok.nextToken())) {
                            if (verbose) {
                                out.println(client.getLog());
                            }

                            File temp = new File("/temp/content.$$$");
                            FileReader file = new FileReader(temp);
                            char[] buf = new char[1024];
                            int nread;

                            // print(char[]) writes the whole array, so only a full 1024-char read
                            // may be printed directly; a short final read, such as 300 chars, is
                            // wrapped to print only those chars and not stale data from earlier
                            // reads.
                            while ((nread = file.read(buf, 0, 1024)) >= 0) {
                                if (nread == 1024) {
                                    out.print(buf);
                                }
                                else {
                                    out.print(new String(buf, 0, nread));
                                }
                            }

                            file.close();
                            temp.delete();
                        }
                        else {
                            out.println(client.getLog());
                        }
                    }
                    else {
                        out.println("not connected.");
                    }
                }

                else if (cmd.compareTo("get") == 0 && tok.countTokens() == 2) {
                    if (client.isConnected()) {
                        client.resetLog();
                        // The command names the remote file first, but retrieve takes the local
                        // name first, so the two tokens are swapped here.
                        String remfile = tok.nextToken();
                        client.retrieve(tok.nextToken(), remfile);
                        out.println(client.getLog());
                    }
                    else {
                        out.println("not connected.");
                    }
                }

                else if (cmd.compareTo("put") == 0 && tok.countTokens() == 2) {
                    if (client.isConnected()) {
                        client.resetLog();
                        // Java evaluates arguments left to right, so the first token, the local
                        // file, is passed first, matching the typed order.
                        client.store(tok.nextToken(), tok.nextToken());
                        out.println(client.getLog());
                    }
                    else {
                        out.println("not connected.");
                    }
                }

                else if (cmd.compareTo("delete") == 0 && tok.countTokens() == 1) {
                    if (client.isConnected()) {
                        client.resetLog();
                        client.delete(tok.nextToken());
                        out.println(client.getLog());
                    }
                    else {
                        out.println("not connected.");
                    }
                }

                else if (cmd.compareTo("mkdir") == 0 && tok.countTokens() == 1) {
                    if (client.isConnected()) {
                        client.resetLog();
                        client.mkdir(tok.nextToken());
                        out.println(client.getLog());
                    }
                    else {
                        out.println("not connected.");
                    }
                }

                else if (cmd.compareTo("rmdir") == 0 && tok.countTokens() == 1) {
                    if (client.isConnected()) {
                        client.resetLog();
                        client.rmdir(tok.nextToken());
                        out.println(client.getLog());
                    }
                    else {
                        out.println("not connected.");
                    }
                }

                else {
                    out.println("invalid command.");
                }
            }
        }

        // Cleanup after any loop exit: quit an open connection, then close the command file if one
        // was opened.
        if (client.isConnected()) {
            out.println(client.quit());
            client.close();
        }

        if (br != null) {
            br.close();
        }
    }

}
