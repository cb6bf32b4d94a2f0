package com.example.jordanaivoice.ui.screens

/**
 * Content-type function that ignores its item and always returns null.
 */
internal object ChatScreenItemsNullContentType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
