/*
 * Turns the answer and decline broadcasts for an incoming call into work on the main thread.
 * Answering opens MainActivity with the call details so the app can take the call up. Declining
 * first sets the incoming call in CallManager from the broadcast extras, then ends it as rejected.
 * Each branch keeps the broadcast open with goAsync until its coroutine finishes.
 */
package com.dranozo.messenger.call

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.dranozo.messenger.MainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Handles Answer / Decline actions for an incoming call.
 */
class CallActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A missing call_id extra reads as 0.
        val callId = intent.getIntExtra("call_id", 0)

        // Any other action is ignored.
        when (intent.action) {
            "com.dranozo.messenger.CALL_ANSWER" -> {
                // goAsync keeps the broadcast alive after onReceive returns, and the finally block
                // releases it even if startActivity throws.
                val pending = goAsync()
                CoroutineScope(Dispatchers.Main).launch {
                    try {
                        val activity = Intent(context, MainActivity::class.java).apply {
                            action = "com.dranozo.messenger.CALL_ANSWER"
                            // A receiver context has no activity task, so NEW_TASK is required.
                            // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity instead of
                            // stacking a new one.
                            flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                                Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                            putExtra(MainActivity.EXTRA_OPEN_CALL, true)
                            putExtra("answer_call", true)
                            putExtra("call_id", callId)
                            putExtra("caller_id", intent.getIntExtra("caller_id", 0))
                            putExtra("caller_name", intent.getStringExtra("caller_name") ?: "")
                            putExtra("call_kind", intent.getStringExtra("call_kind") ?: "voice")
                        }
                        context.startActivity(activity)
                    } finally {
                        pending.finish()
                    }
                }
            }

            "com.dranozo.messenger.CALL_DECLINE" -> {
                val pending = goAsync()
                CoroutineScope(Dispatchers.Main).launch {
                    try {
                        // This runs before endCall so the rejection applies to the call described
                        // by these extras.
                        CallManager.ensureIncomingFromExtras(
                            callId = callId,
                            callerId = intent.getIntExtra("caller_id", 0),
                            callerName = intent.getStringExtra("caller_name") ?: "",
                            callKind = intent.getStringExtra("call_kind") ?: "voice",
                        )
                        CallManager.endCall(reason = "rejected")
                    } finally {
                        pending.finish()
                    }
                }
            }
        }
    }
}
