/*
 * Creates Store instances bound to the given Context; each createStore call returns a new Store.
 */
package app.factory

import android.content.Context
import app.store.Store

internal class StoreFactory(private val context: Context) {

    fun createStore(): Store {
        return Store(context)
    }

    companion object {

        fun create(context: Context): StoreFactory {
            return StoreFactory(context)
        }
    }
}
