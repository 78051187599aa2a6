/*
 * Splits a byte array into named tokens for expressions that compare identifiers with integer,
 * boolean or quoted-string literals and join comparisons with logical operators. `parse` runs a
 * table-driven state machine whose static arrays encode, per state, sorted single bytes and byte
 * ranges, the transition each one selects and the action lists fired on entry, on transitions and
 * at end of input. Each time an action recognises a token, the bytes between the token start and
 * end offsets are appended to a `ParseResult`, whose two lists stay index-aligned.
 * `ExpressionEvaluator` reads those lists back as parallel type and value arrays.
 */
package com.cyrevik.androidsdk.expression;

import java.util.ArrayList;
import java.util.List;

public class ExpressionParser {

  /**
   * Packed action lists: each list starts with its length, followed by that many action codes; the
   * pre, post and transition action tables store offsets into this array.
   */
  private static final byte ruleActions[] = build_ruleActions();
  /**
   * Per state, the index in `charRanges` where that state's single bytes start; its range pairs
   * follow directly after them.
   */
  private static final short ruleOffsets[] = build_ruleOffsets();
  /**
   * Per state: first the single bytes in ascending order, then low/high pairs, each searched by
   * binary search in `parse`.
   */
  private static final char charRanges[] = build_charRanges();
  /**
   * Number of single bytes listed for each state.
   */
  private static final byte singleCharCounts[] = build_singleCharCounts();
  /**
   * Number of low/high pairs listed for each state, not the number of chars, which is twice as
   * many.
   */
  private static final byte charRangeCounts[] = build_charRangeCounts();
  /**
   * Per state, base index into `nextStates`; a match at key k maps to base + k, and no match maps
   * to base + singles + pairs, one slot past the last key.
   */
  private static final short rangeBases[] = build_rangeBases();
  /**
   * Maps the slot found from `rangeBases` to a transition index used with `transitionTargets` and
   * `stateActions`.
   */
  private static final byte nextStates[] = build_nextStates();
  /**
   * Target state for each transition index.
   */
  private static final byte transitionTargets[] = build_transitionTargets();
  /**
   * Offset in `ruleActions` of the actions to run when each transition is taken; zero skips them.
   */
  private static final byte stateActions[] = build_stateActions();
  /**
   * Offset in `ruleActions` of actions run after a transition into each state.
   */
  private static final byte preActions[] = build_preActions();
  /**
   * Offset in `ruleActions` of actions run for a state before its next input byte is looked up.
   */
  private static final byte postActions[] = build_postActions();
  /**
   * Per state, the end-of-input transition index plus one, so zero means the state has none.
   */
  private static final short eofTransitions[] = build_eofTransitions();


    /**
     * Token list built by `parse`; `names[i]` is the token kind and `values[i]` the matching text,
     * so both lists must be appended together.
     */
    public static class ParseResult {
        public List<String> names = new ArrayList<String>();;
        public List<String> values = new ArrayList<String>();;

        /**
         * Copies the half-open range [start, end) of `data` into a new String decoded with the
         * platform default charset; for example start 2 and end 5 gives a three-byte token.
         */
        public void addToken(String name, byte[] data, int start, int end) {
            byte[] token = new byte[end - start];
            System.arraycopy(data, start, token, 0, end - start);

            names.add(name);
            values.add(new String(token));
        }
    }

    public static ParseResult parse(byte [] expression) {
        // State 0 is the error state: reaching it ends the scan, and the tokens emitted so far are
        // returned.
        int rejectState = 0;

        // Selects which stage of the loop runs next: 0 checks for end or reject, 1 looks up a
        // transition for the current byte, 3 applies a known transition, 4 jumps to end-of-input
        // handling, and 5 returns.
        int startState = 0;
        int transition = 0;
        // Kind of the longest token matched so far, held until action 18 decides to emit it.
        int resultFact = 0;
        // Start offset of the token being scanned; -1 when none is open.
        int token = -1;
        // End offset, exclusive, of the last accepted match; actions 17 and 18 rewind the scan to
        // it.
        int mark = -1;

        int ptr = 0;
        int end = expression.length;
        // Used at end of input to tell a real end from a rewound position.
        int endPtr = end;
        ParseResult result = new ParseResult();
        // initial scanner state
        int state = 5;

        for (;;) {
            // Breaking out of this block skips the per-byte bookkeeping and goes straight to
            // end-of-input handling.
            atEnd: {
                switch (startState) {
                    case 0:
                        // Empty input lands here at once, so the result stays empty unless the
                        // start state has an end-of-input transition.
                        if (ptr == end)
                        {
                            startState = 4;
                            continue;
                        }
                        if (state == rejectState)
                        {
                            startState = 5;
                            continue;
                        }
                        // falls through

                    case 1: {
                        // Runs the current state's entry actions before its byte is read; action 1
                        // records the current offset as the token start.
                        int postActionPtr = postActions[state];
                        int postActionSize = ruleActions[postActionPtr++];
                        while (postActionSize > 0){
                            postActionSize--;
                            switch (ruleActions[postActionPtr++]){
                                case 1: { // Mark begin of token
                                    token = ptr;
                                    break;
                                }
                            }
                        }

                        // find the transition for the current input byte
                        int stateIndex = ruleOffsets[state];
                        // Starts from the state's base slot; a match adds the key's index, and a
                        // miss in both searches adds the counts of both groups, selecting the
                        // default slot.
                        transition = rangeBases[state];
                        match: {
                            if (singleCharCounts[state] > 0)
                            {
                                // Binary search over the sorted single bytes; for example, with
                                // three of them, r starts at l + 2.
                                int l = stateIndex,
                                        r = l + singleCharCounts[state] - 1,
                                        m = 0;

                                while (r >= l )
                                {
                                    m = l + ((r - l) >> 1);
                                    // A byte is signed in Java, so input bytes above 127 compare
                                    // as negative and sort below every char.
                                    if (expression[ptr] < charRanges[m])
                                    {
                                        r = m - 1;
                                    }
                                    else if (expression[ptr] > charRanges[m])
                                    {
                                        l = m + 1;
                                    }
                                    else
                                    {
                                        // Offset of the matched byte within the single-byte group
                                        // selects its slot.
                                        transition += m - stateIndex;
                                        break match;
                                    }
                                }
                                // Moves past the single bytes so range indices count from the
                                // first pair, and shifts the slot base past them too.
                                stateIndex += singleCharCounts[state];
                                transition += singleCharCounts[state];
                            }
                            if (charRangeCounts[state] > 0)
                            {
                                // r points at the low bound of the last pair; each pair takes two
                                // chars, so charRangeCounts is doubled.
                                int l = stateIndex,
                                        r = l - 2 + (charRangeCounts[state] << 1),
                                        m = 0;

                                while (r >= l )
                                {
                                    // Halves the span and clears the low bit so m always falls on
                                    // a pair's low bound; with l = 10 and r = 16, (6 >> 1) & ~1 is
                                    // 2, so m = 12.
                                    m = l +  (((r - l) >> 1) & ~ 1);

                                    if (expression[ptr] < charRanges[m])
                                    {
                                        // Steps by two because each pair takes two chars.
                                        r = m - 2;
                                    }
                                    else if (expression[ptr] > charRanges[m + 1])
                                    {
                                        l = m + 2;
                                    }
                                    else
                                    {
                                        // Halving turns the char offset into a pair number; the
                                        // pair at offset 4 is pair 2.
                                        transition += (m - stateIndex) >> 1;
                                        break match;
                                    }
                                }

                                // No range matched either, so the slot moves to the default
                                // transition after the ranges.
                                transition += charRangeCounts[state];
                            }
                        }
                        transition = nextStates[transition];
                    }
                    // falls through

                    case 3:
                        // transitionTargets gives the target state; stateActions gives the actions
                        // fired while taking this transition.
                        state = transitionTargets[transition];

                        // Actions fire after `state` has already been updated to the target, but
                        // `ptr` still points at the byte that triggered the transition.
                        if (stateActions[transition] != 0) {
                            // The name is reset for each transition so a kind from an earlier
                            // transition is never reused.
                            String name = "";

                            int actionPtr = stateActions[transition];
                            int actionSize = ruleActions[actionPtr++];
                            while (actionSize > 0){
                                actionSize--;
                                switch (ruleActions[actionPtr++]) {
                                    case 2: { // Mark end of token
                                        // Token ends after the current byte, which belongs to it.
                                        mark = ptr + 1;
                                        break;
                                    }
                                    case 3: { // pending match: `bool_literal`
                                        // Actions 3 to 7 only record which kind the longest match
                                        // so far has; a longer match may still replace it before
                                        // action 18 emits it.
                                        resultFact = 2;
                                        break;
                                    }
                                    case 4: { // pending match: `bool_literal`
                                        resultFact = 3;
                                        break;
                                    }
                                    case 5: { // pending match: `eval_operator`
                                        resultFact = 5;
                                        break;
                                    }
                                    case 6: { // pending match: `and_operator`
                                        resultFact = 8;
                                        break;
                                    }
                                    case 7: { // pending match: `identifier`
                                        resultFact = 9;
                                        break;
                                    }
                                    case 8: { // token = `eval_operator`
                                        // Actions 8 to 11 include the current byte in the token,
                                        // so the end is ptr + 1.
                                        mark = ptr + 1;
                                        name = "eval_operator";
                                        result.addToken(name, expression, token, mark);
                                        break;
                                    }
                                    case 9: { // token = `less_operator`
                                        mark = ptr + 1;
                                        name = "less_operator";
                                        result.addToken(name, expression, token, mark);
                                        break;
                                    }
                                    case 10: { // token = `more_operator`
                                        mark = ptr + 1;
                                        name = "more_operator";
                                        result.addToken(name, expression, token, mark);
                                        break;
                                    }
                                    case 11: { // token = `string`
                                        mark = ptr + 1;
                                        name = "string";
                                        result.addToken(name, expression, token, mark);
                                        break;
                                    }
                                    case 12: { // Mark end of token, no token emitted
                                        mark = ptr + 1;
                                        break;
                                    }
                                    case 13: { // token = `integer_literal`
                                        name = "integer_literal";
                                        // Actions 13 to 16 end the token before the current byte;
                                        // decrementing ptr makes the `++ptr` step later rescan
                                        // that byte as the start of the next token.
                                        result.addToken(name, expression, token, ptr);
                                        mark = ptr--;
                                        break;
                                    }
                                    case 14: { // token = `float_literal`
                                        name = "float_literal";
                                        result.addToken(name, expression, token, ptr);
                                        mark = ptr--;
                                        break;
                                    }
                                    case 15: { // token = `eval_operator`
                                        name = "eval_operator";
                                        result.addToken(name, expression, token, ptr);
                                        mark = ptr--;
                                        break;
                                    }
                                    case 16: { // token = `identifier`
                                        name = "identifier";
                                        result.addToken(name, expression, token, ptr);
                                        mark = ptr--;
                                        break;
                                    }
                                    case 17: { // token = `integer_literal`, rewind to token end
                                        // Rewinds to one before the saved end so the increment
                                        // after this switch resumes at `mark`; with token at 3 and
                                        // mark 6, the token is bytes 3 to 5 and scanning resumes
                                        // at 6.
                                        ptr = mark - 1;
                                        name = "integer_literal";
                                        result.addToken(name, expression, token, mark);
                                        break;
                                    }
                                    case 18: {
                                        // emit the pending match and rewind to its end
                                        switch (resultFact) {
                                            case 3: {
                                                ptr = mark - 1;
                                                name = "bool_literal";
                                                result.addToken(name, expression, token, mark);
                                                break;
                                            }
                                            case 2: {
                                                ptr = mark - 1;
                                                name = "bool_literal";
                                                result.addToken(name, expression, token, mark);
                                                break;
                                            }
                                            case 8: {
                                                ptr = mark - 1;
                                                name = "and_operator";
                                                result.addToken(name, expression, token, mark);
                                                break;
                                            }
                                            case 5: {
                                                ptr = mark - 1;
                                                name = "eval_operator";
                                                result.addToken(name, expression, token, mark);
                                                break;
                                            }
                                            case 9: {
                                                ptr = mark - 1;
                                                name = "identifier";
                                                result.addToken(name, expression, token, mark);
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // Leaves the switch to run pre-actions, the reject check and the advance
                        // to the next byte.
                        break;

                    case 2:
                        break;

                    case 4:
                        // Breaking out of `atEnd` skips the advance and goes to end-of-input
                        // handling with ptr unchanged.
                        break atEnd;

                    // Reached through stage 5 after the error state, so whatever tokens were
                    // emitted before the failure are returned.
                    default: return result;
                }

                // Runs the new state's pre-actions; action 0 clears the token start so the next
                // token's start must be set again.
                int preActionPtr = preActions[state];
                int preActionSize = ruleActions[preActionPtr++];
                while (preActionSize > 0){
                    preActionSize--;
                    switch (ruleActions[preActionPtr++]){
                        case 0: { // Reset begin of token
                            token = -1;
                            break;
                        }
                    }
                }

                // Checked after the actions so a token emitted on the way into the error state is
                // still kept.
                if (state == rejectState)
                {
                    startState = 5;
                    continue;
                }
                // Advances one byte; on reaching the end, control falls out of `atEnd` to the
                // end-of-input check.
                if (++ptr != end) {
                    startState = 1;
                    continue;
                }
            }

            // end of input: take the pending final transition, if any
            if (ptr != endPtr || eofTransitions[state] <= 0) {
                // Returns when a rewind left ptr before the end or the state has no end-of-input
                // transition, ending the scan.
                return result;
            }
            // Subtracts the one that `eofTransitions` adds to each stored index, then applies the
            // transition at stage 3 without reading a byte.
            transition = eofTransitions[state] - 1;
            startState = 3;
        }
    }

    /**
     * Shared pool of action lists addressed by the offset tables; the values are not meant to be
     * edited by hand.
     */
    private static byte[] build_ruleActions() {
        return new byte[] {
                0, 1, 0, 1, 1, 1, 2, 1, 8, 1, 9, 1, 10, 1, 11, 1, 12,
                1, 13, 1, 14, 1, 15, 1, 16, 1, 17, 1, 18, 2, 2, 3, 2, 2, 4,
                2, 2, 5, 2, 2, 6, 2, 2, 7
        };
    }

    /**
     * Values must stay consistent with `charRanges`, `singleCharCounts` and `charRangeCounts`.
     */
    private static short[] build_ruleOffsets() {
        return new short[] {
                0, 0, 6, 13, 15, 17, 41, 44, 46, 54, 61, 62, 71, 80,
                89, 98, 107, 116, 125, 134, 143, 152, 161
        };
    }

    /**
     * Each state's segment must stay sorted for the binary searches in `parse`.
     */
    private static char[] build_charRanges() {
        return new char[] {
                48, 57, 65, 90, 97, 122, 34, 48, 57, 65, 90, 97, 122, 48, 57,
                48, 57, 32, 34, 43, 45, 60, 61, 62, 65, 70, 76, 84,
                95, 97, 102, 108, 116, 9, 13, 48, 57, 66, 90, 98, 122,
                46, 48, 57, 48, 57, 46, 95, 48, 57, 65, 90, 97, 122,
                95, 48, 57, 65, 90, 97, 122, 61, 78, 95, 110, 48, 57,
                65, 90, 97, 122, 68, 95, 100, 48, 57, 65, 90, 97, 122,
                65, 95, 97, 48, 57, 66, 90, 98, 122, 76, 95, 108, 48,
                57, 65, 90, 97, 122, 83, 95, 115, 48, 57, 65, 90, 97,
                122, 69, 95, 101, 48, 57, 65, 90, 97, 122, 73, 95, 105,
                48, 57, 65, 90, 97, 122, 75, 95, 107, 48, 57, 65, 90,
                97, 122, 69, 95, 101, 48, 57, 65, 90, 97, 122, 82, 95,
                114, 48, 57, 65, 90, 97, 122, 85, 95, 117, 48, 57, 65,
                90, 97, 122, 69, 95, 101, 48, 57, 65, 90, 97, 122, 0
        };
    }

    /**
     * Indexed by state number, so its length must match the number of states.
     */
    private static byte[] build_singleCharCounts() {
        return new byte[] {
                0, 0, 1, 0, 0, 16, 1, 0, 2, 1, 1, 3, 3, 3, 3, 3, 3, 3, 3, 3,
                3, 3, 3
        };
    }

    /**
     * Indexed by state number, like `singleCharCounts`.
     */
    private static byte[] build_charRangeCounts() {
        return new byte[] {
                0, 3, 3, 1, 1, 4, 1, 1, 3, 3, 0, 3, 3, 3, 3, 3, 3, 3, 3, 3,
                3, 3, 3
        };
    }

    /**
     * Each base must leave room for one slot per key plus the default slot.
     */
    private static short[] build_rangeBases() {
        return new short[] {
                0, 0, 4, 9, 11, 13, 34, 37, 39, 45, 50, 52, 59, 66, 73, 80,
                87, 94, 101, 108, 115, 122, 129
        };
    }

    /**
     * Indexed by slot; each value must be a valid index into `transitionTargets` and
     * `stateActions`.
     */
    private static byte[] build_nextStates() {
        return new byte[] {
                0, 0, 0, 1, 2, 0, 0, 0, 1, 3, 1, 5, 4, 6, 7, 8,
                8, 10, 11, 12, 13, 15, 16, 17, 14, 13, 15, 16, 17, 6, 9, 14,
                14, 1, 19, 3, 18, 5, 20, 19, 14, 9, 14, 14, 18, 14, 14, 14,
                14, 21, 23, 22, 25, 14, 25, 14, 14, 14, 24, 26, 14, 26, 14,
                14, 14, 24, 27, 14, 27, 14, 14, 14, 24, 28, 14, 28, 14, 14,
                14, 24, 29, 14, 29, 14, 14, 14, 24, 30, 14, 30, 14, 14, 14,
                24, 31, 14, 31, 14, 14, 14, 24, 32, 14, 32, 14, 14, 14, 24,
                33, 14, 33, 14, 14, 14, 24, 34, 14, 34, 14, 14, 14, 24, 35,
                14, 35, 14, 14, 14, 24, 36, 14, 36, 14, 14, 14, 24, 0
        };
    }

    /**
     * Same length as `stateActions`, since both are indexed by transition.
     */
    private static byte[] build_transitionTargets() {
        return new byte[] {
                2, 0, 5, 6, 5, 7, 5, 1, 3, 8, 5, 10, 5, 11, 9, 13,
                17, 20, 5, 4, 5, 5, 5, 5, 5, 12, 9, 14, 15, 16, 9, 18,
                19, 9, 21, 22, 9
        };
    }

    /**
     * Each nonzero entry must be an offset in `ruleActions` where a length-prefixed action list
     * starts.
     */
    private static byte[] build_stateActions() {
        return new byte[] {
                0, 0, 13, 5, 25, 0, 15, 0, 0, 5, 9, 0, 11, 0, 41, 0,
                0, 0, 17, 0, 19, 27, 21, 7, 23, 0, 38, 0, 0, 0, 32, 0,
                0, 35, 0, 0, 29
        };
    }

    /**
     * Indexed by state; each entry is an offset of a length-prefixed list in `ruleActions`.
     */
    private static byte[] build_preActions() {
        return new byte[] {
                0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0
        };
    }

    /**
     * Indexed by state like `preActions`, but read in stage 1 before the byte lookup.
     */
    private static byte[] build_postActions() {
        return new byte[] {
                0, 0, 0, 0, 0, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0
        };
    }

    /**
     * Indexed by state; zero means no end-of-input transition, and other values are a transition
     * index plus one.
     */
    private static short[] build_eofTransitions() {
        return new short[] {
                0, 0, 0, 0, 5, 0, 19, 21, 19, 22, 23, 25, 25, 25, 25,
                25, 25, 25, 25, 25, 25, 25, 25
        };
    }

}
