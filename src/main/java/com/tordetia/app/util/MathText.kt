/*
 * Rewrites LaTeX-style maths as Unicode in passes. Display spans are converted first, then inline
 * dollar spans whose inside looks like maths, then any backslash commands left over. For one span,
 * convert lets commands unwrap wrappers, fractions and roots and map named commands, then maps
 * scripts and strips leftover braces. The object holds no mutable state.
 */
package com.tordetia.app.util

/**
 * Turns LaTeX-style maths in model output into plain text with Unicode symbols: delimiters are
 * dropped, `\frac{a}{b}` becomes `a/b`, `\sqrt{x}` `√x`, `x^{2}` `x²`, `a_1` `a₁`, and named
 * symbols (`\times`, `\leq`, `\pi` ...) their characters. Text without maths is returned as is.
 */
object MathText {
    /**
     * Keys are command names without the backslash. A command missing here is left as typed, and
     * left/right map to nothing, so \left( keeps just the bracket.
     */
    private val SYMBOLS = mapOf(
        "cdot" to "·", "times" to "×", "div" to "÷", "pm" to "±", "mp" to "∓",
        "leq" to "≤", "le" to "≤", "geq" to "≥", "ge" to "≥", "neq" to "≠", "ne" to "≠",
        "approx" to "≈", "equiv" to "≡", "sim" to "∼", "propto" to "∝",
        "to" to "→", "rightarrow" to "→", "leftarrow" to "←", "Rightarrow" to "⇒", "Leftarrow" to "⇐",
        "leftrightarrow" to "↔", "iff" to "⇔", "implies" to "⇒",
        "infty" to "∞", "sum" to "∑", "prod" to "∏", "int" to "∫", "partial" to "∂", "nabla" to "∇",
        "degree" to "°", "circ" to "∘", "in" to "∈", "notin" to "∉", "subset" to "⊂", "subseteq" to "⊆",
        "cup" to "∪", "cap" to "∩", "emptyset" to "∅", "forall" to "∀", "exists" to "∃", "angle" to "∠",
        "perp" to "⊥", "parallel" to "∥", "ldots" to "…", "cdots" to "⋯", "dots" to "…",
        "alpha" to "α", "beta" to "β", "gamma" to "γ", "delta" to "δ", "epsilon" to "ε", "varepsilon" to "ε",
        "zeta" to "ζ", "eta" to "η", "theta" to "θ", "iota" to "ι", "kappa" to "κ", "lambda" to "λ",
        "mu" to "μ", "nu" to "ν", "xi" to "ξ", "pi" to "π", "rho" to "ρ", "sigma" to "σ", "tau" to "τ",
        "upsilon" to "υ", "phi" to "φ", "varphi" to "φ", "chi" to "χ", "psi" to "ψ", "omega" to "ω",
        "Gamma" to "Γ", "Delta" to "Δ", "Theta" to "Θ", "Lambda" to "Λ", "Xi" to "Ξ", "Pi" to "Π",
        "Sigma" to "Σ", "Phi" to "Φ", "Psi" to "Ψ", "Omega" to "Ω",
        "%" to "%", "," to " ", ";" to " ", ":" to " ", "!" to "", "quad" to " ", "qquad" to "  ",
        "left" to "", "right" to "",
    )
    /**
     * Each FROM string is paired by index with its TO string, so both must keep the same length
     * and order.
     */
    private const val SUPER_FROM = "0123456789+-=()ni"
    private const val SUPER_TO = "⁰¹²³⁴⁵⁶⁷⁸⁹⁺⁻⁼⁽⁾ⁿⁱ"
    private const val SUB_FROM = "0123456789+-=()aeoxn"
    private const val SUB_TO = "₀₁₂₃₄₅₆₇₈₉₊₋₌₍₎ₐₑₒₓₙ"

    private val DISPLAY = Regex("""\$\$(.+?)\$\$|\\\[(.+?)\\]|\\\((.+?)\\\)""", RegexOption.DOT_MATCHES_ALL)
    private val INLINE = Regex("""\$([^$\n]+?)\$""")
    /**
     * [^{}]* only matches a body without braces, so nested forms are peeled one level per pass of
     * the loop in commands.
     */
    private val WRAPPER = Regex("""\\(?:text|mathrm|mathbf|mathit|operatorname|textbf|boldsymbol)\{([^{}]*)}""")
    private val FRAC = Regex("""\\[dt]?frac\{([^{}]*)}\{([^{}]*)}""")
    private val SQRT = Regex("""\\sqrt\{([^{}]*)}""")
    /**
     * Group 1 is ^ or _, group 2 the braced body or a single character, and group 3 the inside of
     * the braces: x^{2} gives group 3 "2", while a_1 gives group 2 "1" and an empty group 3.
     */
    private val SCRIPT = Regex("""([\^_])(\{([^{}]*)}|[A-Za-z0-9+\-])""")
    private val COMMAND = Regex("""\\([A-Za-z]+|[%,;:!])""")
    private val MATHY = Regex("""[\\^_{}=]""")

    fun toUnicode(text: String): String {
        if ('\\' !in text && '$' !in text && '^' !in text && '_' !in text) return text
        var s = DISPLAY.replace(text) { m -> convert(m.groupValues.drop(1).firstOrNull { it.isNotEmpty() }.orEmpty()) }
        // A $...$ pair is taken as maths only when its inside looks like maths, so prices stay.
        s = INLINE.replace(s) { m -> if (MATHY.containsMatchIn(m.groupValues[1])) convert(m.groupValues[1]) else m.value }
        // Commands outside any delimiters are still turned into their symbols.
        return if ('\\' in s) commands(s) else s
    }

    private fun convert(math: String): String {
        var s = commands(math)
        s = SCRIPT.replace(s) { m ->
            val body = m.groupValues[3].ifEmpty { m.groupValues[2] }
            val (from, to) = if (m.groupValues[1] == "^") SUPER_FROM to SUPER_TO else SUB_FROM to SUB_TO
            // commands has already turned \circ into ∘, so x^{\circ} arrives as a braced ∘ and
            // becomes the degree sign.
            if (body == "∘" && m.groupValues[1] == "^") "°"
            else if (body.isNotEmpty() && body.all { it in from }) body.map { to[from.indexOf(it)] }.joinToString("")
            else m.groupValues[1] + group(body)
        }
        return s.replace("{", "").replace("}", "").trim()
    }

    private fun commands(math: String): String {
        var s = math
        var before: String
        // Loops until a pass changes nothing. In \frac{\sqrt{2}}{2}, FRAC first fails because its
        // body has braces, SQRT makes \frac{√2}{2}, and the next pass gives (√2)/2.
        do {
            before = s
            s = WRAPPER.replace(s) { it.groupValues[1] }
            s = FRAC.replace(s) { "${group(it.groupValues[1])}/${group(it.groupValues[2])}" }
            s = SQRT.replace(s) { "√" + group(it.groupValues[1]) }
        } while (s != before)
        return COMMAND.replace(s) { m -> SYMBOLS[m.groupValues[1]] ?: m.value }
    }

    /** Longer terms keep their grouping in brackets: `\frac{a+b}{2}` reads `(a+b)/2`. */
    private fun group(term: String): String = if (term.length > 1 && term.any { !it.isLetterOrDigit() && it != '.' }) "($term)" else term
}
