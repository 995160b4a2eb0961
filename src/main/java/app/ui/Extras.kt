/*
 * Intent keys and values shared by the screens that write and read them; both sides must use the
 * same text, and DialogHelper.showDialog writes "plan_type" and "coin" as literals equal to these.
 */
package app.ui

/** Intent extra names and their values. */
object Extras {
    /** GoProActivity's opening tab; callers put "plan_type" = "coin" or "vip". */
    const val KEY_SOURCE_TAB = "plan_type"
    const val SOURCE_COINS = "coin"
    const val SOURCE_VIP = "vip"
    /** The VIP tab without the tab bar. */
    const val SOURCE_VIP_ONLY = "vip_only"

    /** Where a screen was opened from (GoProActivity: the home screen keeps the default tab). */
    const val EXTRA_SOURCE = "source"
    const val SOURCE_HOME = "home"
    /** The home screen's start: the sign-in's redirect; "Offers" opens the offers tab. */
    const val EXTRA_TARGET = "redirect"
    const val TARGET_OFFERS = "Offers"
}
