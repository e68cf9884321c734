/*
 * Compiles a template string into a fixed sequence of literal-text and named-parameter chunks,
 * then fills it from a map. The constructor does all parsing and checks each name against the
 * allowed list, building error texts through the inherited Localizer messages. Resolving only
 * concatenates each chunk's output in order.
 */
package pcms2.framework.util;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import pcms2.framework.NestingRuntimeException;

/**
 * Implements a compiled template with <code>{name}</code> parameter placeholders.
 * 
 */
public final class Template extends Localizer {
    
    public interface Chunk {
        public String resolve (Map parameters);
    }
    
    /**
     * Text up to the next '{' becomes one literal chunk, and the span up to the next '}' becomes a
     * parameter; "Hi {who}!" with parameters {"who"} gives "Hi ", who, "!". There is no escaping,
     * and a '}' outside braces stays literal text.
     */
    public Template (String template, String [] parameters) throws ParseException {
        List params = Arrays.asList(parameters);
        List chunks = new ArrayList();
        int pindex = 0, len = template.length();
        
        while (pindex != len) {
            int index = template.indexOf('{', pindex);
            if (index < 0)
                index = len;
            if (index != pindex) {
                chunks.add(new TextChunk(template.substring(pindex, index)));
                pindex = index;
            }
            else {
                // Parameter chunk
                int index2 = template.indexOf('}', index);
                // Error offsets differ: an unclosed brace reports the '{' position, an unknown
                // name the '}' position.
                if (index2 < 0) 
                    throw new ParseException(message("unclosed.curly.brace", new Integer(index)), index);
                String name = template.substring(index + 1, index2);
                if (!params.contains(name))
                    throw new ParseException(message("unknown.parameter", new Integer(index2), name), index2);
                chunks.add(new ParameterChunk(name));
                pindex = index2 + 1;
            }
        }
        
        this.chunks = (Chunk[]) chunks.toArray(new Chunk[chunks.size()]);
    }
    
    /**
     * Any parameter absent from the map or mapped to null makes the whole call throw
     * ResolvationException; a template with no chunks resolves to an empty string.
     */
    public String resolve (Map parameters) {
        StringBuffer buffer = new StringBuffer();
        for (int i=0; i<chunks.length; ++i) {
            buffer.append(chunks[i].resolve(parameters));
        }
        return buffer.toString();
    }
    
    private final Chunk [] chunks;
    
    private static final class TextChunk implements Chunk {
        public TextChunk (String text) {
            this.text = text;
        }
        public String resolve (Map parameters) {
            return text;
        }
        private final String text;
    }
    
    private static final class ParameterChunk implements Chunk {
        public ParameterChunk (String name) {
            this.name = name;
        }
        public String resolve (Map parameters) {
            Object value = parameters.get(name);
            if (value == null)
                throw new ResolvationException("Parameter '" + name 
                                             + "' not specified ");
            else
                return value.toString();
        }
        private final String name;
    }
    
    public static final class ResolvationException extends NestingRuntimeException {
        public ResolvationException (String message) {
            super(message);
        }
    }
}
