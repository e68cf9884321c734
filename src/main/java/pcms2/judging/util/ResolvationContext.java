/*
 * Holds the file name arrays that FileGroup draws from. Each constructor fills only some of them,
 * and the rest stay null until a setter fills them. Inputs, outputs and answers can be supplied
 * only through the three-array constructor.
 */
package pcms2.judging.util;

public final class ResolvationContext {
    public ResolvationContext() {
    }

    public ResolvationContext(String[] sources, String[] executables) {
        this.sources = sources;
        this.executables = executables;
    }

    public ResolvationContext(String[] inputs, String[] outputs, String[] answers) {
        this.inputs = inputs;
        this.outputs = outputs;
        this.answers = answers;
    }

    public void setSources(String[] sources) {
        this.sources = sources;
    }

    public void setExecutables(String[] executables) {
        this.executables = executables;
    }

    public void setAll(String[] all) {
        this.all = all;
    }

    public void setCurrent(int current) {
        this.current = current;
    }

    public String[] getSources() {
        return sources;
    }

    /**
     * Singular getters return element 0, so the array must hold at least one name.
     */
    public String getSource() {
        return sources[0];
    }

    public String[] getAll() {
        return all;
    }

    /**
     * current indexes into sources, not into all. It defaults to 0, so it matches getSource until
     * setCurrent is called.
     */
    public String getCurrent() {
        return sources[current];
    }

    public String[] getExecutables() {
        return executables;
    }

    public String getExec() {
        return executables[0];
    }

    public String getInput() {
        return inputs[0];
    }

    public String[] getInputs() {
        return inputs;
    }

    public String getOutput() {
        return outputs[0];
    }

    public String[] getOutputs() {
        return outputs;
    }

    public String getAnswer() {
        return answers[0];
    }

    public String[] getAnswers() {
        return answers;
    }

    /**
     * Setters store the caller's arrays and getters return them without copying.
     */
    private String[] sources;
    private String[] executables;
    private String[] inputs;
    private String[] outputs;
    private String[] answers;
    private String[] all;
    private int current;
}
