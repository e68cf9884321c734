/*
 * Parses an argument list made of bracketed literals such as [-o] and braced file-group
 * expressions such as {exec}, separated by spaces, into an ordered array of chunks. Resolving
 * walks the chunks in order: each literal adds one string, and each expression adds as many
 * strings as its file group yields, which may be zero or more.
 */
package pcms2.judging.util;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import pcms2.framework.util.Localizer;

public final class ArgumentList extends Localizer {
    public ArgumentList(String list, ParsingConstraints constraints) throws ParseException {
        this(list, constraints, 0);
    }
    /**
     * offset is where list starts inside the full command text, so parse errors from Expression
     * point into that text rather than into the substring.
     */
    public ArgumentList(String list, ParsingConstraints constraints, int offset) throws ParseException {
        int index;
        int len = list.length();
        List chunks = new ArrayList();
        int pindex = 0;
        while(pindex != len)
            switch(list.charAt(pindex)) {
            case ' ':
                pindex++;
                continue;
            case '[':
                // The first closing bracket ends the literal, so "[a b]" gives the single argument
                // "a b", and a literal can never contain ']' itself.
                index = list.indexOf(']', pindex);
                if(index < 0)
                    throw new ParseException(message("brocket.missing"), pindex);
                chunks.add(new StringChunk(list.substring(pindex+1, index)));
                pindex = index+1;
                continue;
            case '{':
                index = list.indexOf('}', pindex);
                if(index < 0)
                    throw new ParseException(message("curly.brace.missing"), pindex);
                chunks.add(new ExpressionChunk(new Expression(list.substring(pindex+1, index), constraints, offset+pindex+1)));
                pindex = index+1;
                continue;
            default:
                // Any character outside a chunk other than a space is rejected, so "a [b]" fails
                // at 'a'; an empty string yields no chunks and resolves to an empty array.
                throw new ParseException(message("illegal.symbol", new Character(list.charAt(pindex))), pindex+1);
            }
        this.chunks = (Chunk[])chunks.toArray(new Chunk[chunks.size()]);
    }

    public String[] resolve(ResolvationContext context) {
        List list = new ArrayList();
        resolve(context, list);
        return (String[])list.toArray(new String[list.size()]);
    }

    public void resolve(ResolvationContext context, List list) {
        for(int i = 0; i < chunks.length; i++) {
            Chunk chunk = chunks[i];
            chunk.resolve(context, list);
        }
    }

    private final Chunk[] chunks;

    private static final class StringChunk implements Chunk {
        private StringChunk(String string) {
            this.string = string;
        }

        public void resolve(ResolvationContext context, List list) {
            list.add(string);
        }

        private final String string;
    }

    private static final class ExpressionChunk implements Chunk {
        private ExpressionChunk(Expression expression) {
            this.expression = expression;
        }

        public void resolve(ResolvationContext context, List list) {
            expression.resolve(context, list);
        }

        private final Expression expression;
    }

    public interface Chunk {
        public abstract void resolve(ResolvationContext context, List list);
    }
}
