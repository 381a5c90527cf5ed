/*
 * Draws a poll inside a chat message and a dialog for creating a new poll, using Jetpack Compose.
 * PollBubble reads a Poll and reports every vote through onVote as the full list of chosen option
 * ids, and reports closing through onClose. The only vote state it holds itself is a draft
 * selection for multiple-choice polls before the first vote. CreatePollDialog collects a question,
 * two to ten options and two flags, checks them when confirmed and passes them to onCreate.
 * pollVotersRu builds the vote count in the footer, and PollToggleRow draws the dialog's switches.
 */
package com.dranozo.messenger.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dranozo.messenger.api.Poll

@Composable
fun PollBubble(
    poll: Poll?,
    questionFallback: String,
    isOwn: Boolean,
    textColor: Color,
    secondaryColor: Color,
    onVote: (List<Int>) -> Unit,
    onClose: () -> Unit
) {
    // A present poll with a blank question falls back to questionFallback as is, even if that is
    // blank too. Only a null poll adds the final "Опрос" default, e.g. poll = null and fallback ""
    // gives "Опрос".
    val question = poll?.question?.ifBlank { questionFallback } ?: questionFallback.ifBlank { "Опрос" }
    val hasVoted = poll?.voted == true
    val closed = poll?.closed == true
    val showResults = hasVoted || closed
    // The draft is re-seeded from the server ids whenever voted or the id list changes.
    // joinToString turns the list into a comparable key, e.g. [1, 3] becomes "1, 3".
    val myIds = remember(poll?.voted, poll?.myOptionIds?.joinToString()) {
        mutableStateOf(poll?.myOptionIds?.toSet() ?: emptySet<Int>())
    }
    // The minimum width keeps short questions and options from producing a narrow bubble.
    Column(modifier = Modifier.widthIn(min = 200.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Icon(
                Icons.Default.BarChart,
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = MaterialTheme.colorScheme.primary
            )
            Text(
                "ОПРОС",
                color = MaterialTheme.colorScheme.primary,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 0.6.sp
            )
        }
        Spacer(modifier = Modifier.height(6.dp))
        Text(question, color = textColor, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, lineHeight = 20.sp)
        // With no poll data only the header and question are drawn, with no options, footer or
        // buttons.
        if (poll != null) {
            Spacer(modifier = Modifier.height(8.dp))
            poll.options.forEach { opt ->
                val selected = if (showResults) opt.chosen else myIds.value.contains(opt.id)
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 6.dp)
                        .clip(RoundedCornerShape(18.dp))
                        .background(
                            if (selected) MaterialTheme.colorScheme.primary.copy(alpha = 0.16f)
                            else MaterialTheme.colorScheme.surfaceVariant.copy(alpha = if (isOwn) 0.35f else 0.7f)
                        )
                        .clickable(enabled = !closed) {
                            // After voting, or once results are visible, every tap re-votes at
                            // once, built from the server's myOptionIds and not from the draft.
                            if (showResults) {
                                if (poll.multiple) {
                                    val next = poll.myOptionIds.toMutableSet()
                                    // add returns false when the id is already in the set, so one
                                    // call toggles it. For example, ids {1, 2} tapped on 2 send
                                    // [1], and tapped on 3 send [1, 2, 3].
                                    if (!next.add(opt.id)) next.remove(opt.id)
                                    onVote(next.toList())
                                } else {
                                    val current = poll.myOptionIds
                                    // Tapping the option already chosen sends an empty list, which
                                    // takes the vote back. Any other option replaces it.
                                    onVote(if (current.contains(opt.id)) emptyList() else listOf(opt.id))
                                }
                            } else if (poll.multiple) {
                                // Before the first vote, a multiple-choice tap only edits the
                                // draft. The vote is sent later by the "Голосовать" button.
                                val next = myIds.value.toMutableSet()
                                if (!next.add(opt.id)) next.remove(opt.id)
                                myIds.value = next
                            } else {
                                // A single-choice poll votes on the first tap, with no confirm
                                // step.
                                onVote(listOf(opt.id))
                            }
                        }
                ) {
                    // The result bar is drawn before the Row, so it sits behind the option text.
                    // matchParentSize keeps it from changing the option's measured size.
                    if (showResults) {
                        Box(
                            modifier = Modifier
                                .matchParentSize()
                                .clip(RoundedCornerShape(18.dp))
                        ) {
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth(opt.percent.coerceIn(0, 100) / 100f)
                                    .fillMaxSize()
                                    .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.22f))
                            )
                        }
                    }
                    Row(
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The marker is a rounded square for multiple choice and a circle for
                        // single choice, and the same shape is used for the clip and the border.
                        val shape = if (poll.multiple) RoundedCornerShape(5.dp) else CircleShape
                        Box(
                            modifier = Modifier
                                .size(18.dp)
                                .clip(shape)
                                .border(2.dp, if (selected) MaterialTheme.colorScheme.primary else secondaryColor.copy(alpha = 0.55f), shape)
                                .background(if (selected) MaterialTheme.colorScheme.primary else Color.Transparent),
                            contentAlignment = Alignment.Center
                        ) {
                            if (selected) Text("✓", color = MaterialTheme.colorScheme.onPrimary, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                        }
                        Spacer(modifier = Modifier.width(10.dp))
                        Text(opt.text, modifier = Modifier.weight(1f), color = textColor, fontSize = 14.sp)
                        if (showResults) {
                            // The text shows the raw percent, while only the bar width is clamped.
                            Text("${opt.percent}%", color = secondaryColor, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }
            // Voter names appear only when results are visible and the poll is not anonymous.
            // Options with no voters are skipped, and the whole section is left out if no option
            // has voters.
            if (showResults && !poll.anonymous) {
                val voters = poll.options.filter { it.voters.isNotEmpty() }
                if (voters.isNotEmpty()) {
                    Spacer(modifier = Modifier.height(4.dp))
                    HorizontalDivider(thickness = 1.dp, color = secondaryColor.copy(alpha = 0.25f))
                    Spacer(modifier = Modifier.height(8.dp))
                    Text("Голосовали", color = secondaryColor, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.4.sp)
                    Spacer(modifier = Modifier.height(6.dp))
                    voters.forEach { opt ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(bottom = 4.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            // The option label is held to 110dp on one line with an ellipsis, so
                            // the names column gets the rest of the row's width through
                            // weight(1f).
                            Text(
                                opt.text,
                                modifier = Modifier.widthIn(max = 110.dp),
                                color = textColor,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.SemiBold,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                softWrap = false
                            )
                            Text(
                                opt.voters.joinToString(", ") { it.displayName },
                                modifier = Modifier.weight(1f),
                                color = secondaryColor,
                                fontSize = 12.sp
                            )
                        }
                    }
                    Spacer(modifier = Modifier.height(4.dp))
                }
            }
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                // The footer lists the count followed by the flags that apply, e.g. "3 голоса ·
                // несколько · закрыт".
                val sub = buildString {
                    append(pollVotersRu(poll.totalVoters))
                    if (poll.anonymous) append(" · анонимный")
                    if (poll.multiple) append(" · несколько")
                    if (closed) append(" · закрыт")
                }
                Text(sub, modifier = Modifier.weight(1f), color = secondaryColor, fontSize = 12.sp)
                // The submit button exists only for a multiple-choice poll that is open and not
                // yet voted on. It stays disabled while the draft is empty.
                if (poll.multiple && !showResults && !closed) {
                    TextButton(onClick = { onVote(myIds.value.toList()) }, enabled = myIds.value.isNotEmpty()) {
                        Text("Голосовать")
                    }
                }
                // Only the author's own message offers "Закрыть", and only while the poll is still
                // open.
                if (isOwn && !closed) {
                    TextButton(onClick = onClose) { Text("Закрыть") }
                }
            }
        }
    }
}

// Vote count with the Russian plural form of "голос"
private fun pollVotersRu(n: Int): String {
    // Kotlin's % keeps the sign of n, so a negative count such as -1 gives -1 and falls through to
    // "голосов".
    val mod10 = n % 10
    val mod100 = n % 100
    // The teens are checked through mod100, so the word follows the last digit except for 11 to
    // 19. For example, 1 and 21 give "голос", 3 and 22 give "голоса", and 11, 13, 5 and 0 give
    // "голосов".
    val word = when {
        mod10 == 1 && mod100 != 11 -> "голос"
        mod10 in 2..4 && (mod100 !in 10..19) -> "голоса"
        else -> "голосов"
    }
    return "$n $word"
}

/**
 * Holds all form state locally in remembered values and hands only the cleaned-up result to
 * onCreate. It never calls onDismiss itself after creating.
 */
@Composable
fun CreatePollDialog(
    onDismiss: () -> Unit,
    onCreate: (String, List<String>, Boolean, Boolean) -> Unit
) {
    var question by remember { mutableStateOf("") }
    // The list starts with two empty fields, the minimum number of options the confirm check
    // accepts.
    val options = remember { mutableStateOf(listOf("", "")) }
    var multiple by remember { mutableStateOf(false) }
    // New polls are anonymous unless the switch is turned off.
    var anonymous by remember { mutableStateOf(true) }
    var isSaving by remember { mutableStateOf(false) }
    val fieldShape = RoundedCornerShape(16.dp)
    val fieldColors = OutlinedTextFieldDefaults.colors(
        focusedBorderColor = MaterialTheme.colorScheme.primary,
        unfocusedBorderColor = MaterialTheme.colorScheme.outline.copy(alpha = 0.45f),
        focusedContainerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.35f),
        unfocusedContainerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.22f)
    )
    val dialogShape = RoundedCornerShape(28.dp)
    // Tapping outside is ignored while saving. On confirm, the options are trimmed and blanks are
    // dropped, e.g. ["Да", "  ", "Нет "] becomes ["Да", "Нет"]. A blank question or fewer than two
    // options makes the tap do nothing, with no message. isSaving is set before onCreate, so both
    // buttons are disabled from then on.
    AlertDialog(
        onDismissRequest = { if (!isSaving) onDismiss() },
        confirmButton = {
            TextButton(
                onClick = {
                    val opts = options.value.map { it.trim() }.filter { it.isNotEmpty() }
                    if (question.trim().isEmpty() || opts.size < 2) return@TextButton
                    isSaving = true
                    onCreate(question.trim(), opts, multiple, anonymous)
                },
                enabled = !isSaving
            ) {
                // The label switches to "Публикуем…" once confirm has passed the check.
                Text(if (isSaving) "Публикуем…" else "Создать")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !isSaving) { Text("Отмена") }
        },
        title = { Text("Новый опрос", fontSize = 18.sp, fontWeight = FontWeight.SemiBold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // An edit that would go past 300 characters is rejected whole, so pasting longer
                // text leaves the field unchanged.
                OutlinedTextField(
                    value = question,
                    onValueChange = { if (it.length <= 300) question = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Вопрос") },
                    singleLine = true,
                    shape = fieldShape,
                    colors = fieldColors
                )
                // Each field's index is its position in the list, so removing a field renumbers
                // the "Вариант" labels of those after it.
                options.value.forEachIndexed { i, text ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        OutlinedTextField(
                            value = text,
                            onValueChange = {
                                if (it.length <= 100) {
                                    // The list is copied and then reassigned, because only a new
                                    // value written to options.value triggers recomposition.
                                    // Option edits over 100 characters are rejected whole.
                                    val updated = options.value.toMutableList()
                                    updated[i] = it
                                    options.value = updated
                                }
                            },
                            modifier = Modifier.weight(1f),
                            label = { Text("Вариант ${i + 1}") },
                            singleLine = true,
                            shape = fieldShape,
                            colors = fieldColors
                        )
                        // The remove button shows only when there are more than two fields, so the
                        // form never drops below two. Blank fields are still discarded on confirm.
                        if (options.value.size > 2) {
                            IconButton(onClick = {
                                val updated = options.value.toMutableList()
                                updated.removeAt(i)
                                options.value = updated
                            }) {
                                Icon(Icons.Default.Close, contentDescription = "Удалить")
                            }
                        }
                    }
                }
                // Adding stops at ten fields. The onClick check repeats the enabled check, so an
                // extra call still cannot go past ten.
                TextButton(
                    onClick = { if (options.value.size < 10) options.value = options.value + "" },
                    enabled = options.value.size < 10
                ) { Text("Добавить вариант") }
                // The switches write straight into the dialog state, which is read only when
                // confirm is pressed.
                PollToggleRow(Icons.Default.DoneAll, "Несколько ответов", multiple) { multiple = it }
                PollToggleRow(Icons.Default.VisibilityOff, "Анонимный", anonymous) { anonymous = it }
            }
        },
        shape = dialogShape,
        containerColor = MaterialTheme.colorScheme.surface
    )
}

/**
 * The icon and label take the remaining width through weight, which keeps the Switch at the right
 * edge. Only the Switch responds to taps, not the whole row.
 */
@Composable
private fun PollToggleRow(icon: ImageVector, label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.45f))
            .padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(modifier = Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = MaterialTheme.colorScheme.primary)
            Spacer(modifier = Modifier.width(10.dp))
            Text(label, fontSize = 14.sp)
        }
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}
