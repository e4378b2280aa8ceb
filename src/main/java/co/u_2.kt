/*
 * Seven-parameter function type that declares no invoke method of its own.
 */
package co

interface u_2<in P1, in P2, in P3, in P4, in P5, in P6, in P7, R> : kotlin.Function<R>
