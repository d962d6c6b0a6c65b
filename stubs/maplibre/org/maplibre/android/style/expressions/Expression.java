// Stand-in for the MapLibre class Expression: an operator and its arguments.
package org.maplibre.android.style.expressions;

public class Expression {
    private final String operator;
    private final Expression[] arguments;

    public Expression(String operator, Expression... arguments) {
        this.operator = operator;
        this.arguments = arguments;
    }

    /**
     * Any value, arrays and Expressions included, becomes a plain literal in this stub, while
     * MapLibre turns an array into an array literal and throws for an Expression.
     */
    public static Expression literal(Object value) {
        return new ExpressionLiteral(value);
    }

    public static Expression get(String key) {
        return new Expression("get", literal(key));
    }

    public static Expression eq(Expression compareOne, Expression compareTwo) {
        return new Expression("==", compareOne, compareTwo);
    }

    public static Expression switchCase(Expression... input) {
        return new Expression("case", input);
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder("[\"").append(operator).append('"');
        for (Expression argument : arguments) b.append(", ").append(argument);
        return b.append(']').toString();
    }

    public static class ExpressionLiteral extends Expression {
        protected final Object literal;

        public ExpressionLiteral(Object literal) {
            super("literal");
            this.literal = literal;
        }

        @Override
        public String toString() {
            return literal instanceof String ? "\"" + literal + "\"" : String.valueOf(literal);
        }
    }
}
