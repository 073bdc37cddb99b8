package org.glassfish.avatar.compiler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.openjdk.nashorn.api.tree.ArrayLiteralTree;
import org.openjdk.nashorn.api.tree.CompilationUnitTree;
import org.openjdk.nashorn.api.tree.ExpressionStatementTree;
import org.openjdk.nashorn.api.tree.ExpressionTree;
import org.openjdk.nashorn.api.tree.FunctionCallTree;
import org.openjdk.nashorn.api.tree.IdentifierTree;
import org.openjdk.nashorn.api.tree.LiteralTree;
import org.openjdk.nashorn.api.tree.Parser;
import org.openjdk.nashorn.api.tree.Tree;

/**
 * A script file. It is an AMD module when a top-level statement calls
 * {@code define([id,] [dependencies,] factory)}; a script that does not parse is not a module.
 */
public class Script {

    private final String sourcePath;
    private final String content;
    private final long lastModified;
    private boolean module;
    private String moduleName;
    private List<String> requiredModules = Collections.emptyList();

    /**
     * @param sourcePath the path of the script, e.g. "app/main.js"
     * @param content the script text
     * @param lastModified the time of the file
     */
    public Script(String sourcePath, String content, long lastModified) {
        this.sourcePath = sourcePath;
        this.content = content;
        this.lastModified = lastModified;
        this.moduleName = sourcePath.endsWith(".js")
                ? sourcePath.substring(0, sourcePath.length() - 3) : sourcePath;
        // A syntax error is reported to the listener, which ignores it, and gives no tree.
        CompilationUnitTree unit = Parser.create("--language=es6").parse(sourcePath, content, d -> { });
        if (unit != null) {
            for (Tree statement : unit.getSourceElements()) {
                if (statement instanceof ExpressionStatementTree
                        && isDefine(((ExpressionStatementTree) statement).getExpression())) {
                    readDefine((FunctionCallTree) ((ExpressionStatementTree) statement).getExpression());
                    break;
                }
            }
        }
    }

    private static boolean isDefine(ExpressionTree expression) {
        return expression instanceof FunctionCallTree
                && ((FunctionCallTree) expression).getFunctionSelect() instanceof IdentifierTree
                && "define".equals(((IdentifierTree) ((FunctionCallTree) expression).getFunctionSelect()).getName());
    }

    private void readDefine(FunctionCallTree define) {
        module = true;
        for (ExpressionTree argument : define.getArguments()) {
            if (argument instanceof LiteralTree && ((LiteralTree) argument).getValue() instanceof String) {
                moduleName = (String) ((LiteralTree) argument).getValue();
            } else if (argument instanceof ArrayLiteralTree) {
                requiredModules = new ArrayList<String>();
                for (ExpressionTree element : ((ArrayLiteralTree) argument).getElements()) {
                    if (element instanceof LiteralTree && ((LiteralTree) element).getValue() instanceof String) {
                        requiredModules.add((String) ((LiteralTree) element).getValue());
                    }
                }
            }
        }
    }

    public boolean isModule() {
        return module;
    }

    /**
     * The id given to define, or else the source path without ".js".
     */
    public String getModuleName() {
        return moduleName;
    }

    /**
     * The ids of the dependency array, as written (e.g. "./util" or "i18n!nls/x").
     */
    public Iterable<String> getRequiredModules() {
        return requiredModules;
    }

    public String getSourcePath() {
        return sourcePath;
    }

    public long getLastModificationTime() {
        return lastModified;
    }

    /**
     * The script text, as it is written to the output.
     */
    @Override
    public String toString() {
        return content;
    }
}
