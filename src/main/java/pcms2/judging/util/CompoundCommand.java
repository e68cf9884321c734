/*
 * Parses a command whose program may itself be a file-group expression. Text starting with '{' has
 * its braced part turned into an Expression limited to the exec group, while any other text is
 * handed to Command. The command field therefore holds either a String or an Expression, and
 * isRelative and resolveCommand tell the two apart by type at resolve time.
 */
package pcms2.judging.util;

import java.text.ParseException;
import java.util.List;

import pcms2.framework.util.Localizer;

public final class CompoundCommand extends Localizer {
    public CompoundCommand(String command, ParsingConstraints constraints) throws ParseException {
        int index1 = command.indexOf('{');
        if(index1 == 0) {
            int index2 = command.indexOf('}');
            if(index2 < 0)
                throw new ParseException(message("curly.brace.missing"), 0);
            // Only exec is allowed here, so "{source}" as a program fails with
            // file.group.type.not.allowed; offset 1 skips the opening brace.
            this.command = new Expression(command.substring(1, index2), EXEC_CONSTRAINTS, 1);
            arguments = new ArgumentList(command.substring(index2+1), constraints, index2+1);
        } else {
            Command cmd = new Command(command, constraints);
            this.command = cmd.getCommand();
            arguments = cmd.getArguments();
        }
    }

    /**
     * Only the first resolved name is used as the program, and any further matches are dropped.
     */
    public String resolveCommand(ResolvationContext context) {
        if(command instanceof Expression)
            return ((Expression)command).resolve(context)[0];
        else
            return (String)command;
    }

    public boolean isRelative() {
        return command instanceof Expression;
    }

    public String[] resolveArguments(ResolvationContext context) {
        return arguments.resolve(context);
    }

    public void resolveArguments(ResolvationContext context, List list) {
        arguments.resolve(context, list);
    }

    private final Object command;
    private final ArgumentList arguments;

    private static final ArgumentList EMPTY_ARGUMENTS;
    private static final ParsingConstraints EXEC_CONSTRAINTS = new ParsingConstraints(ParsingConstraints.EXEC);

    static {
        try {
            EMPTY_ARGUMENTS = new ArgumentList("", new ParsingConstraints(0));
        } catch(ParseException e) { // never
            throw new RuntimeException(e.getMessage());
        }
    }
}
