package com.cyrevik.androidsdk.expression;

import java.util.Map;

/**
 * Evaluates the token list, from left to right, as identifier, operator, literal, then an optional
 * logical operator followed by the rest, with no precedence between operators.
 */
public class ExpressionEvaluator {
    String[] tokenTypes;
    String[] tokenValues;
    Map<String, ?> context;

    public ExpressionEvaluator(ExpressionParser.ParseResult parseResult, Map<String, ?> context){
        this.context = context;
        this.tokenTypes = parseResult.names.toArray(new String[parseResult.names.size()]);
        this.tokenValues = parseResult.values.toArray(new String[parseResult.values.size()]);
    }

    public boolean evaluate(){
        boolean result = false;

        // Any failure, such as a cast error, a missing context key or a token list that ends too
        // soon, is caught and read as false.
        try {
           result = evaluateIdentifier(0);
        } catch (Exception e){}

        return result;
    }

    /**
     * Only an identifier may begin a clause; anything else makes the clause false.
     */
    public boolean evaluateIdentifier(int current) {
        boolean result = false;
        if (this.tokenTypes.length == current){
            return result;
        }

        switch (tokenTypes[current]){
            case "identifier": {
                // now evaluate the comparison that follows the identifier
                result = evaluateOperator(current + 1, this.tokenValues[current]);
                break;
            }
            default: {
                // something went wrong
                break;
            }
        }

        return result;
    }

    public boolean evaluateOperator(int current, String identifierValue) {
        boolean result = false;
        // no tokens left
        if (this.tokenTypes.length == current){
            return result;
        }

        switch (tokenTypes[current]){
            case "less_operator":
            case "eval_operator":
            case "more_operator": {
                // We should compute the literal and evaluate operator

                result = evaluateLiteral(current + 1, identifierValue, tokenTypes[current]);
                break;
            }

            default: {
                //current token is not an operator
                //nothing to evaluate here
            }
        }

        return result;
    }

    public boolean evaluateLiteral(int current, String identifierValue, String operatorValue) {
        // compare the context value of the identifier with the literal
        boolean result = false;


        switch (tokenTypes[current]){
            case "integer_literal": {
                // We should extract actual value from the context and their type
                Integer actualValue = (Integer) this.context.get(identifierValue);

                if (actualValue != null){
                    switch (operatorValue) {
                        case "eval_operator": {
                            // A literal that cannot be read as an int throws
                            // NumberFormatException, which evaluate() reads as false.
                            result = evaluateLogical(current + 1, actualValue.equals(Integer.valueOf(tokenValues[current])));
                            break;
                        }
                        case "less_operator": {
                            // The left side is less
                            result = evaluateLogical(current + 1, actualValue < Integer.valueOf(tokenValues[current]));
                            break;
                        }
                        case "more_operator": {
                            // The left side is greater
                            result = evaluateLogical(current + 1, actualValue > Integer.valueOf(tokenValues[current]));
                            break;
                        }
                    }
                }

                break;
            }
            case "bool_literal": {
                switch (operatorValue) {
                    case "eval_operator": {
                        Object actualValue = this.context.get(identifierValue);
                        // Reference comparison works because Boolean.valueOf returns the shared
                        // TRUE/FALSE instances; a different Boolean object in the context would
                        // not match.
                        result = evaluateLogical(current + 1, actualValue == Boolean.valueOf(tokenValues[current]));
                        break;
                    }
                }
                break;
            }
            case "string": {
                switch (operatorValue) {
                    case "eval_operator": {
                        Object actualValue = this.context.get(identifierValue);
                        //Remove all quotes
                        String literal = String.valueOf(tokenValues[current]).replace("\"","");
                        // A key missing from the context makes actualValue null, which does not
                        // match the literal.
                        result = evaluateLogical(current + 1, literal.equals(actualValue));
                        break;
                    }
                }
                break;
            }

            default: {
                //current token is not a literal
                //nothing to evaluate here
            }
        }

        return result;
    }

    public boolean evaluateLogical(int current, boolean prevCheckResult) {
        // combine the previous comparison with the rest of the expression
        boolean result = false;

        //If we have nothing else
        if (this.tokenTypes.length == current){
             return prevCheckResult;
        }

        // The right side is evaluated before the operator is known, so there is no short-circuit,
        // and a and b or c is grouped as a and (b or c).
        boolean nextCheckResult = evaluateIdentifier(current + 1);
        switch (tokenTypes[current]) {
            case "or_operator": {
                // if one of the statement is true
                result = prevCheckResult || nextCheckResult;
                break;
            }
            case "and_operator": {
                // if both statements are true
                result = prevCheckResult && nextCheckResult;
                break;
            }
            // An unknown joining token makes the result false even when the left comparison held.
            default: {
                // something went wrong
                break;
            }

        }

        return result;
    }
}
