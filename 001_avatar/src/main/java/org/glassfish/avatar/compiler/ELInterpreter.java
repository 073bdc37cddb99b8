/*
 * Evaluates boolean EL expressions whose free variables are compile-time options. Variables are
 * resolved by a context whose mapper turns each option value into a string literal expression; it
 * supplies no resolver or function mapper. evaluateExpr maps any ELException, including one for an
 * unbound variable, to false.
 */
package org.glassfish.avatar.compiler;

import javax.el.ELContext;
import javax.el.ELException;
import javax.el.ELResolver;
import javax.el.ExpressionFactory;
import javax.el.FunctionMapper;
import javax.el.ValueExpression;
import javax.el.VariableMapper;

import org.glassfish.avatar.Options;

/**
 * An EL expression evaluator that inlines the avatar compile-time variables, aka. options, in the
 * expression itself.
 *
 */
public class ELInterpreter {

    /**
     * Each call to getVariableMapper builds a new mapper that reads the enclosing instance's
     * options and factory.
     */
    private class OptionsELContext extends ELContext {

        @Override
        public ELResolver getELResolver() {
            return null;
        }

        @Override
        public FunctionMapper getFunctionMapper() {
            return null;
        }

        @Override
        public VariableMapper getVariableMapper() {
            return new VariableMapper() {
                @Override
                public ValueExpression resolveVariable(String var) {
                    // A known option becomes a quoted string literal expression, so variables
                    // always evaluate as strings; e.g. an option valued true yields #{'true'}. An
                    // unknown variable raises an ELException.
                    String value = opts.get(var);
                    if (value != null) {
                        return ef.createValueExpression(OptionsELContext.this, "#{'" + value + "'}", String.class);
                    } else {
                        throw new ELException("Unbound variable '" + var + "'");
                    }
                }

                @Override
                public ValueExpression setVariable(String name, ValueExpression ve) {
                    throw new UnsupportedOperationException("Not supported yet.");
                }
            };
        }
    }

    private final ExpressionFactory ef;
    private final Options opts;
    private final OptionsELContext ctx;

    public ELInterpreter(Options opts) {
        this.opts = opts;
        ef = ExpressionFactory.newInstance();
        ctx = new OptionsELContext();
    }

    /**
     * Coerces the result to Boolean and returns true only when it equals Boolean.TRUE. Parse,
     * lookup or coercion failures reported as ELException give false.
     */
    public boolean evaluateExpr(String expr) {
        try {
            ValueExpression ve = ef.createValueExpression(ctx, expr, Boolean.class);
            return ve.getValue(ctx).equals(Boolean.TRUE);
        } catch (ELException e) {
            return false;
        }
    }
}
