/*
 * Draws one row of the lazy chat list by looking up the message at the row index in the captured
 * list and rendering it as a ChatBubble tied to the view model. The boxed invoke unwraps its
 * Integer arguments and passes them to the primitive overload. That overload uses the change flags
 * to decide whether the row can be skipped, and brackets the drawing with trace events while
 * tracing is on.
 */
package com.example.jordanaivoice.ui.screens;

import androidx.compose.foundation.lazy.LazyItemScope;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

import com.example.jordanaivoice.data.UiChatMessage;
import com.example.jordanaivoice.viewmodel.ChatViewModel;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function4;

// Content of one chat list item: draws a ChatBubble for the message at the given index.
public final class ChatScreenItemsContent implements Function4<LazyItemScope, Integer, Composer, Integer, Unit> {
    private final List<?> items;
    private final ChatViewModel viewModel;

    public ChatScreenItemsContent(List<?> items, ChatViewModel viewModel) {
        this.items = items;
        this.viewModel = viewModel;
    }

    @Override
    public Unit invoke(LazyItemScope scope, Integer index, Composer composer, Integer changedFlags) {
        invoke(scope, index.intValue(), composer, changedFlags.intValue());
        return Unit.INSTANCE;
    }

    public void invoke(LazyItemScope scope, int index, Composer composer, int changedFlags) {
        ComposerKt.sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma");
        // Recomposition flags: which parameters changed since the last composition
        int dirty = changedFlags;
        // When the caller's flags say nothing about scope (bits 0x6) or index (bits 0x30), the
        // composer is asked whether each one changed.
        if ((changedFlags & 0x6) == 0) {
            dirty = (composer.changed(scope) ? 0x4 : 0x2) | changedFlags;
        }
        if ((changedFlags & 0x30) == 0) {
            dirty |= composer.changed(index) ? 0x20 : 0x10;
        }
        // Skipping also needs bit 0x80, which can only come from changedFlags: with changedFlags 0
        // and nothing changed, dirty becomes 0x12, fails the 0x92 test, and the row is drawn.
        if ((dirty & 0x93) == 0x92 && composer.getSkipping()) {
            composer.skipToGroupEnd();
            return;
        }
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(
                    -632812321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)");
        }
        // The cast throws if an item is not a UiChatMessage, and an index outside the list throws
        // as well.
        UiChatMessage message = (UiChatMessage) items.get(index);
        composer.startReplaceGroup(-463122323);
        ComposerKt.sourceInformation(composer, "C*131@5024L110:ChatScreen.kt#dr73zu");
        // The view model's stability value is shifted into the flag slot of ChatBubble's second
        // parameter.
        ChatScreenKt.ChatBubble(message, viewModel, composer, ChatViewModel.$stable << 3);
        composer.endReplaceGroup();
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
    }
}
