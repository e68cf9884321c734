/*
 * Debugging component that, when activated, dumps the judging scripts of four test problems to a
 * text file. activate looks up ProblemService, fetches problems "ru.ifmo.test.a" through
 * "ru.ifmo.test.d", and for each available judging script writes its URL followed by its
 * configuration tree. printConfig renders that tree recursively as indented XML-like text, with
 * any attributes named "urn:..." left out.
 */
package pcms2.etc.problem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;

import pcms2.framework.BaseComponent;
import pcms2.framework.config.Configuration;
import pcms2.services.problem.JudgingScript;
import pcms2.services.problem.NoSuchProblemException;
import pcms2.services.problem.Problem;
import pcms2.services.problem.ProblemService;

public class TestProblem extends BaseComponent {

    ProblemService problemArchive;

    @Override
    protected void activate() throws IOException {
        problemArchive = (ProblemService) lookupService(null, ProblemService.class);

        // The directory is created first so that opening the info file below does not fail on a
        // missing path.
        new File("local/home/test-problem").mkdirs();
        PrintWriter info = new PrintWriter(new FileOutputStream("local/home/test-problem/info"));

        try {
            for (char c = 'a'; c <= 'd'; c++) {
                info.println();
                info.println("Problem " + c);
                info.println();

                // A missing problem writes "not found!" and the loop continues with the next
                // letter.
                try {
                    Problem p = problemArchive.getProblem("ru.ifmo.test." + c);
                    URL[] scripts = p.getAvailableJudgingScripts();

                    for (int i = 0; i < scripts.length; i++) {
                        URL script = scripts[i];
                        info.println();
                        info.println(script);
                        info.println();
                        JudgingScript jscript = p.getJudgingScript(script);
                        printConfig(info, jscript.getConfiguration(), 0);
                    }

                } catch (NoSuchProblemException e) {
                    info.println("not found!");
                }

                info.println("----------------------------------------------------------------------------------------");
            }
        } finally {
            info.close();
        }
    }

    /**
     * Indents each level by four spaces and puts each attribute on its own line four spaces
     * deeper; elements with no children close with "/>".
     */
    private void printConfig(PrintWriter pw, Configuration cfg, int delta) {
        for (int i = 0; i < delta; i++)
            pw.print(" ");
        pw.print("<");
        pw.print(cfg.getType());
        boolean printedAttribute = false;
        Map attributes = cfg.getAttributesMap();
        for (Iterator it = attributes.keySet().iterator(); it.hasNext();) {
            String name = (String) it.next();
            // Attributes with "urn:" names, such as the type key used by ConfigurationImpl, are
            // skipped because the type is already printed as the tag name.
            if (name.startsWith("urn:"))
                continue;
            printedAttribute = true;
            String value = (String) attributes.get(name);
            pw.println();
            for (int i = 0; i < delta + 4; i++)
                pw.print(" ");
            pw.print(name + " = \"" + value + "\"");
        }
        if (printedAttribute) {
            pw.println();
            for (int i = 0; i < delta; i++)
                pw.print(" ");
        }
        Configuration[] children = cfg.getChildren();
        if (children.length == 0) {
            pw.println("/>");
        } else {
            pw.println(">");
            for (int i = 0; i < children.length; i++) {
                Configuration child = children[i];
                printConfig(pw, child, delta + 4);
            }
            for (int i = 0; i < delta; i++)
                pw.print(" ");
            pw.println("</" + cfg.getType() + ">");
        }
    }
}
