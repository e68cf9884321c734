package pcms2.services;

import java.io.Serializable;

/**
 * Outcome of a run, a test or a single invocation. An outcome has a kind and a comment; derive
 * makes a copy of the same kind with another comment. OK, WA, PE and CE are the same kinds as
 * ACCEPTED, WRONG_ANSWER, PRESENTATION_ERROR and COMPILATION_ERROR.
 */
public final class Outcome implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final Outcome ACCEPTED                = new Outcome(0, "accepted", "AC");
    public static final Outcome WRONG_ANSWER            = new Outcome(1, "wrong-answer", "WA");
    public static final Outcome PRESENTATION_ERROR      = new Outcome(2, "presentation-error", "PE");
    public static final Outcome COMPILATION_ERROR       = new Outcome(3, "compilation-error", "CE");
    public static final Outcome RUNTIME_ERROR           = new Outcome(4, "runtime-error", "RE");
    public static final Outcome CRASH                   = new Outcome(5, "crash", "CR");
    public static final Outcome TIME_LIMIT_EXCEEDED     = new Outcome(6, "time-limit-exceeded", "TL");
    public static final Outcome MEMORY_LIMIT_EXCEEDED   = new Outcome(7, "memory-limit-exceeded", "ML");
    public static final Outcome OUTPUT_LIMIT_EXCEEDED   = new Outcome(8, "output-limit-exceeded", "OL");
    public static final Outcome IDLENESS_LIMIT_EXCEEDED = new Outcome(9, "idleness-limit-exceeded", "IL");
    public static final Outcome SECURITY_VIOLATION      = new Outcome(10, "security-violation", "SV");
    public static final Outcome FAIL                    = new Outcome(11, "fail", "FL");
    public static final Outcome UNKNOWN                 = new Outcome(12, "unknown", "UN");
    public static final Outcome UNDEFINED               = new Outcome(13, "undefined", "UD");
    public static final Outcome PARTIALLY_CORRECT       = new Outcome(14, "partially-correct", "PC");

    public static final Outcome OK = ACCEPTED;
    public static final Outcome WA = WRONG_ANSWER;
    public static final Outcome PE = PRESENTATION_ERROR;
    public static final Outcome CE = COMPILATION_ERROR;

    private static final Outcome[] KINDS = {
        ACCEPTED, WRONG_ANSWER, PRESENTATION_ERROR, COMPILATION_ERROR, RUNTIME_ERROR, CRASH,
        TIME_LIMIT_EXCEEDED, MEMORY_LIMIT_EXCEEDED, OUTPUT_LIMIT_EXCEEDED, IDLENESS_LIMIT_EXCEEDED,
        SECURITY_VIOLATION, FAIL, UNKNOWN, UNDEFINED, PARTIALLY_CORRECT
    };

    private final int kind;
    private final String name;
    private final String shortName;
    private final String comment;

    private Outcome(int kind, String name, String shortName, String comment) {
        this.kind = kind;
        this.name = name;
        this.shortName = shortName;
        this.comment = comment == null ? "" : comment;
    }

    private Outcome(int kind, String name, String shortName) {
        this(kind, name, shortName, "");
    }

    /**
     * Returns an outcome of the same kind with the given comment.
     */
    public Outcome derive(String comment) {
        return new Outcome(kind, name, shortName, comment);
    }

    /**
     * True when both outcomes are of the same kind; comments are ignored.
     */
    public boolean is(Outcome outcome) {
        return outcome != null && kind == outcome.kind;
    }

    public boolean isFail() {
        return kind == FAIL.kind;
    }

    public boolean isUndefined() {
        return kind == UNDEFINED.kind;
    }

    /**
     * Hyphenated lower-case name, for example "wrong-answer".
     */
    public String getName() {
        return name;
    }

    public String getShortName() {
        return shortName;
    }

    /**
     * The comment, or "" when there is none.
     */
    public String getComment() {
        return comment;
    }

    /**
     * The inverse of getName. An unknown name gives UNKNOWN, never null.
     */
    public static Outcome parse(String name) {
        for (int i = 0; i < KINDS.length; i++) {
            if (KINDS[i].name.equals(name)) return KINDS[i];
        }
        return UNKNOWN;
    }

    public boolean equals(Object o) {
        if (!(o instanceof Outcome)) return false;
        Outcome outcome = (Outcome)o;
        return kind == outcome.kind && comment.equals(outcome.comment);
    }

    public int hashCode() {
        return kind * 31 + comment.hashCode();
    }

    public String toString() {
        return comment.length() == 0 ? name : name + " (" + comment + ")";
    }
}
