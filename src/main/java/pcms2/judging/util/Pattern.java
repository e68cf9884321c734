/*
 * Turns an output-name template into chunks and applies it to a file name. "!.!" stands for the
 * base name with its suffix, "!/" for the directory part including its trailing slash, and a lone
 * "!" for the base name without its suffix; any other text is copied as is. resolve splits the
 * file name into these three parts once and concatenates what each chunk returns.
 */
package pcms2.judging.util;

import java.util.ArrayList;
import java.util.List;

public final class Pattern {
    public Pattern(String pattern) {
        List chunks = new ArrayList();
        int len = pattern.length();
        int pindex = 0;
        while(pindex != len) {
            int index = pattern.indexOf('!', pindex);
            if(index < 0)
                index = len;
            if(index == pindex) {
                // "!.!" is tested before "!/" and the lone "!", so it is never read as a name
                // chunk followed by the literal ".!".
                if(index + 2 < len && pattern.substring(index, index+3).equals("!.!")) {
                    chunks.add(FULL_NAME_CHUNK);
                    pindex = index + 3;
                } else if(index + 1 < len && pattern.charAt(index + 1) == '/') {
                    chunks.add(PATH_CHUNK);
                    pindex = index + 2;
                } else {
                    chunks.add(NAME_CHUNK);
                    pindex = index + 1;
                }
            } else {
                // A literal runs up to the next '!' or the end of the template.
                chunks.add(new StringChunk(pattern.substring(pindex, index)));
                pindex = index;
            }
        }
        this.chunks = (Chunk[])chunks.toArray(new Chunk[chunks.size()]);
    }

    public String resolve(String filename) {
        // Backslashes become slashes first, so Windows-style paths split the same way.
        filename = filename.replace('\\', '/');
        int index;

        String path;
        index = filename.lastIndexOf('/');
        if(index < 0)
            path = "";
        else {
            path = filename.substring(0, index+1);
            filename = filename.substring(index+1);
        }

        String name;
        String suffix;
        // The dot is searched for only after the directory is cut off, so "a.b/c" gives the suffix
        // "" rather than splitting inside the directory; the suffix keeps its dot.
        index = filename.lastIndexOf('.');
        if(index < 0) {
            name = filename;
            suffix = "";
        } else {
            name = filename.substring(0, index);
            suffix = filename.substring(index);
        }

        // For "src\\a.cpp" and the template "!/!.o", the parts are path "src/", name "a" and
        // suffix ".cpp", and the chunks PATH, NAME and ".o" give "src/a.o".
        StringBuffer buffer = new StringBuffer();
        for(int i = 0; i < chunks.length; i++)
            buffer.append(chunks[i].resolve(path, name, suffix));
        return buffer.toString();
    }

    private final Chunk[] chunks;

    private static final class StringChunk implements Chunk {
        private StringChunk(String string) {
            this.string = string;
        }

        public String resolve(String path, String filename, String suffix) {
            return this.string;
        }

        private final String string;
    }

    private interface Chunk {
        public abstract String resolve(String path, String filename, String suffix);
    }

    private static final Chunk NAME_CHUNK = new Chunk() {
        public String resolve(String path, String filename, String suffix) {
            return filename;
        }
    };
    private static final Chunk FULL_NAME_CHUNK = new Chunk() {
        public String resolve(String path, String filename, String suffix) {
            return new StringBuffer().append(filename).append(suffix).toString();
        }
    };
    private static final Chunk PATH_CHUNK = new Chunk() {
        public String resolve(String path, String filename, String suffix) {
            return path;
        }
    };
}
