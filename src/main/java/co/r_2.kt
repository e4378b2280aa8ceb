/*
 * Four-parameter function type, contravariant in inputs, invoked through j().
 */
package co

interface r_2<in P1, in P2, in P3, in P4, R> : kotlin.Function<R> {
    fun j(p1: P1, p2: P2, p3: P3, p4: P4): R
}
