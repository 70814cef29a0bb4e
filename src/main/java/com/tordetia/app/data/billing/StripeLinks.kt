package com.tordetia.app.data.billing

/**
 * Where each plan's checkout starts.
 *
 * TORDETIA_STRIPE_* environment variables, when set to an https:// URL,
 * override the built-in links.
 */
object StripeLinks {

    /** The Free tier needs no payment, so it has no link. */
    private const val PLUS = "https://buy.stripe.com/PLUS_PAYMENT_LINK_ID"
    private const val PRO = "https://buy.stripe.com/PRO_PAYMENT_LINK_ID"
    private const val ULTRA = "https://buy.stripe.com/ULTRA_PAYMENT_LINK_ID"

    /**
     * Used only when TORDETIA_PAYMENTS is unset; a set value is trimmed and lowercased first, so "
     * ON " also keeps payments open.
     */
    private const val PAYMENTS_OPEN = true

    /**
     * A blank or non-https value counts as unset, so the built-in link is used instead.
     */
    private fun env(name: String): String? =
        System.getenv(name)?.trim()?.takeIf { it.startsWith("https://") }

    fun forPlan(plan: Plan): String? = when (plan) {
        Plan.FREE -> null
        Plan.PLUS -> env("TORDETIA_STRIPE_PLUS_LINK") ?: PLUS
        Plan.PRO -> env("TORDETIA_STRIPE_PRO_LINK") ?: PRO
        Plan.ULTRA -> env("TORDETIA_STRIPE_ULTRA_LINK") ?: ULTRA
    }

    // Stripe's customer portal.
    fun portal(): String =
        env("TORDETIA_STRIPE_PORTAL_LINK") ?: PORTAL

    private const val PORTAL = "https://billing.stripe.com/p/login/PORTAL_LOGIN_ID"

    // Payments are open by default. When TORDETIA_PAYMENTS is set, only "on"
    // keeps them open.
    val paymentsOpen: Boolean get() =
        System.getenv("TORDETIA_PAYMENTS")?.trim()?.lowercase()?.let { it == "on" } ?: PAYMENTS_OPEN
}
