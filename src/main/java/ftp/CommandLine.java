package ftp;

import java.io.BufferedReader;
import java.io.Console;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Reads the lines typed at the console. One reader serves the whole run, so piped lines are not
 * lost between calls. At the end of input "bye" is returned, so the session ends as it does at the
 * end of a command file.
 */
public class CommandLine {

    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));

    public String getLine(String prompt) throws IOException {
        return getLine(prompt, true);
    }

    public String getLine(String prompt, boolean echo) throws IOException {
        Console console = System.console();
        String  line;

        // Without echo (the password) a console reads the line unseen. Without a console the line
        // is read as it is.
        if (!echo && console != null) {
            char[] typed = console.readPassword(prompt);
            line = (typed == null) ? null : new String(typed);
        }
        else {
            System.out.print(prompt);
            System.out.flush();
            line = in.readLine();
        }

        return (line == null) ? "bye" : line;
    }

}
