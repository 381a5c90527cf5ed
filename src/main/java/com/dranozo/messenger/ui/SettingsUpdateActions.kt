/*
 * Builds the update and battery part of a settings screen from state the caller owns. It shows the
 * installed version and launches update checks and installs on the caller's coroutine scope. It
 * shows the install button only while update info is present, and checking disables the check
 * button while it is true.
 */
package com.dranozo.messenger.ui

import android.content.Context

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dranozo.messenger.update.AppUpdateInfo
import com.dranozo.messenger.update.AppUpdateManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Emits several items with no container of its own, so the caller's layout decides how they are
 * arranged; status is only handed on to checkForUpdate.
 */
@Composable
fun SettingsUpdateActions(
    context: Context,
    checking: MutableState<Boolean>,
    scope: CoroutineScope,
    status: MutableState<String>,
    update: State<AppUpdateInfo?>,
    ready: State<Boolean>,
) {
    // Current version
    Text(
        "Версия ${AppUpdateManager.currentVersionName(context)} (${AppUpdateManager.currentVersionCode(context)})",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 13.sp
    )

    Spacer(Modifier.height(4.dp))

    // Check for updates
    OutlinedButton(
        onClick = { scope.launch { checkForUpdate(context, checking, status) } },
        modifier = Modifier.fillMaxWidth(),
        enabled = !checking.value,
        shape = RoundedCornerShape(12.dp)
    ) { CheckingButtonLabel(checking) }

    // Install update if available
    if (update.value != null) {
        // The spacer sits inside the null check, so no gap is left when there is no update.
        Spacer(Modifier.height(8.dp))
        // A tap launches installOrDownloadUpdate, which uses ready to choose between installing at
        // once and downloading first.
        Button(
            onClick = { scope.launch { installOrDownloadUpdate(context, ready) } },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp)
        ) {
            UpdateButtonLabel(ready, update)
        }
    }

    // Battery optimization
    Spacer(Modifier.height(8.dp))
    // Its handler runs directly in the click callback, without the coroutine scope the two update
    // buttons use.
    OutlinedButton(
        onClick = { requestIgnoreBatteryOptimizations(context) },
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp)
    ) { Text("Исключить из оптимизации батареи") }
}
