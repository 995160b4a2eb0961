package app.ui

/** Intent extra names and their values. */
object Extras {
    /** GoProActivity's opening tab; callers put "plan_type" = "coin" or "vip". */
    const val KEY_SOURCE_TAB = "plan_type"
    const val SOURCE_COINS = "coin"
    const val SOURCE_VIP = "vip"
    /** The VIP tab without the tab bar. */
    const val SOURCE_VIP_ONLY = "vip_only"
}
