/*
 * Holds one composable lambda for each chat screen icon, button label and dialog text, each
 * created once when the object is first accessed and kept for reuse. Every field hands a block
 * defined elsewhere to composableLambdaInstance with its own integer key and tracked = false, then
 * casts the result to the call shape its users need. Function2<Composer, Int, Unit> fields take no
 * receiver, while Function3<RowScope, Composer, Int, Unit> fields run with a RowScope receiver as
 * row content. Some blocks appear in more than one field, but each field still gets a separate key
 * and instance.
 */
package com.dranozo.messenger.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * The backquoted name contains a dollar sign, so Kotlin code can refer to it only with the
 * backquotes; every field is internal, so only code in the same module reads them.
 */
object `ComposableSingletons$ChatScreenKt` {
    /**
     * The 26 keys in this object are all different integer literals, so no two fields share a key
     * even when they wrap the same block. The as cast gives the no-receiver shape, a Composer plus
     * an Int.
     */
    internal val lambda_1: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1419584209,
        tracked = false,
        ChatScreenDownIcon
    ) as Function2<Composer, Int, Unit>

    internal val lambda_2: Function2<Composer, Int, Unit> = composableLambdaInstance(
        517658268,
        tracked = false,
        ChatScreenPreviousIcon
    ) as Function2<Composer, Int, Unit>

    internal val lambda_3: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1463609136,
        tracked = false,
        ChatScreenSearchIcon
    ) as Function2<Composer, Int, Unit>

    internal val lambda_4: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -702016103,
        tracked = false,
        ChatScreenCallIcon
    ) as Function2<Composer, Int, Unit>

    internal val lambda_5: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1111761587,
        tracked = false,
        ChatScreenNextIcon
    ) as Function2<Composer, Int, Unit>

    internal val lambda_6: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1888876074,
        tracked = false,
        ChatScreenPinnedIcon
    ) as Function2<Composer, Int, Unit>

    internal val lambda_7: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -962626073,
        tracked = false,
        ChatScreenCancelReplyIcon
    ) as Function2<Composer, Int, Unit>

    internal val lambda_8: Function2<Composer, Int, Unit> = composableLambdaInstance(
        69895271,
        tracked = false,
        ChatScreenCancelEditIcon
    ) as Function2<Composer, Int, Unit>

    internal val lambda_9: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -1882641954,
        tracked = false,
        ChatScreenAttachIcon
    ) as Function2<Composer, Int, Unit>

    /**
     * Unlike the icon fields, this one is converted through uncheckedCast rather than as, and its
     * label is passed in directly, without rowPiece.
     */
    internal val lambda_10: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -561418137,
        tracked = false,
        ChatScreenDeleteForMeLabel
    ).let(::uncheckedCast)

    /**
     * ChatScreenCancelLabel is first passed through rowPiece; lambda_13 and lambda_20 wrap the
     * same label in the same way under other keys.
     */
    internal val lambda_11: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        1726421190,
        tracked = false,
        rowPiece(ChatScreenCancelLabel)
    ).let(::uncheckedCast)

    internal val lambda_12: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -715792053,
        tracked = false,
        ChatScreenSendIcon
    ) as Function2<Composer, Int, Unit>

    internal val lambda_13: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        329651620,
        tracked = false,
        rowPiece(ChatScreenCancelLabel)
    ).let(::uncheckedCast)

    /**
     * Same pattern as lambda_11, but over ChatScreenCloseLabel, which lambda_16 also wraps under
     * another key.
     */
    internal val lambda_14: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        1269259932,
        tracked = false,
        rowPiece(ChatScreenCloseLabel)
    ).let(::uncheckedCast)

    internal val lambda_15: Function2<Composer, Int, Unit> = composableLambdaInstance(
        315923637,
        tracked = false,
        ChatScreenMicIcon
    ) as Function2<Composer, Int, Unit>

    internal val lambda_16: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -1830330683,
        tracked = false,
        rowPiece(ChatScreenCloseLabel)
    ).let(::uncheckedCast)

    internal val lambda_17: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -1318984756,
        tracked = false,
        ChatScreenDeleteMessageText
    ) as Function2<Composer, Int, Unit>

    /**
     * ChatScreenDeleteLabel and ChatScreenSendLabel below skip rowPiece yet still end up typed
     * with a RowScope receiver.
     */
    internal val lambda_18: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -1844580828,
        tracked = false,
        ChatScreenDeleteLabel
    ).let(::uncheckedCast)

    internal val lambda_19: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        2114671333,
        tracked = false,
        ChatScreenSendLabel
    ).let(::uncheckedCast)

    // The file and photo confirmations share this label.
    internal val lambda_20: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -1865629750,
        tracked = false,
        rowPiece(ChatScreenCancelLabel)
    ).let(::uncheckedCast)

    internal val lambda_21: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -1333234901,
        tracked = false,
        ChatScreenPinMessageText
    ) as Function2<Composer, Int, Unit>

    internal val lambda_22: Function2<Composer, Int, Unit> = composableLambdaInstance(
        2000107180,
        tracked = false,
        ChatScreenForwardText
    ) as Function2<Composer, Int, Unit>

    internal val lambda_23: Function2<Composer, Int, Unit> = composableLambdaInstance(
        2118366751,
        tracked = false,
        ChatScreenAboutMessageText
    ) as Function2<Composer, Int, Unit>

    /**
     * lambda_24 and lambda_25 are separate texts, while the cancel label they pair with is the
     * single lambda_20 instance above.
     */
    internal val lambda_24: Function2<Composer, Int, Unit> = composableLambdaInstance(
        125348804,
        tracked = false,
        ChatScreenSendFileText
    ) as Function2<Composer, Int, Unit>

    internal val lambda_25: Function2<Composer, Int, Unit> = composableLambdaInstance(
        384261476,
        tracked = false,
        ChatScreenSendPhotoText
    ) as Function2<Composer, Int, Unit>

    internal val lambda_26: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -813102413,
        tracked = false,
        ChatScreenViewerCloseIcon
    ) as Function2<Composer, Int, Unit>
}
