/*
 * One-parameter function type, contravariant in P1, invoked through c().
 */
package co

interface l_2<in P1, R> : kotlin.Function<R> {
    fun c(p1: P1): R
}
