package com.lorlanix.ui.components

import kotlin.math.roundToInt

/**
 * Evaluates a typed number field as arithmetic: + - * / and parentheses over decimal numbers,
 * e.g. "3*128" gives 384.0 and "(500+2)/2" gives 251.0. Blank or malformed input, and a result
 * that is not finite (division by zero), give null.
 */
fun evalArithmeticExpr(text: String): Double? {
    val parser = ExprParser(text.filterNot { it.isWhitespace() })
    val value = runCatching { parser.sum() }.getOrNull() ?: return null
    return value.takeIf { parser.atEnd() && it.isFinite() }
}

/** [evalArithmeticExpr], rounded to the nearest whole number. */
fun evalArithmeticExprInt(text: String): Int? = evalArithmeticExpr(text)?.roundToInt()

/** Recursive descent over sum := product (('+'|'-') product)*, product := factor (('*'|'/') factor)*. */
private class ExprParser(private val s: String) {
    private var pos = 0

    fun atEnd() = pos == s.length

    fun sum(): Double {
        var v = product()
        while (pos < s.length && (s[pos] == '+' || s[pos] == '-')) {
            v = if (s[pos++] == '+') v + product() else v - product()
        }
        return v
    }

    private fun product(): Double {
        var v = factor()
        while (pos < s.length && (s[pos] == '*' || s[pos] == '/')) {
            v = if (s[pos++] == '*') v * factor() else v / factor()
        }
        return v
    }

    private fun factor(): Double {
        require(pos < s.length)
        return when (s[pos]) {
            '-' -> { pos++; -factor() }
            '+' -> { pos++; factor() }
            '(' -> { pos++; sum().also { require(pos < s.length && s[pos] == ')'); pos++ } }
            else -> {
                val start = pos
                while (pos < s.length && (s[pos].isDigit() || s[pos] == '.')) pos++
                s.substring(start, pos).toDouble()
            }
        }
    }
}
