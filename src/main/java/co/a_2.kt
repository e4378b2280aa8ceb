/*
 * Function type with no parameters, invoked through d() returning R.
 */
package co

interface a_2<R> : kotlin.Function<R> {
    fun d(): R
}
