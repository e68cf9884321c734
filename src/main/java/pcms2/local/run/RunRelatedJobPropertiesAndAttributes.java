package pcms2.local.run;

/**
 * Aggregation class for the job properties and attributes that <code>RunAdapter</code> uses.
 * 
 * @see RunAdapter
 * @see Run
 **/
public class RunRelatedJobPropertiesAndAttributes {
	
	/**
	 * The name of the job property containing a RunParameters object.
	 * @see RunParameters
	 **/
	public final String runParametersProperty;
	
	/**
	 * The name of the job property containing the outcome of the job as <link>Outcome</link>.
	 * @see Run#getOutcome()
	 **/
	public final String outcomeProperty;
	
	/**
	 * The name of the job property containing a Map with outcome specific attributes.
	 **/
	public final String attributesProperty;
	
	/**
	 * The name of the attribute signaling with which test the job has failed, or null. Attribute
	 * is an Integer, indexed from 0.
	 * @see Run#getTestNo()
	 **/
	public final String testIndexAttribute;
	
	/**
	 * The name of the attribute giving the value of the score the job has got. 
	 **/
	public final String scoreAttribute;
	
	
	/**
	 * The argument order is run parameters, outcome, attributes, test, score, and RunAdapter
	 * passes its config values in this order. testNoAttribute is stored as testIndexAttribute,
	 * which holds a 0-based index.
	 */
	public RunRelatedJobPropertiesAndAttributes(
	String runParametersProperty,
	String outcomeProperty,
	String attributesProperty,
	String testNoAttribute,
	String scoreAttribute){
		this.runParametersProperty = runParametersProperty;
		this.outcomeProperty = outcomeProperty;
		this.attributesProperty = attributesProperty;
		this.testIndexAttribute = testNoAttribute;
		this.scoreAttribute = scoreAttribute;
	}
	
	
}
