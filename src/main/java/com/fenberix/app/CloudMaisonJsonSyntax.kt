/*
 * Checks JSON syntax by hand with one shared cursor and throws IllegalArgumentException at the
 * first error. validate parses exactly one value and then allows only trailing whitespace.
 */
package com.fenberix.app

import org.json.JSONTokener

// Strict JSON syntax check: nesting limited to depth 8, duplicate object keys rejected.
internal class CloudMaisonJsonSyntax(private val raw: String) {
    private var position = 0

    private fun space() { while (position < raw.length && raw[position] in " \t\r\n") position++ }
    /**
     * At the end of input this returns a NUL char, which matches no expected token, so truncated
     * text fails in take or value.
     */
    private fun peek() = space().let { raw.getOrNull(position) ?: '\u0000' }
    private fun take(expected: Char) { require(peek() == expected); position++ }

    fun validate() { value(0); space(); require(position == raw.length) }

    private fun value(depth: Int) {
        // Depth counts enclosing containers: with ten nested arrays the innermost sits at depth 9
        // and fails, while nine pass. A leading char other than a brace, bracket, quote, minus or
        // digit, including t, f or n, reaches the else branch.
        require(depth <= 8); when (peek()) {
            '{' -> {
                position++; val keys = HashSet<String>(); if (peek() == '}') { position += 1; return }
                while (true) {
                    require(peek() == '"'); require(keys.add(string())); take(':')
                    value(depth + 1); if (peek() == '}') { position++; return }
                    take(',')
                }
            }
            '[' -> { position++; if (peek() == ']') { position++; return }; while (true) {
                value(depth + 1); if (peek() == ']') { position++; return }
                take(',')
            } }
            '"' -> string()
            '-', in '0'..'9' -> number()
            else -> throw IllegalArgumentException()
        }
    }

    private fun string(): String {
        // start points at the opening quote, so the substring passed to JSONTokener includes both
        // quotes and decodes to the string value.
        take('"'); val start = position - 1
        while (position < raw.length) when (val char = raw[position++]) {
            '"' -> return JSONTokener(raw.substring(start, position)).nextValue() as String
            '\\' -> { val escaped = raw.getOrNull(position++) ?: throw IllegalArgumentException()
                require(escaped in "\"\\/bfnrtu")
                if (escaped == 'u') repeat(4) { require(raw.getOrNull(position++)?.digitToIntOrNull(16) != null) }
            }
            else -> require(char >= ' ')
        }
        // Input that ends before a closing quote fails.
        throw IllegalArgumentException()
    }

    private fun number() {
        // A leading zero ends the integer part, so in "01" the 1 is left over and fails the
        // caller's comma, bracket or end check.
        if (raw[position] == '-') position++
        when (raw.getOrNull(position)) {
            '0' -> position++
            in '1'..'9' -> while (raw.getOrNull(position) in '0'..'9') position++
            else -> throw IllegalArgumentException()
        }
        // The fraction and the exponent each need at least one digit: "1." and "1e+" fail, while
        // "-0.5e+3" passes.
        if (raw.getOrNull(position) == '.') { position++; digits() }
        if (raw.getOrNull(position) in listOf('e', 'E')) {
            position++; if (raw.getOrNull(position) in listOf('+', '-')) position++; digits()
        }
    }

    private fun digits() {
        val start = position
        while (raw.getOrNull(position) in '0'..'9') position++
        require(position > start)
    }
}
