/*
 * Parses the "type#glob" part of an expression and, at resolve time, yields the matching file
 * names from a ResolvationContext. The type word is looked up in FILE_GROUPS and checked against
 * the ParsingConstraints bit mask at parse time, so an unknown or forbidden group fails early with
 * a ParseException rather than during resolution. resolve then fetches the files for that type and
 * keeps, in their original order, those whose names match the glob.
 */
package pcms2.judging.util;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.oro.io.GlobFilenameFilter;
import org.apache.oro.text.GlobCompiler;

import pcms2.framework.util.Localizer;

public final class FileGroup extends Localizer {
    public FileGroup(String filegroup, ParsingConstraints constraints, int offset) throws ParseException {
        int index = filegroup.indexOf('#');
        if(index < 0) {
            filter = DEFAULT_FILTER;
            index = filegroup.length();
        } else {
            // A second '#' is rejected. Every error in this constructor reports the same offset,
            // the start of the expression.
            if(filegroup.indexOf('#', index+1) >= 0)
                throw new ParseException(message("more.than.one.sharp"), offset);
            // Matching ignores case, so "#*.CPP" accepts "a.cpp".
            filter = new GlobFilenameFilter(filegroup.substring(index+1), GlobCompiler.CASE_INSENSITIVE_MASK);
        }
        String fileGroupType = filegroup.substring(0, index);
        Integer id = (Integer)FILE_GROUPS.get(fileGroupType);
        if(id == null)
            throw new ParseException(message("illegal.file.group", fileGroupType), offset);
        type = id.intValue();
        // Each type is a single bit, so isAllowed checks only that bit. With the exec-only mask
        // 16, "source" (bit 1) gives 16 & 1 = 0 and is rejected.
        if(!constraints.isAllowed(type))
            throw new ParseException(message("file.group.type.not.allowed", fileGroupType), offset);
    }

    public String[] resolve(ResolvationContext context) {
        String[] files = resolveFileGroup(context);
        List list = new ArrayList();
        // The filter is called with a null directory and the bare name string.
        for(int i = 0; i < files.length; i++)
            if(filter.accept(null, files[i]))
                list.add(files[i]);
        return (String[])list.toArray(new String[list.size()]);
    }

    private String[] resolveFileGroup(ResolvationContext context) {
        // Singular groups wrap element 0 of the matching context array in a one-element array,
        // while plural groups return the context's array itself.
        switch(type) {
        case ParsingConstraints.SOURCE:
            return new String[] { context.getSource() };
        case ParsingConstraints.SOURCES:
            return context.getSources();
        case ParsingConstraints.ALL:
            return context.getAll();
        case ParsingConstraints.CURRENT:
            return new String[] { context.getCurrent() };
        case ParsingConstraints.EXEC:
            return new String[] { context.getExec() };
        case ParsingConstraints.EXECS:
            return context.getExecutables();
        case ParsingConstraints.INPUT:
            return new String[] { context.getInput() };
        case ParsingConstraints.INPUTS:
            return context.getInputs();
        case ParsingConstraints.OUTPUT:
            return new String[] { context.getOutput() };
        case ParsingConstraints.OUTPUTS:
            return context.getOutputs();
        case ParsingConstraints.ANSWER:
            return new String[] { context.getAnswer() };
        case ParsingConstraints.ANSWERS:
            return context.getAnswers();
        // This cannot be reached from a parsed FileGroup, because each of the twelve values in
        // FILE_GROUPS has a case above.
        default:
            throw new RuntimeException("Unknown file group type");
        }
    }

    private final int type;
    private final GlobFilenameFilter filter;

    private static final GlobFilenameFilter DEFAULT_FILTER = new GlobFilenameFilter("*");
    /**
     * Maps each group word to its ParsingConstraints bit. Lookup is case-sensitive, so "Source" is
     * an illegal group.
     */
    private static final Map FILE_GROUPS = new HashMap();

    static {
        FILE_GROUPS.put("source"   , new Integer(ParsingConstraints.SOURCE   ));
        FILE_GROUPS.put("sources"  , new Integer(ParsingConstraints.SOURCES  ));
        FILE_GROUPS.put("all"      , new Integer(ParsingConstraints.ALL      ));
        FILE_GROUPS.put("current"  , new Integer(ParsingConstraints.CURRENT  ));
        FILE_GROUPS.put("exec"     , new Integer(ParsingConstraints.EXEC     ));
        FILE_GROUPS.put("execs"    , new Integer(ParsingConstraints.EXECS    ));
        FILE_GROUPS.put("input"    , new Integer(ParsingConstraints.INPUT    ));
        FILE_GROUPS.put("inputs"   , new Integer(ParsingConstraints.INPUTS   ));
        FILE_GROUPS.put("output"   , new Integer(ParsingConstraints.OUTPUT   ));
        FILE_GROUPS.put("outputs"  , new Integer(ParsingConstraints.OUTPUTS  ));
        FILE_GROUPS.put("answer"   , new Integer(ParsingConstraints.ANSWER   ));
        FILE_GROUPS.put("answers"  , new Integer(ParsingConstraints.ANSWERS  ));
    }
}
