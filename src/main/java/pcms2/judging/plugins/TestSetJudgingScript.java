package pcms2.judging.plugins;

import java.util.Map;

import pcms2.judging.services.CompiledJudgingScript;
import pcms2.services.invoke.Executable;
import pcms2.services.problem.JudgingScript;

/**
 * Skompilovany skript vyrobeny zo skriptu, ktory sa tyka testovacich sad.
 *
 */
public final class TestSetJudgingScript
        extends CompiledJudgingScript {

    /**
     * Zaznamy s informaciami o testovacich sadach.
     */
    private final Map testSets;

    /**
     * Executable verifiera.
     */
    private final Executable verifierExecutable;

    /**
     * Typ verifera.
     */
    private final String verifierType;
    
    /**
     * Vytvori zaznam s dajmi o testovacich sadach.
     *
     * @param source zdrojovy skript
     * @param testSets testovacie sady
     * @param verifierExecutable verifier
     * @param verifierType typ verifiera
     */
    public TestSetJudgingScript(JudgingScript source,
            Map testSets, Executable verifierExecutable,
            String verifierType) {
        
        super(source);
        // The map is kept as given. Keys are test-set names and values are TestSet objects.
        this.testSets = testSets;
        this.verifierExecutable = verifierExecutable;
        this.verifierType = verifierType;
    }

    /**
     * Vrati testovaciu sadu pre dany nazov sady.
     *
     * @param name nazov sady
     * @return zaznam s popisom testovej sady alebo <code>null</code>
     *         pre neznamy nazov
     */
    public TestSet getTestSet(String name) {
        // Returns null for a name that is not in the map.
        return (TestSet)testSets.get(name);
    }

    /**
     * Vrati typ verifiera.
     *
     * @return typ verifiera
     */
    public String getVerifierType() {
        return verifierType;
    }
    
    /**
     * Vrati executable verifiera.
     *
     * @return verifier
     */
    public Executable getVerifierExecutable() {
        return verifierExecutable;
    }
}
