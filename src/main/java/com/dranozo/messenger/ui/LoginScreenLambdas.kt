/*
 * Holds five composable lambdas for the login form, each showing one fixed Text and each created
 * once when the object is first accessed.
 */
package com.dranozo.messenger.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object `ComposableSingletons$LoginScreenKt` {
    internal val usernameLabel: @Composable (() -> Unit) = @Composable {
        Text(text = "\u041b\u043e\u0433\u0438\u043d")
    }

    internal val displayNameLabel: @Composable (() -> Unit) = @Composable {
        Text(text = "\u0418\u043c\u044f (\u043a\u0430\u043a \u0432\u0430\u0441 \u0443\u0432\u0438\u0434\u044f\u0442)")
    }

    internal val passwordLabel: @Composable (() -> Unit) = @Composable {
        Text(text = "\u041f\u0430\u0440\u043e\u043b\u044c")
    }

    internal val inviteLabel: @Composable (() -> Unit) = @Composable {
        Text(text = "\u041a\u043e\u0434 \u043f\u0440\u0438\u0433\u043b\u0430\u0448\u0435\u043d\u0438\u044f")
    }

    internal val invitePlaceholder: @Composable (() -> Unit) = @Composable {
        // The placeholder shows three groups of four X characters joined by hyphens, hinting at
        // the layout of the code to type.
        Text(text = "XXXX-XXXX-XXXX")
    }
}
