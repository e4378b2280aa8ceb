/*
 * Three-parameter function type, contravariant in inputs, invoked through i().
 */
package co

interface q_2<in P1, in P2, in P3, R> : kotlin.Function<R> {
    fun i(p1: P1, p2: P2, p3: P3): R
}
