package org.glassfish.avatar.tree.script;

import org.openjdk.nashorn.api.tree.CompilationUnitTree;
import org.openjdk.nashorn.api.tree.Diagnostic;
import org.openjdk.nashorn.api.tree.DiagnosticListener;
import org.openjdk.nashorn.api.tree.FunctionDeclarationTree;
import org.openjdk.nashorn.api.tree.FunctionExpressionTree;
import org.openjdk.nashorn.api.tree.IdentifierTree;
import org.openjdk.nashorn.api.tree.Parser;
import org.openjdk.nashorn.api.tree.Tree;
import org.openjdk.nashorn.api.tree.VariableTree;

import org.glassfish.avatar.tree.Source;
import org.glassfish.avatar.tree.SourceException;

/**
 * Finds the constructor in the script of a model or service: a top-level function, declared as
 * "function Foo() {}" or "var Foo = function () {}". When there are several, the first whose
 * name starts with an upper-case letter is taken, or else the first one.
 */
public class ConstructorBuilder {

    private final Source source;
    private final String code;

    public ConstructorBuilder(Source source, String code) {
        this.source = source;
        this.code = code;
    }

    /**
     * A syntax error, or a script without a top-level function, is reported at the source.
     */
    public Constructor toConstructor() throws SourceException {
        final StringBuilder errors = new StringBuilder();
        CompilationUnitTree unit = Parser.create("--language=es6").parse("script", code, new DiagnosticListener() {

            public void report(Diagnostic diagnostic) {
                if (diagnostic.getKind() == Diagnostic.Kind.ERROR && errors.length() == 0) {
                    errors.append(diagnostic.getMessage());
                }
            }
        });
        if (unit == null || errors.length() > 0) {
            throw new SourceException(source, "Cannot parse script: " + errors);
        }

        String first = null;
        for (Tree element : unit.getSourceElements()) {
            String name = functionName(element);
            if (name != null) {
                if (Character.isUpperCase(name.charAt(0))) {
                    return new Constructor(name);
                }
                if (first == null) {
                    first = name;
                }
            }
        }
        if (first == null) {
            throw new SourceException(source, "No constructor function found in script");
        }
        return new Constructor(first);
    }

    private static String functionName(Tree element) {
        if (element instanceof FunctionDeclarationTree) {
            return ((FunctionDeclarationTree) element).getName().getName();
        }
        if (element instanceof VariableTree) {
            VariableTree var = (VariableTree) element;
            if (var.getInitializer() instanceof FunctionExpressionTree && var.getBinding() instanceof IdentifierTree) {
                return ((IdentifierTree) var.getBinding()).getName();
            }
        }
        return null;
    }
}
