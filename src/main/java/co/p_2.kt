/*
 * Two-parameter function type, contravariant in inputs, invoked through n().
 */
package co

interface p_2<in P1, in P2, R> : kotlin.Function<R> {
    fun n(p1: P1, p2: P2): R
}
