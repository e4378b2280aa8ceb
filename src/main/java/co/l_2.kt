package co

interface l_2<in P1, R> : qn.d_2<R> {
    /**
     * One-argument form; contravariant P1 accepts handlers of supertypes.
     */
    fun c(p1: P1): R
}
