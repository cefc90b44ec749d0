/*
 * Replacement of the missing archive com.sap.b1i.utilities, written from the project's calls:
 * an interactive command prompt on System.in and System.out.
 */
package com.sap.b1i.utilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Shows a prompt, reads command lines and hands out their whitespace-separated arguments.
 **/
public class CmdPrompt {

    /**
     * One reader for all prompts, so no input is lost between them.
     **/
    private static BufferedReader in = null;

    private String prompt;
    private final String exitCommand;
    private String line = "";
    private int pos = 0;

    public CmdPrompt(final String prompt, final String exitCommand) {
        this.prompt = prompt;
        this.exitCommand = exitCommand;
    }

    public void setPrompt(final String prompt) {
        this.prompt = prompt;
    }

    /**
     * Shows the prompt and reads the next line.
     * @return false on the exit command and at the end of input, true otherwise
     **/
    public boolean prompt() {
        if (!readLine()) {
            return false;
        }
        final String cmd = getNextArg();
        pos = 0;
        return !exitCommand.equals(cmd);
    }

    /**
     * @return the next argument of the current line, null if none is left
     **/
    public String getNextArg() {
        while (pos < line.length() && Character.isWhitespace(line.charAt(pos))) {
            pos++;
        }
        if (pos == line.length()) {
            return null;
        }
        final int start = pos;
        while (pos < line.length() && !Character.isWhitespace(line.charAt(pos))) {
            pos++;
        }
        return line.substring(start, pos);
    }

    /**
     * @param trim  whether to trim the result
     * @return the rest of the current line after the arguments already taken, never null
     **/
    public String getCmdLine(final boolean trim) {
        final String rest = line.substring(pos);
        pos = line.length();
        return trim ? rest.trim() : rest;
    }

    /**
     * Shows the prompt and reads a new line.
     * @return its first argument; "" for an empty line, the exit command at the end of input
     **/
    public String getCmd() {
        if (!readLine()) {
            return exitCommand;
        }
        final String cmd = getNextArg();
        return cmd == null ? "" : cmd;
    }

    private boolean readLine() {
        System.out.print(prompt + "> ");
        System.out.flush();
        String read = null;
        try {
            synchronized (CmdPrompt.class) {
                if (in == null) {
                    in = new BufferedReader(new InputStreamReader(System.in));
                }
                read = in.readLine();
            }
        }
        catch (IOException ex) {
            // Treated as the end of input.
        }
        line = read == null ? "" : read;
        pos = 0;
        return read != null;
    }
}
