/*
 * Splits a command line into a plain program name and the argument list that follows it, cutting
 * at the first '[' or '{'. For "gcc [-O2] {source}" the name is "gcc", and "[-O2] {source}" is
 * parsed with offset 4.
 */
package pcms2.judging.util;

import java.text.ParseException;

import pcms2.framework.util.Localizer;

public final class Command extends Localizer {
    public Command(String command, ParsingConstraints constraints) throws ParseException {
        int index1 = command.indexOf('[');
        int index2 = command.indexOf('{');
        int index = index1 < 0 ? index2 : index2 < 0 ? index1 : index1 < index2 ? index1 : index2;
        // With no bracket at all, the whole string, untrimmed, is the name, and the shared empty
        // list serves as the arguments.
        if(index < 0) {
            this.command = command;
            arguments = EMPTY_ARGUMENTS;
        } else {
            this.command = command.substring(0, index).trim();
            arguments = new ArgumentList(command.substring(index), constraints, index);
        }
    }

    public String getCommand() {
        return command;
    }

    public ArgumentList getArguments() {
        return arguments;
    }

    private final String command;
    private final ArgumentList arguments;

    private static final ArgumentList EMPTY_ARGUMENTS;

    static {
        try {
            EMPTY_ARGUMENTS = new ArgumentList("", new ParsingConstraints(0));
        } catch(ParseException e) { // never
            throw new RuntimeException(e.getMessage());
        }
    }
}
