package pcms2.judging.plugins;

import pcms2.services.vfs.VFN;

/**
 * Interface pre jednu testovaciu sadu.
 *
 * <p>Metody mozu byt volane z viacerych vlakien.</p>
 *
 */
public interface TestSet {

    /**
     * Vrati casovy limit.
     *
     * @return casovy limit
     */
    public abstract long getTimeLimit();

    /**
     * Vrati pamatovy limit.
     *
     * @return pamatovy limit
     */
    public abstract long getMemoryLimit();

    /**
     * Vrati limit na velkost vystupu.
     *
     * @return limit na velkost vystupu
     */
    public abstract long getOutputLimit();

    /**
     * Vrati pocet testov v testovacej sade.
     *
     * @return pocet testov v testovacej sade
     */
    public abstract int getTests();

    /**
     * Vrati komentar k danemu testu.
     *
     * @param test cislo testu z rozmedzia
     *             <code>0</code> az <code>getTests() - 1</code> vratane
     * @return komentar k danemu testu
     */
    public abstract String getComment(int test);

    /**
     * Vrati alias daneho testu.
     *
     * <p>Tato metoda moze vratit <code>null</code>, ak alias nie je potrebny.</p>
     *
     * @param test cislo testu z rozmedzia
     *             <code>0</code> az <code>getTests() - 1</code> vratane
     * @return alias daneho testu alebo <code>null</code>
     */
    public abstract String getAlias(int test);

    /**
     * Vrati kratke nazvy vstupnych suborov.
     *
     * @return kratke nazvy vstupnych suborov
     */
    public abstract String[] getInputFileNames();

    /**
     * Vrati kratke nazvy vystupnych suborov.
     *
     * @return vrati kratke nazvy vystupnych suborov
     */
    public abstract String[] getOutputFileNames();

    /**
     * Vrati nazvy vstupnych suborov pre dany test.
     *
     * <p><code>return[i]</code> zodpoveda nazvu suboru s kratkym nazvom
     * <code>getInputFileNames()[i]</code>.</p>
     *
     * @param test cislo testu z rozmedzia 0 <= test < getTests()
     * @return nazvy suborov pre dany cislo testu
     */
    public abstract VFN[] getInputFiles(int test);

    /**
     * Vrati odpovede pre dany test.
     *
     * @param test cislo testu z rozmedzia 0 <= test < getTests()
     * @return odpovede z dany test
     */
    public abstract VFN[] getAnswerFiles(int test);
}
