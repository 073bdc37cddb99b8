/*
 * Translates a parsed Unified EL expression tree into the text of a JavaScript object entry for
 * one attribute. The entry holds up to three functions (evaluate, ui2Model, model2Ui) and an
 * instances array. The public compile method resets shared state and chooses which functions to
 * emit from the binding type. For each function it sets the mode and walks the tree through an
 * overloaded compile method that dispatches on node type and appends JavaScript to a shared
 * StringBuilder. Identifiers are collected once each into the instances list and referred to by
 * index. Dot and bracket suffixes grow a path list that is rendered as an && guard chain. All walk
 * state lives in fields, so one instance must finish one compile call before starting the next.
 */
package org.glassfish.avatar.compiler;

import com.sun.el.lang.ExpressionBuilder;
import com.sun.el.parser.ArithmeticNode;
import com.sun.el.parser.AstAnd;
import com.sun.el.parser.AstBracketSuffix;
import com.sun.el.parser.AstChoice;
import com.sun.el.parser.AstCompositeExpression;
import com.sun.el.parser.AstDeferredExpression;
import com.sun.el.parser.AstDiv;
import com.sun.el.parser.AstDotSuffix;
import com.sun.el.parser.AstDynamicExpression;
import com.sun.el.parser.AstEmpty;
import com.sun.el.parser.AstEqual;
import com.sun.el.parser.AstFalse;
import com.sun.el.parser.AstFloatingPoint;
import com.sun.el.parser.AstFunction;
import com.sun.el.parser.AstGreaterThan;
import com.sun.el.parser.AstGreaterThanEqual;
import com.sun.el.parser.AstIdentifier;
import com.sun.el.parser.AstInteger;
import com.sun.el.parser.AstLessThan;
import com.sun.el.parser.AstLessThanEqual;
import com.sun.el.parser.AstLiteralExpression;
import com.sun.el.parser.AstMethodArguments;
import com.sun.el.parser.AstMinus;
import com.sun.el.parser.AstMod;
import com.sun.el.parser.AstMult;
import com.sun.el.parser.AstNegative;
import com.sun.el.parser.AstNot;
import com.sun.el.parser.AstNotEqual;
import com.sun.el.parser.AstNull;
import com.sun.el.parser.AstOr;
import com.sun.el.parser.AstPlus;
import com.sun.el.parser.AstString;
import com.sun.el.parser.AstTrue;
import com.sun.el.parser.AstValue;
import com.sun.el.parser.BooleanNode;
import com.sun.el.parser.Node;
import com.sun.el.parser.SimpleNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.glassfish.avatar.tree.ElementNode;
import org.glassfish.avatar.tree.Namespace;
import org.glassfish.avatar.tree.SourceException;
import org.glassfish.avatar.tree.Tree;
import org.glassfish.avatar.util.Log;
import org.glassfish.avatar.util.StringUtil;

/**
 * A class for compiling Unified Expression Language (UEL) expressions used for binding to a
 * property of the runtime model
 *
 */
public class ELCompiler {

    /**
     * Gives the JavaScript operator, padded with spaces, that the binary operator methods place
     * between their two operands. AstPlus is listed here, but ArithmeticNode compilation handles
     * it separately with parseFloat.
     */
    private static final Map<Class<? extends SimpleNode>, String> nodeToOperator;

    static {
        nodeToOperator = new HashMap();
        nodeToOperator.put(AstPlus.class, " + ");
        nodeToOperator.put(AstMinus.class, " - ");
        nodeToOperator.put(AstMult.class, " * ");
        nodeToOperator.put(AstDiv.class, " / ");
        nodeToOperator.put(AstMod.class, " % ");
        nodeToOperator.put(AstAnd.class, " && ");
        nodeToOperator.put(AstOr.class, " || ");
        nodeToOperator.put(AstEqual.class, " == ");
        nodeToOperator.put(AstLessThan.class, " < ");
        nodeToOperator.put(AstNotEqual.class, " != ");
        nodeToOperator.put(AstGreaterThan.class, " > ");
        nodeToOperator.put(AstLessThanEqual.class, " <= ");
        nodeToOperator.put(AstGreaterThanEqual.class, " >= ");
    }

    /**
     * Javascript function implementing the EL {@code empty} operator.
     */
    private static final String isEmpty =
            "function (x) { return x == null ? true : x.length === 0 ? true : x instanceof Object && Object.keys(x).length === 0 }";

    /**
     * Set on each public compile call. elementNode supplies the source location for errors, the
     * mapping of bound model names and the prefix-to-URI mapping for functions. attrName is
     * embedded in the generated setExpr and getExpr calls.
     */
    private ElementNode elementNode;
    private String expr;
    private String attrName;

    /**
     * Identifies the generated function being compiled. It changes how a final dot or bracket
     * suffix is emitted: Ui2Model writes through setProp, and the other modes read a guarded path.
     * The identifier event is recognized only in Eval.
     */
    private enum Mode {

        Ui2Model,
        Model2Ui,
        Eval
    }

    /**
     * Output buffer that every compile method appends to. pushState swaps it out while a bracket
     * subscript is compiled.
     */
    private StringBuilder builder = new StringBuilder();
    private Mode mode;
    /**
     * Distinct root expressions, in first-seen order. An identifier's position here becomes
     * this.instances[k] in the generated code, and the list itself is emitted as the instances
     * array.
     */
    private List<String> instances = new ArrayList();
    /**
     * JavaScript text for the root object of the current value expression, e.g. this.instances[0].
     * It is passed as an argument to the generated invoke and setProp calls.
     */
    private String modelInstance;
    /**
     * Growing path of the current value expression, where each entry is the whole path so far,
     * e.g. [this.instances[0], this.instances[0].a, this.instances[0].a.b].
     */
    private List<String> modelInstanceExpr = new ArrayList();
    private Tree tree;
    /**
     * Created on first use. It holds saved builder, modelInstance and modelInstanceExpr values
     * while a bracket subscript is compiled.
     */
    private Stack<Object> stateStack;
    /**
     * Becomes true once an argument has been written, so the next argument gets a leading ", ".
     * Argument lists, function calls and the instances list all share it and set it back to false
     * afterwards.
     */
    private boolean comma = false;

    /**
     * Saves the builder, the root and the path, in that order, then starts with a fresh builder
     * and path. The root is saved but not cleared: identifiers in the subexpression overwrite it,
     * and popState restores it.
     */
    private void pushState() {
        if (stateStack == null) {
            stateStack = new Stack();
        }
        stateStack.push(builder);
        builder = new StringBuilder();
        stateStack.push(modelInstance);
        stateStack.push(modelInstanceExpr);
        modelInstanceExpr = new ArrayList();
    }

    /**
     * Restores in the reverse of the pushState order. Each call must follow a matching pushState.
     */
    private void popState() {
        assert (stateStack != null);
        modelInstanceExpr = (ArrayList) stateStack.pop();
        modelInstance = (String) stateStack.pop();
        builder = (StringBuilder) stateStack.pop();
    }

    /**
     * Clears per-attribute state so that instance indices start at 0 for every attribute. The
     * indentation width and the comma flag are not touched here.
     */
    private void reset() {
        builder.setLength(0);
        instances.clear();
        modelInstanceExpr.clear();
        modelInstance = null;
    }

    /**
     * Changes only the mode. Other state carries across modes within one call, so evaluate or
     * ui2Model and model2Ui share one instances list.
     */
    private void initialize(Mode newMode) {
        mode = newMode;
    }

    /**
     * Convert a UEL expression ({@code Node} subclasses) to a Javascript string
     *
     * @param state the compiler state
     * @param elementNode the element node where the {@code attrName, expr} contain
     * {@code Property.Type.Expr types} of attributes
     * @param attrName the attribute name
     * @param expr the EL expression
     * @param type the property binding type
     * @return the compiled expr string
     * @throws SourceException if the expression cannot be compiled
     */
    public String compile(State state, ElementNode elementNode, String attrName, String expr, Property.Type type)
            throws SourceException {
        Node exprAst;

        // Clears the output first, so the returned string covers only this attribute.
        reset();
        this.expr = expr;

        tree = state.getTree();

        this.elementNode = elementNode;
        this.attrName = attrName;

        exprAst = ExpressionBuilder.createNode(expr);

        if (Log.willLogFinest()) {
            ((SimpleNode) exprAst).dump("BindingExpr ");
        }

        // In debug mode the source expression, with its line spacing stripped, is written as a
        // JavaScript line comment above the entry.
        if (state.getOptions().isDebug()) {
            builder.append(indent()).append("// ").append(StringUtil.stripLineSpace(expr));
        }

        // Opens the entry keyed by the attribute name and indents its members by 4 more spaces.
        // The indent(-4) and closing brace at the end match this.
        builder.append(indent()).append("'").append(attrName).append("': {");
        indent(4);

        // Expr emits only evaluate; ExprLR emits ui2Model and then model2Ui; ExprR emits only
        // model2Ui. The tree is compiled once for each emitted function. For example, ExprLR on
        // attribute value yields a ui2Model function, then model2Ui: function () {
        // this.parent.setExpr('value', ...) },.
        if (type == Property.Type.Expr) {
            builder.append(indent()).append("evaluate: function (event) { var res = ");
            initialize(Mode.Eval);
            compile(exprAst);
            // The generated evaluate returns false when the result is undefined and otherwise
            // returns the value unchanged.
            builder.append("; return res === undefined ? false : res },");
        } else if (type == Property.Type.ExprLR) {
            builder.append(indent()).append("ui2Model: function () { ");
            initialize(Mode.Ui2Model);
            compile(exprAst);
            builder.append(" },");
        }

        if (type == Property.Type.ExprR || type == Property.Type.ExprLR) {
            builder.append(indent()).append("model2Ui: function () { ");
            initialize(Mode.Model2Ui);
            builder.append("this.parent.setExpr('").append(attrName).append("', ");
            compile(exprAst);
            builder.append(") },");
        }

        // The instances array is written only when some identifier added a name. Its entries are
        // the raw names, joined by ", ", in the same order as the this.instances[k] indices.
        if (instances.size() > 0) {
            builder.append(indent()).append("instances: [ ");
            comma = false;
            for (String inst : instances) {
                builder.append(comma ? ", " : "").append(inst);
                comma = true;
            }
            builder.append(" ]");
            comma = false;
        }

        indent(-4);
        builder.append(indent()).append("}");
        // The result begins with a newline, because indent() always prefixes one.
        return builder.toString();
    }

    private void compileChildren(Node node) throws SourceException {
        compileChildren(node, 0, node.jjtGetNumChildren());
    }

    /**
     * Compiles children from index from (inclusive) to index to (exclusive), appending their
     * output in that order.
     */
    private void compileChildren(Node node, int from, int to) throws SourceException {
        for (int i = from; i < to; ++i) {
            compile(node.jjtGetChild(i));
        }
    }

    /**
     * Routes each node to its typed overload. Deferred #{} and dynamic ${} wrappers only compile
     * their children. Any other node type raises a SourceException tied to the element's source.
     */
    private void compile(Node node) throws SourceException {
        if (node instanceof AstValue) {
            compile((AstValue) node);
        } else if (node instanceof AstIdentifier) {
            compile((AstIdentifier) node);
        } else if (node instanceof AstDotSuffix) {
            compile((AstDotSuffix) node);
        } else if (node instanceof AstBracketSuffix) {
            compile((AstBracketSuffix) node);
        } else if (node instanceof AstFunction) {
            compile((AstFunction) node);
        } else if (node instanceof AstCompositeExpression) {
            compile((AstCompositeExpression) node);
        } else if (node instanceof AstLiteralExpression) {
            compile((AstLiteralExpression) node);
        } else if (node instanceof AstMethodArguments) {
            compile((AstMethodArguments) node);
        } else if (node instanceof AstInteger) {
            compile((AstInteger) node);
        } else if (node instanceof AstFloatingPoint) {
            compile((AstFloatingPoint) node);
        } else if (node instanceof AstString) {
            compile((AstString) node);
        } else if (node instanceof AstTrue) {
            compile((AstTrue) node);
        } else if (node instanceof AstFalse) {
            compile((AstFalse) node);
        } else if (node instanceof AstNull) {
            compile((AstNull) node);
        } else if (node instanceof AstNot) {
            compile((AstNot) node);
        } else if (node instanceof AstNegative) {
            compile((AstNegative) node);
        } else if (node instanceof AstEmpty) {
            compile((AstEmpty) node);
        } else if (node instanceof AstChoice) {
            compile((AstChoice) node);
        } else if (node instanceof BooleanNode) {
            compile((BooleanNode) node);
        } else if (node instanceof ArithmeticNode) {
            compile((ArithmeticNode) node);
        } else if (node instanceof AstDeferredExpression || node instanceof AstDynamicExpression) {
            compileChildren(node);
        } else {
            throw new SourceException(elementNode.getSource(), "Unable to compile EL expression '" + expr + "'");
        }
    }

    /**
     * A value node is a prefix followed by suffix nodes. Compiling them in order lets the prefix
     * set the root and each suffix extend the path.
     */
    private void compile(AstValue node) throws SourceException {
        compileChildren(node);
    }

    /**
     * this becomes this.parent, and in Eval mode only, event stays event; neither is added to
     * instances. avatar and location become getter calls, e.g. location gives
     * org_glassfish_avatar.getLocation(). Any other name is looked up with a leading $ through
     * mapBindModelName and is kept as written when unmapped.
     */
    private void compile(AstIdentifier node) {
        String name = node.getImage();
        if (name.equals("this")) {
            modelInstance = "this.parent";
        } else if (mode == Mode.Eval && name.equals("event")) {
            modelInstance = "event";
        } else {
            if (name.equals("avatar") || name.equals("location")) {
                StringBuilder getter = new StringBuilder();
                getter.append("org_glassfish_avatar")
                        .append(".get")
                        .append(name.substring(0, 1).toUpperCase())
                        .append(name.substring(1))
                        .append("()");
                name = getter.toString();
            } else {
                String mappedName = elementNode.mapBindModelName("$" + name);
                if (mappedName != null) {
                    name = mappedName;
                }
            }

            // An identical name reuses its index. For example, a + b + a yields instances [a, b]
            // and indices 0, 1, 0.
            int k = instances.indexOf(name);
            if (k < 0) {
                instances.add(name);
                k = instances.size() - 1;
            }
            modelInstance = "this.instances[" + k + "]";
        }
        // Starts a new path with the root as its only step, discarding any path left from an
        // earlier value expression.
        modelInstanceExpr.clear();
        modelInstanceExpr.add(modelInstance);
        // When a dot or bracket suffix follows, that suffix writes the full path, so the bare root
        // is not written here.
        if (!inDotOrBracketExpr(node)) {
            builder.append(modelInstance);
        }
    }

    /**
     * When more suffixes follow, this only extends the path. For a.b.c in Model2Ui the path grows
     * [I0], then [I0, I0.b], then [I0, I0.b, I0.b.c], written as (I0.b && I0.b.c). In Ui2Model the
     * final .c instead becomes I0.setProp.call(I0.b, 'c', this.parent.getExpr('attr'), I0, this).
     * A final suffix with arguments emits an invoke call on the guarded owner instead.
     */
    private void compile(AstDotSuffix node) throws SourceException {
        String name = node.getImage();
        String instanceExpr;
        if (!isLastChild(node)) {
            String last = modelInstanceExpr.get(modelInstanceExpr.size() - 1);
            modelInstanceExpr.add(last + "." + name);
        } else if (node.jjtGetNumChildren() > 0) {
            instanceExpr = serializeGuardedInstanceExpr(modelInstanceExpr);
            builder.append(instanceExpr)
                    .append(".invoke('").append(name).append("', ")
                    .append(instanceExpr).append(".").append(name).append(", ")
                    .append(modelInstance).append(", this");
            // Set so that the first method argument gets a ", " after the fixed leading arguments.
            comma = true;
            compileChildren(node);
            comma = false;
            builder.append(")");
        } else {
            if (mode == Mode.Ui2Model) {
                instanceExpr = serializeGuardedInstanceExpr(modelInstanceExpr);
                builder.append(modelInstance).append(".setProp.call(")
                        .append(instanceExpr).append(", '")
                        .append(name).append("', ")
                        .append("this.parent.getExpr('")
                        .append(attrName)
                        .append("'), ")
                        .append(modelInstance).append(", this)");
            } else {
                String last = modelInstanceExpr.get(modelInstanceExpr.size() - 1);
                modelInstanceExpr.add(last + "." + name);
                builder.append(serializeGuardedInstanceExpr(modelInstanceExpr));
            }
        }
    }

    /**
     * The subscript is compiled into its own buffer, with the path and root saved, so identifiers
     * inside it do not disturb the outer path. It still adds names to the shared instances list.
     * The three cases then mirror the dot suffix, using [subExpr] and the subscript code as the
     * member key. For example, a[b] in Model2Ui gives path [I0, I0[I1]], written as I0[I1].
     */
    private void compile(AstBracketSuffix node) throws SourceException {
        String subExpr;
        String instanceExpr;
        pushState();
        builder = new StringBuilder();
        compile(node.jjtGetChild(0));
        subExpr = builder.toString();
        popState();

        if (!isLastChild(node)) {
            String last = modelInstanceExpr.get(modelInstanceExpr.size() - 1);
            modelInstanceExpr.add(last + "[" + subExpr + "]");
        } else if (node.jjtGetNumChildren() > 1) {
            instanceExpr = serializeGuardedInstanceExpr(modelInstanceExpr);
            builder.append(instanceExpr)
                    .append(".invoke(").append(subExpr).append(", ")
                    .append(instanceExpr).append("[").append(subExpr).append("], ")
                    .append(modelInstance).append(", this");
            comma = true;
            compileChildren(node, 1, node.jjtGetNumChildren());
            builder.append(")");
            comma = false;
        } else {
            if (mode == Mode.Ui2Model) {
                instanceExpr = serializeGuardedInstanceExpr(modelInstanceExpr);
                builder.append(modelInstance).append(".setProp.call(")
                        .append(instanceExpr).append(", ")
                        .append(subExpr)
                        .append(", this.parent.getExpr('")
                        .append(attrName)
                        .append("'), ")
                        .append(modelInstance).append(", this)");
            } else {
                String last = modelInstanceExpr.get(modelInstanceExpr.size() - 1);
                modelInstanceExpr.add(last + "[" + subExpr + "]");
                builder.append(serializeGuardedInstanceExpr(modelInstanceExpr));
            }
        }
    }

    /**
     * The prefix is resolved through mapPrefixInScope, and an unmapped prefix raises a
     * RuntimeException naming prefix:localName. Arguments are comma-joined, argument lists with no
     * children are skipped, and this and module are always appended last. For example, f(x) with
     * no prefix gives f(this.instances[0], this, module).
     */
    private void compile(AstFunction node) throws SourceException {
        String uri = null;
        String prefix = node.getPrefix();
        if (prefix != null && prefix.length() > 0) {
            uri = elementNode.mapPrefixInScope(prefix);
            if (uri == null) {
                throw new RuntimeException("Unable to map prefix in " + node.getPrefix() + ":" + node.getLocalName());
            }
        }

        // Functions from another namespace are qualified by the module's parameter name, e.g.
        // module a.b-c gives a_b__c.fn(.
        if (uri != null && !uri.equals(elementNode.getTargetNamespace().getNamespaceUri()) && tree != null) {
            Namespace ns =
                    tree.getNamespaceFromUri(uri, true);
            builder.append(ns.getNameAsParameter()).append(".");
        }

        builder.append(node.getLocalName()).append("(");

        // Cleared so that the first argument gets no separator.
        comma = false;

        for (int i = 0; i < node.jjtGetNumChildren(); ++i) {
            builder.append(comma ? ", " : "");
            Node child = node.jjtGetChild(i);
            if (child instanceof AstMethodArguments) {
                if (((AstMethodArguments) child).jjtGetNumChildren() != 0) {
                    compile(child);
                    comma = true;
                }
            } else {
                compile(child);
                comma = true;
            }
        }

        // A separator before the trailing this and module is added only if at least one argument
        // was written.
        builder.append(comma ? ", " : "");
        builder.append("this, module)");

        comma = false;
    }

    /**
     * Handles text mixed with embedded expressions, e.g. Hi ${name} becomes 'Hi ' +
     * this.instances[0], joined with JavaScript string concatenation. An empty composite gives ''.
     */
    private void compile(AstCompositeExpression node) throws SourceException {
        int n;
        assert (mode == Mode.Model2Ui);
        n = node.jjtGetNumChildren();
        if (n == 0) {
            builder.append("''");
        } else {
            for (int i = 0; i < n; ++i) {
                initialize(Mode.Model2Ui); // textNode binding expr compiles always to model2Ui
                compile(node.jjtGetChild(i));
                if (i != node.jjtGetNumChildren() - 1) {
                    builder.append(" + ");
                }
            }
        }
    }

    /**
     * Produces a single-quoted JavaScript string. Backslashes are escaped first, so the
     * backslashes added by the later replacements are not doubled. For example, a'b becomes
     * 'a\'b'.
     */
    private void compile(AstLiteralExpression node) {
        builder.append("'").append(node.getImage().replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r")).append("'");
    }

    private void compile(AstMethodArguments node) throws SourceException {
        for (int i = 0; i < node.jjtGetNumChildren(); ++i) {
            builder.append(comma ? ", " : "");
            compile(node.jjtGetChild(i));
            comma = true;
        }
    }

    /**
     * Number and string tokens are appended as their source image, without change.
     */
    private void compile(AstInteger node) {
        builder.append(node.getImage());
    }

    private void compile(AstFloatingPoint node) {
        builder.append(node.getImage());
    }

    private void compile(AstString node) {
        builder.append(node.getImage());
    }

    private void compile(AstTrue node) {
        builder.append("true");
    }

    private void compile(AstFalse node) {
        builder.append("false");
    }

    private void compile(AstNull node) {
        builder.append("null");
    }

    /**
     * Parentheses around the operand keep the source's grouping when the operator is applied.
     */
    private void compile(AstNot node) throws SourceException {
        builder.append("!(");
        compile(node.jjtGetChild(0));
        builder.append(")");
    }

    private void compile(AstNegative node) throws SourceException {
        builder.append("-(");
        compile(node.jjtGetChild(0));
        builder.append(")");
    }

    /**
     * Wraps the inline isEmpty function and calls it on the operand. null or undefined, zero
     * length, or an object with no own enumerable keys all count as empty.
     */
    private void compile(AstEmpty node) throws SourceException {
        builder.append("(").append(isEmpty).append(")(");
        compile(node.jjtGetChild(0));
        builder.append(")");
    }

    /**
     * Becomes a parenthesized JavaScript conditional: (cond ? a : b).
     */
    private void compile(AstChoice node) throws SourceException {
        builder.append("(");
        compile(node.jjtGetChild(0));
        builder.append(" ? ");
        compile(node.jjtGetChild(1));
        builder.append(" : ");
        compile(node.jjtGetChild(2));
        builder.append(")");
    }

    /**
     * Both operands are wrapped in one pair of parentheses, with the mapped operator between them.
     */
    private void compile(BooleanNode node) throws SourceException {
        builder.append("(");
        compile(node.jjtGetChild(0));
        builder.append(nodeToOperator.get(node.getClass()));
        compile(node.jjtGetChild(1));
        builder.append(")");
    }

    /**
     * For +, both operands go through parseFloat, so string values from the UI add numerically
     * rather than concatenate: '2' + '3' gives 5. The other operators use the mapped JavaScript
     * operator directly.
     */
    private void compile(ArithmeticNode node) throws SourceException {
        if (node instanceof AstPlus) {
            builder.append("(parseFloat(");
            compile(node.jjtGetChild(0));
            builder.append(") + parseFloat(");
            compile(node.jjtGetChild(1));
            builder.append("))");
        } else {
            builder.append("(");
            compile(node.jjtGetChild(0));
            builder.append(nodeToOperator.get(node.getClass()));
            compile(node.jjtGetChild(1));
            builder.append(")");
        }
    }

    /**
     * Returns true when the node is its parent's final child. A node with no parent counts as not
     * last. Suffixes use this to tell whether more path steps follow.
     */
    private static boolean isLastChild(Node node) {
        Node parent = node.jjtGetParent();
        if (parent != null) {
            int n = parent.jjtGetNumChildren();
            return parent.jjtGetChild(n - 1) == node;
        }
        return false;
    }

    /**
     * Finds the node among its parent's children by identity and returns the next child. Returns
     * null when the node is last or has no parent.
     */
    private static Node getNextSibling(Node node) {
        Node parent = node.jjtGetParent();
        if (parent != null) {
            int n = parent.jjtGetNumChildren();
            for (int i = 0; i < n; ++i) {
                if (node == parent.jjtGetChild(i)) {
                    return i < n - 1 ? parent.jjtGetChild(i + 1) : null;
                }
            }
        }
        return null;
    }

    /**
     * Joins the sub-paths of a nested expr with {@code &&} so that each step is checked before
     * the next one is accessed; the first element is dropped once there is a second one, and the
     * result is parenthesized when more than two elements are present.
     *
     * @param exprs the sub-paths of the expr, shortest first
     * @return the guarded expr string
     */
    private static String serializeGuardedInstanceExpr(List<String> exprs) {
        // For example, [r, r.a, r.a.b] gives (r.a && r.a.b), [r, r.a] gives r.a, and [r] gives r.
        StringBuilder sb = new StringBuilder();
        int n = exprs.size();
        for (int i = 0; i < n; ++i) {
            String e = exprs.get(i);
            switch (i) {
                case 0:
                    sb.append(e);
                    break;
                case 1:
                    sb.setLength(0);
                    if (n > 2) {
                        sb.append("(");
                    }
                    sb.append(e);
                    break;
                default:
                    sb.append(" && ").append(e);
                    break;
            }
        }
        if (n > 2) {
            sb.append(")");
        }
        return sb.toString();
    }

    /**
     * Indentation width for generated lines. It persists across compile calls and never drops
     * below 4.
     */
    private int indent = 4;

    /**
     * Adds numSpaces, which may be negative, and raises any result below 4 to 4.
     */
    public void indent(int numSpaces) {
        indent += numSpaces;
        if (indent < 4) {
            indent = 4;
        }
    }

    /**
     * Formats an empty string right-aligned to the indentation width, e.g. width 8 gives a newline
     * followed by 8 spaces.
     */
    protected String indent() {
        return "\n" + String.format("%1$" + indent + "s", "");
    }

    /**
     * True only when the node is directly followed by a dot or bracket suffix.
     */
    private static boolean inDotOrBracketExpr(Node node) {
        Node sibling = getNextSibling(node);
        return sibling instanceof AstDotSuffix || sibling instanceof AstBracketSuffix;
    }
}
