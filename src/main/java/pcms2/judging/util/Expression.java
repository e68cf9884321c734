/*
 * Parses "group:pattern" text, where the part before ':' names a FileGroup and the part after it a
 * Pattern. Resolving maps every file the group yields through the pattern.
 */
package pcms2.judging.util;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import pcms2.framework.util.Localizer;

public final class Expression extends Localizer {
    public Expression(String expression, ParsingConstraints constraints, int offset) throws ParseException {
        int index = expression.indexOf(':');
        if(index < 0) {
            // The default "!.!" keeps the name and suffix but drops the directory, so "src/a.cpp"
            // becomes "a.cpp"; with ":!.o" it would become "a.o".
            pattern = DEFAULT_PATTERN;
            index = expression.length();
        } else {
            if(expression.indexOf(':', index+1) >= 0)
                throw new ParseException(message("more.than.one.colon"), offset);
            pattern = new Pattern(expression.substring(index+1));
        }
        fileGroup = new FileGroup(expression.substring(0, index), constraints, offset);
    }

    public String[] resolve(ResolvationContext context) {
        List list = new ArrayList();
        resolve(context, list);
        return (String[])list.toArray(new String[list.size()]);
    }

    /**
     * Output keeps the group's file order, with one string per file.
     */
    public void resolve(ResolvationContext context, List list) {
        String[] files = fileGroup.resolve(context);
        for(int i = 0; i < files.length; i++) {
            String file = files[i];
            list.add(pattern.resolve(file));
        }
    }

    private final FileGroup fileGroup;

    private final Pattern pattern;

    private static final Pattern DEFAULT_PATTERN = new Pattern("!.!");
}
