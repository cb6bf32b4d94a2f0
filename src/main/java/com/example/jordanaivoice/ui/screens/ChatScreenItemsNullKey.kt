package com.example.jordanaivoice.ui.screens

/**
 * Key function that ignores its item and always returns null.
 */
internal object ChatScreenItemsNullKey : Function1<Any?, Nothing?> {
    override fun invoke(p1: Any?): Nothing? = null
}
