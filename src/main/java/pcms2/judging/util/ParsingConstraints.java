package pcms2.judging.util;

/**
 * This class stores constraints for command ({@link pcms2.judging.util.Command}),
 * compound command ({@link pcms2.judging.util.CompoundCommand}),
 * argument list ({@link pcms2.judging.util.ArgumentList}),
 * expression ({@link pcms2.judging.util.Expression}),
 * and file group ({@link pcms2.judging.util.FileGroup}).
 *
 * If some file group was not allowed in given constraints
 * then a {@link java.text.ParseException} will be thrown.
 *
 * The class is not immutable.
 *
 * @see     pcms2.judging.util.Expression
 * @see     pcms2.judging.util.FileGroup
 */
public final class ParsingConstraints {
    /** Should be used to describe constraints for {source} file group */
    public static final int SOURCE    = 1;
    /** Should be used to describe constraints for {sources} file group */
    public static final int SOURCES   = 2;
    /** Should be used to describe constraints for {all} file group */
    public static final int ALL       = 4;
    /** Should be used to describe constraints for {current} file group */
    public static final int CURRENT   = 8;
    /** Should be used to describe constraints for {exec} file group */
    public static final int EXEC      = 16;
    /** Should be used to describe constraints for {execs} file group */
    public static final int EXECS     = 32;
    /** Should be used to describe constraints for {input} file group */
    public static final int INPUT     = 64;
    /** Should be used to describe constraints for {inputs} file group */
    public static final int INPUTS    = 128;
    /** Should be used to describe constraints for {output} file group */
    public static final int OUTPUT    = 256;
    /** Should be used to describe constraints for {outputs} file group */
    public static final int OUTPUTS   = 512;
    /** Should be used to describe constraints for {answer} file group */
    public static final int ANSWER    = 1024;
    /** Should be used to describe constraints for {answers} file group */
    public static final int ANSWERS   = 2048;

    /**
     * mask is an OR of the type flags; e.g. SOURCE | EXEC = 17 allows only {source} and {exec}. A
     * mask of 0 allows no file group.
     */
    public ParsingConstraints(int mask) {
        this.mask = mask;
    }

    /**
     * True only when every bit of the argument is set here, so an argument of 0 is always allowed.
     */
    public boolean isAllowed(int mask) {
        return (this.mask & mask) == mask;
    }

    /**
     * FileGroup checks the mask once, when it is built. Changes therefore affect only objects
     * parsed afterwards.
     */
    public void allowTypes(int mask) {
        this.mask |= mask;
    }

    /**
     * Clears the given bits and leaves all other bits unchanged.
     */
    public void forbidTypes(int mask) {
        this.mask &= ~mask;
    }

    private int mask;
}
