package pcms2.standings.generator.calc;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import pcms2.services.scoring.CalculationResult;

/**
 * This class implements CalculationResult by storing category-score mapping into a HashMap. 
 * 
 */
public class CalculationResultImpl implements CalculationResult, Serializable {
    
    
    /** Map with all categories. */
    private final Map data = new HashMap();
    
    /* documentation inherited from CalculationResult */
    public void setCategoryScore(String category, int score) {
        // Setting a category again replaces its earlier score.
        data.put(category, new Integer(score));
    }

    /* documentation inherited from CalculationResult */
    public int getCategoryScore(String category) {
        Integer i = (Integer)data.get(category);
        if (i == null) {
            // A category that was never set throws here rather than reading as 0.
            throw new UnknownCategoryException(category);
        }
        return i.intValue();
    }

    /* documentation inherited from CalculationResult */
    public String[] getCategories() {
        // The categories come back in HashMap iteration order, not in the order they were set.
        return (String[])data.keySet().toArray(new String[data.keySet().size()]);
    }
    
}
