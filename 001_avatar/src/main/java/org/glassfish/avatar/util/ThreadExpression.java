/*
 * Turns a thread-count setting into a positive integer: either a plain integer, or the word
 * "cores" alone or followed by one of + - * / and a number, applied to the machine's available
 * processors. The constructor evaluates the trimmed text at once and stores the count and any
 * error, so the getters only read fixed state. Any parse or arithmetic failure is caught, leaving
 * a count of 1 and the exception message in the error field, which stays null on success or when
 * no expression is given.
 */
package org.glassfish.avatar.util;

public class ThreadExpression {
    public static final int CORES = Runtime.getRuntime().availableProcessors();

    private static final String CORE_PREFIX = "cores";

    private static final int DEFAULT_THREAD_COUNT = 1;

    private final String description;
    private final String expression;
    private final int count;
    private final String error;


    public ThreadExpression(String description, String expression) {
        this.description = description;
        // The raw argument is tested for null below, but evaluate reads this trimmed field, so
        // leading or trailing spaces never reach the parsers.
        this.expression = expression == null ? null : expression.trim();
        int count = DEFAULT_THREAD_COUNT;
        String error = null;
        if (expression != null) {
            try {
                count = evaluate();
                error = null;
            } catch (Exception e) {
                count = DEFAULT_THREAD_COUNT;
                error = e.getMessage();
            }
        }
        this.count = count;
        this.error = error;
    }

    public int getCount() {
        return count;
    }

    public String getError() {
        return error;
    }

    /**
     * With 8 cores, "cores / 3" gives 8/3 = 2.67, rounded to 3, and "cores - 10" gives -2, raised
     * to 1 by the final clamp.
     */
    private int evaluate() throws Exception {
        int result = DEFAULT_THREAD_COUNT;
        if (expression != null) {
            if (expression.startsWith(CORE_PREFIX)) {
                String expr = expression.substring(CORE_PREFIX.length()).trim();
                if (expr.length() > 0) {
                    char operator = expr.charAt(0);
                    // The operand is parsed before the operator is checked, so "cores %" reports a
                    // float error rather than an unsupported operator.
                    float operand = parseThreadsFloat(expr.substring(1).trim());
                    switch (operator) {
                        case '+':
                            result = Math.round(CORES + operand);
                            break;
                        case '-':
                            result = Math.round(CORES - operand);
                            break;
                        case '*':
                            result = Math.round(CORES * operand);
                            break;
                        case '/':
                            if (operand == 0) {
                                // fail throws, so the division below only runs with a non-zero
                                // operand.
                                fail("Division by zero", expression);
                            }
                            result = Math.round(CORES / operand);
                            break;
                        default:
                            fail("Unsupported operator", expression);
                    }
                } else {
                    result = CORES;
                }
            } else {
                result = parseThreadsInt(expression);
            }
            // Both the integer and the cores branches pass through this clamp, so zero or negative
            // results become 1.
            if (result < 1) {
                result = 1;
            }
        }
        return result;
    }

    private void fail(String prefix, String message) throws Exception {
        throw new Exception(prefix + " for " + description + ": " + message);
    }

    private int parseThreadsInt(String threadExpr) throws Exception {
        try {
            return Integer.parseInt(threadExpr);
        } catch (Exception e) {
            fail("Illegal value (integer expected)", expression);
        }
        // Never reached, because fail always throws; the return only lets the method end with a
        // value.
        return DEFAULT_THREAD_COUNT;
    }

    private float parseThreadsFloat(String number) throws Exception {
        try {
            return Float.parseFloat(number);
        } catch (Exception e) {
            fail("Illegal value (float expected)", number + " in " + expression);
        }
        return DEFAULT_THREAD_COUNT;
    }
}
