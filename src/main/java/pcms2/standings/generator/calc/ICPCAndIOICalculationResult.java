package pcms2.standings.generator.calc;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import pcms2.services.scoring.CalculationResult;

/**
 * {@link pcms2.services.scoring.CalculationResult} implementation for ICPC and IOI.
 *
 */
public class ICPCAndIOICalculationResult implements CalculationResult, Serializable {

    /** 
     * Categories for this class in their order.<br/>
     * For ICPC these are: solved, penalty, time, accepted, attempts<br/>
     * For IOI these are: score, accepted, time
     */
    private static final String[] CATEGORIES =
        new String[] {"solved", "penalty", "time", "accepted", "attempts", "score"};
    
    /**
     * Values for all categories, in the same order as CATEGORIES.
     */
    private int[] values = new int[CATEGORIES.length];

    /* documentation inherited from CalculationResult */
    public void setCategoryScore(String category, int score) {
        // Only the six names in CATEGORIES are accepted; any other name throws.
        for (int i = 0; i < CATEGORIES.length; i++) {
            if (CATEGORIES[i].equals(category)) {
                values[i] = score;
                return;
            }
        }
        throw new RuntimeException("Invalid category in ICPC or IOI score table");
    }
    
    /* documentation inherited from CalculationResult */
    public int getCategoryScore(String category) {
        // Unlike the setter, an unknown name does not throw. Known categories that were never set
        // also read as 0.
        for (int i = 0; i < CATEGORIES.length; i++) {
            if (CATEGORIES[i].equals(category)) {
                return values[i];
            }
        }
        return 0;
    }

    /* documentation inherited from CalculationResult */
    public String[] getCategories() {
        // This returns the shared static array, so callers must not modify it.
        return CATEGORIES;
    }
    
    /**
     * Writes packed signed integer to the stream.
     * The value might be written as 1 to 4 bytes, according to its absolute value.
     * If the absolute value is too large (&ge; 2<sup>29</sup>), 
     * IllegalArgumentException is being thrown.
     * @param os {@link ObjectOutputStream} to write to
     * @param value integer to be packed
     * @throws IOException on IO error
     */
    public static void writePackedInt(ObjectOutputStream os, int value) throws IOException {
        int abs = Math.abs(value);
        // The value moves up two bits so the low two bits can hold the byte count minus one. For
        // example, 5 becomes 20 and is written as the single byte 0x14.
        value <<= 2;
        if (abs < 32) {
            os.writeByte(value | 0);
        } else if (abs < 8192) {
            // For 100 the shifted value is 400, which becomes 401 with the tag. It is written as
            // 0x91 then 0x01, low byte first, because writeByte keeps only the low 8 bits.
            os.writeByte(value | 1);
            os.writeByte(value >> 8);
        } else if (abs < 2097152) {
            os.writeByte(value | 2);
            os.writeByte(value >> 8);
            os.writeByte(value >> 16);
        } else if (abs < 536870912) {
            os.writeByte(value | 3);
            os.writeByte(value >> 8);
            os.writeByte(value >> 16);
            os.writeByte(value >> 24);
        } else {
            throw new IllegalArgumentException("value too big " + value);
        }
    }
    
    
    /**
     * Writes the results to {@link ObjectOutputStream}
     * @param os {@link ObjectOutputStream} to write the data to
     * @param results results to be written
     * @throws IOException on IO error
     */
    public static void writeCalculationResults(ObjectOutputStream os, ICPCAndIOICalculationResult[] results) throws IOException {
        // The stream layout is the result count, then for each category in CATEGORIES order a bit
        // width and that category's values. readCalculationResults must read in exactly this
        // order.
        writePackedInt(os, results.length);
        for (int i = 0; i < CATEGORIES.length; i++) {
            int maxabs = 0;
            for (int j = 0; j < results.length; j++) {
                maxabs = Math.max(maxabs, Math.abs(results[j].values[i]));
                // A negative value needs the packed form (width 2 or more), which keeps the sign.
                if (results[j].values[i] < 0) maxabs = Math.max(maxabs, 2);
            }
            int bits = 0;
            while ((1 << bits) <= maxabs) bits++;
            writePackedInt(os, bits);
            switch (bits) {
                case 0:
                    break;
                case 1:
                    // Each int packs 32 results, with the first result in the highest bit. The
                    // loop runs length/32+1 times, so 64 results give 3 ints with the last one
                    // empty. The reader loops the same way.
                    for (int j = 0; j < results.length / 32 + 1; j++) {
                        int r = 0;
                        int k;
                        for (k = 0; k < 32 && j * 32 + k < results.length; k++) {
                            r = ((r << 1) | results[j * 32 + k].values[i]);
                        }
                        // With 3 results of 1, 0, 1, r is 0b101 and is shifted left 29 to
                        // 0xA0000000. When k is 32, Java masks the shift to 0, so a full word
                        // stays unchanged.
                        r <<= 32 - k;
                        os.writeInt(r);
                    }
                    break;
                default:
                    for (int j = 0; j < results.length; j++) {
                        writePackedInt(os, results[j].values[i]);
                    }
            }
        }
    }
    
    /**
     * Read packed integer from {@link ObjectInputStream}. <br/>
     * The packed value is either 1, 2, 3 or 4 bytes long according to its absolute value;
     * in the first byte, two lowest bits tell the length (00 for 1 byte, 11 for 4 bytes).
     * @param is {@link ObjectInputStream} to read data from
     * @return the value to be read
     * @throws IOException on IO error
     */
    public static int readPackedInt(ObjectInputStream is) throws IOException {
        // The two low tag bits of the first byte tell how many more bytes follow. The default
        // branch cannot be reached, because b & 0x03 is always 0 to 3.
        byte b = is.readByte();
        int i;
        switch (b & 0x03) {
            case 0:
                i = (b & ~3);
                break;
            case 1:
                // The 0xFC mask drops the tag bits before the value bytes are joined together.
                i = (b & 0xFC) | (is.readByte() << 8);
                break;
            case 2:
                i = (b & 0xFC) | ((is.readByte() & 0xFF) << 8) | (is.readByte() << 16);
                break;
            case 3:
                i = (b & 0xFC) | ((is.readByte() & 0xFF) << 8) | ((is.readByte() & 0xFF) << 16) | (is.readByte() << 24);
                break;
            default:
                throw new RuntimeException("fail");
        }
        // The signed shift removes the two tag bits added by writePackedInt and keeps the sign.
        return i >> 2;
    }
    
    /**
     * Reads results written by {@link #writeCalculationResults(ObjectOutputStream, ICPCAndIOICalculationResult[])}.
     * @param is input stream
     * @return set of results read from the stream
     * @throws IOException on IO error
     */
    public static ICPCAndIOICalculationResult[] readCalculationResults(ObjectInputStream is) throws IOException {
        // The result count comes first. Every new result starts with all categories at 0, so a
        // width of 0 needs no further reading.
        ICPCAndIOICalculationResult[] results = new ICPCAndIOICalculationResult[readPackedInt(is)];
        for (int j = 0; j < results.length; j++) {
            results[j] = new ICPCAndIOICalculationResult();
        }
        for (int i = 0; i < CATEGORIES.length; i++) {
            int bits = readPackedInt(is);
            switch (bits) {
                case 0:
                    break;
                case 1:
                    for (int j = 0; j < results.length / 32 + 1; j++) {
                        int r = is.readInt();
                        for (int k = 0; k < 32 && j * 32 + k < results.length; k++) {
                            // The highest bit is taken first, which matches the writer placing the
                            // first result in the top bit.
                            results[j * 32 + k].values[i] = (r >> 31) & 0x01;
                            r <<= 1;
                        }
                    }
                    break;
                default:
                    for (int j = 0; j < results.length; j++) {
                        results[j].values[i] = readPackedInt(is);
                    }
            }
        }
        return results;
    }
    
}
