/*
 * Maps a list index to a content type by passing the item at that index to contentType.
 */
package com.example.jordanaivoice.ui.screens

internal class ChatScreenItemsContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
