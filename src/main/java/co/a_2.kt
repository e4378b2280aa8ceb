package co

interface a_2<R> : qn.d_2<R> {
    /**
     * Zero-argument form; d yields R.
     */
    fun d(): R
}
