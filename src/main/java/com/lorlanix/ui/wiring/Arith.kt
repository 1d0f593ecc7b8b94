package com.lorlanix.ui.wiring

/** Tiny recursive-descent arithmetic evaluator. No `eval`. */
internal class Arith(val s: String) {
    /**
     * Cursor into s shared by every parsing method; each step advances it past what it consumed.
     */
    var i = 0
    private fun ws() { while (i < s.length && s[i] == ' ') i++ }
    /**
     * Returns NUL once input is exhausted, which atEnd relies on.
     */
    private fun peek(): Char { ws(); return if (i < s.length) s[i] else '\u0000' }
    fun atEnd(): Boolean = peek() == '\u0000'

    /**
     * Loops instead of recursing, so equal-precedence operators associate left: "2-3-4" gives
     * (2-3)-4 = -5.
     */
    fun expr(): Double {
        var v = term()
        while (true) when (peek()) {
            '+' -> { i++; v += term() }
            '-' -> { i++; v -= term() }
            else -> return v
        }
    }
    /**
     * Binds tighter than expr; a zero divisor yields NaN.
     */
    private fun term(): Double {
        var v = factor()
        while (true) when (peek()) {
            '*' -> { i++; v *= factor() }
            '/' -> { i++; val d = factor(); v = if (d != 0.0) v / d else Double.NaN }
            else -> return v
        }
    }
    /**
     * Unary signs recurse, so "--3" evaluates to 3.
     */
    private fun factor(): Double = when (peek()) {
        '(' -> { i++; val v = expr(); if (peek() == ')') i++; v }
        '+' -> { i++; factor() }
        '-' -> { i++; -factor() }
        else -> number()
    }
    private fun number(): Double {
        ws(); val start = i
        while (i < s.length && (s[i].isDigit() || s[i] == '.')) i++
        require(i != start) { "expected number" }
        return s.substring(start, i).toDouble()
    }
}
