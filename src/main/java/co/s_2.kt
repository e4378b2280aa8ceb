/*
 * Five-parameter function type that declares no invoke method of its own.
 */
package co

interface s_2<in P1, in P2, in P3, in P4, in P5, R> : kotlin.Function<R>
