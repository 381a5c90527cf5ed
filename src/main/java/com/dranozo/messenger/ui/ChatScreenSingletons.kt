package com.dranozo.messenger.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Each lambda is built once when the object initialises and is then shared, so callers passing one
 * into a composable get the same instance on every recomposition instead of a new one.
 */
object `ComposableSingletons$ChatScreenKt` {
    /**
     * The integer is the group key handed to composableLambdaInstance; changing it changes the
     * group's identity and drops anything remembered inside. Untracked because the block is fixed,
     * so no recompose scopes need recording for later updates. The cast's type arguments are
     * unchecked at runtime; the arity must match how the slot invokes it.
     */
    internal val lambda_1: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1419584209,
        tracked = false,
        ChatScreenLambda1
    ) as Function2<Composer, Int, Unit>

    /**
     * Property numbers and ChatScreenLambda suffixes do not correspond; here lambda_2 wraps
     * ChatScreenLambda12. Check the wrapped target before reusing a property.
     */
    internal val lambda_2: Function2<Composer, Int, Unit> = composableLambdaInstance(
        517658268,
        tracked = false,
        ChatScreenLambda12
    ) as Function2<Composer, Int, Unit>

    internal val lambda_3: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1463609136,
        tracked = false,
        ChatScreenLambda20
    ) as Function2<Composer, Int, Unit>

    internal val lambda_4: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -702016103,
        tracked = false,
        ChatScreenLambda21
    ) as Function2<Composer, Int, Unit>

    internal val lambda_5: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1111761587,
        tracked = false,
        ChatScreenLambda22
    ) as Function2<Composer, Int, Unit>

    internal val lambda_6: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1888876074,
        tracked = false,
        ChatScreenLambda23
    ) as Function2<Composer, Int, Unit>

    internal val lambda_7: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -962626073,
        tracked = false,
        ChatScreenLambda24
    ) as Function2<Composer, Int, Unit>

    internal val lambda_8: Function2<Composer, Int, Unit> = composableLambdaInstance(
        69895271,
        tracked = false,
        ChatScreenLambda25
    ) as Function2<Composer, Int, Unit>

    internal val lambda_9: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -1882641954,
        tracked = false,
        ChatScreenLambda26
    ) as Function2<Composer, Int, Unit>

    /**
     * Function3 puts the RowScope receiver before the Composer and the changed Int, which is the
     * shape Row-scoped content slots expect.
     */
    internal val lambda_10: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -561418137,
        tracked = false,
        ChatScreenLambda2
    ).let(::uncheckedCast)

    internal val lambda_11: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        1726421190,
        tracked = false,
        ChatScreenLambda3
    ).let(::uncheckedCast)

    /**
     * Arity drops back to Function2 here. The list mixes both shapes, so go by the declared type,
     * not the position.
     */
    internal val lambda_12: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -715792053,
        tracked = false,
        ChatScreenLambda4
    ) as Function2<Composer, Int, Unit>

    internal val lambda_13: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        329651620,
        tracked = false,
        ChatScreenLambda5
    ).let(::uncheckedCast)

    internal val lambda_14: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        1269259932,
        tracked = false,
        ChatScreenLambda6
    ).let(::uncheckedCast)

    internal val lambda_15: Function2<Composer, Int, Unit> = composableLambdaInstance(
        315923637,
        tracked = false,
        ChatScreenLambda7
    ) as Function2<Composer, Int, Unit>

    internal val lambda_16: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -1830330683,
        tracked = false,
        ChatScreenLambda8
    ).let(::uncheckedCast)

    internal val lambda_17: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -1318984756,
        tracked = false,
        ChatScreenLambda9
    ) as Function2<Composer, Int, Unit>

    internal val lambda_18: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -1844580828,
        tracked = false,
        ChatScreenLambda10
    ).let(::uncheckedCast)

    internal val lambda_19: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        2114671333,
        tracked = false,
        ChatScreenLambda11
    ).let(::uncheckedCast)

    internal val lambda_20: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -1865629750,
        tracked = false,
        ChatScreenLambda13
    ).let(::uncheckedCast)

    internal val lambda_21: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -1333234901,
        tracked = false,
        ChatScreenLambda14
    ) as Function2<Composer, Int, Unit>

    internal val lambda_22: Function2<Composer, Int, Unit> = composableLambdaInstance(
        2000107180,
        tracked = false,
        ChatScreenLambda15
    ) as Function2<Composer, Int, Unit>

    internal val lambda_23: Function2<Composer, Int, Unit> = composableLambdaInstance(
        2118366751,
        tracked = false,
        ChatScreenLambda16
    ) as Function2<Composer, Int, Unit>

    internal val lambda_24: Function2<Composer, Int, Unit> = composableLambdaInstance(
        125348804,
        tracked = false,
        ChatScreenLambda17
    ) as Function2<Composer, Int, Unit>

    internal val lambda_25: Function2<Composer, Int, Unit> = composableLambdaInstance(
        384261476,
        tracked = false,
        ChatScreenLambda18
    ) as Function2<Composer, Int, Unit>

    internal val lambda_26: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -813102413,
        tracked = false,
        ChatScreenLambda19
    ) as Function2<Composer, Int, Unit>
}
