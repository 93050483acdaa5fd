/*
 * Renders the expanded body of a shop card during a catalog refresh: a status message plus two
 * labelled progress bars, the first for items fetched and the second for items pushed. The five
 * constructor values fix the colours and decide which parts appear. Progress counts are taken out
 * of the RefreshState variant, and a total that is missing or not positive shows every bar as
 * empty. All drawing happens in the invoke operator, which runs only as an extension on an
 * AnimatedVisibilityScope.
 */
package com.jalvolix.torob.ui.home

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.jalvolix.torob.domain.refresh.RefreshState
import com.jalvolix.torob.ui.theme.Radius
import com.jalvolix.torob.ui.theme.Space
import com.jalvolix.torob.util.toFa

/**
 * Animated-visibility body of [ShopCard]: progress message, dual progress
 * bars and the optional failure line.
 */
internal class ShopCardVisibilityContent(
    private val state: RefreshState,
    private val isFailed: Boolean,
    private val isCaptcha: Boolean,
    private val isLocked: Boolean,
    private val isPaused: Boolean,
) {
    /**
     * Declared as an extension on AnimatedVisibilityScope, so it can only be called from inside an
     * animated-visibility content block. The body never uses the scope itself.
     */
    @Composable
    operator fun AnimatedVisibilityScope.invoke() {
        Column(
            modifier = Modifier.padding(top = Space.md),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = state.message,
                style = MaterialTheme.typography.bodySmall,
                color = when {
                    isFailed -> MaterialTheme.colorScheme.error
                    isCaptcha || isLocked -> MaterialTheme.colorScheme.tertiary
                    isPaused -> MaterialTheme.colorScheme.onSurfaceVariant
                    else -> MaterialTheme.colorScheme.primary
                },
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // A failed or locked card shows only the message above, with no bars, counts or
            // failure warning.
            if (!isFailed && !isLocked) {
                // Only Running, Paused and CaptchaRequired carry counts. Any other state falls
                // back to 0 here and in the blocks below, which leaves both bars empty.
                val fetchedCount =
                    when (val s = state) {
                        is RefreshState.Running -> s.fetchedCount
                        is RefreshState.Paused -> s.fetchedCount
                        is RefreshState.CaptchaRequired -> s.fetchedCount
                        else -> 0
                    }
                val processedCount =
                    when (val s = state) {
                        is RefreshState.Running -> s.processedCount
                        is RefreshState.Paused -> s.processedCount
                        is RefreshState.CaptchaRequired -> s.processedCount
                        else -> 0
                    }
                val pushedCount =
                    when (val s = state) {
                        is RefreshState.Running -> s.pushedCount
                        is RefreshState.Paused -> s.pushedCount
                        is RefreshState.CaptchaRequired -> s.pushedCount
                        else -> 0
                    }
                // Unlike the counts, the fallback here is null. A null or non-positive total means
                // no known total, so both labels drop their total suffix and both bars stay at 0.
                val totalCount =
                    when (val s = state) {
                        is RefreshState.Running -> s.totalCount
                        is RefreshState.Paused -> s.totalCount
                        is RefreshState.CaptchaRequired -> s.totalCount
                        else -> null
                    }
                val failedPushedCount =
                    when (val s = state) {
                        is RefreshState.Running -> s.failedPushedCount
                        is RefreshState.Paused -> s.failedPushedCount
                        is RefreshState.CaptchaRequired -> s.failedPushedCount
                        else -> 0
                    }

                Spacer(Modifier.height(Space.xs))
                // When there is no usable total, the conditional adds an empty string, so the
                // label ends with just the processed count and a trailing space.
                Text(
                    text = "۱. دریافت از ترب (محصولات و رقبا): ${processedCount.toFa()} ${if (totalCount != null && totalCount > 0) "از ${totalCount.toFa()}" else ""}",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.height(Space.xxs))
                // The remember call is keyed on totalCount and processedCount, so it builds a new
                // progress lambda only when one of them changes. Worked example: processed 30 of
                // 120 gives 0.25. Processed 150 of 120 gives 1.25, which coerceIn clamps to 1.
                val fetchProgress =
                    remember(totalCount, processedCount) {
                        {
                            if (totalCount != null && totalCount > 0) {
                                (processedCount.toFloat() / totalCount).coerceIn(0f, 1f)
                            } else 0f
                        }
                    }
                LinearProgressIndicator(
                    progress = fetchProgress,
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .height(4.dp)
                            .clip(RoundedCornerShape(Radius.full)),
                    color = MaterialTheme.colorScheme.secondary,
                    trackColor = MaterialTheme.colorScheme.outlineVariant,
                )

                Spacer(Modifier.height(Space.xs))
                // This label switches to the error colour as soon as a single push has failed,
                // whatever the other flags are.
                Text(
                    text = "۲. آپلود و ثبت لایو در سرور ما: ${pushedCount.toFa()} ${if (totalCount != null && totalCount > 0) "از ${totalCount.toFa()}" else ""}",
                    style = MaterialTheme.typography.labelSmall,
                    color = if (failedPushedCount > 0) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
                )
                Spacer(Modifier.height(Space.xxs))
                // This is the same calculation as fetchProgress, but it uses pushedCount. For
                // example, 60 pushed of 120 gives 0.5.
                val pushProgress =
                    remember(totalCount, pushedCount) {
                        {
                            if (totalCount != null && totalCount > 0) {
                                (pushedCount.toFloat() / totalCount).coerceIn(0f, 1f)
                            } else 0f
                        }
                    }
                LinearProgressIndicator(
                    progress = pushProgress,
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .height(4.dp)
                            .clip(RoundedCornerShape(Radius.full)),
                    color =
                        if (failedPushedCount > 0) {
                            MaterialTheme.colorScheme.error
                        } else if (isCaptcha) {
                            MaterialTheme.colorScheme.tertiary
                        } else if (isPaused) {
                            MaterialTheme.colorScheme.outline
                        } else {
                            MaterialTheme.colorScheme.primary
                        },
                    trackColor = MaterialTheme.colorScheme.outlineVariant,
                )

                // The bold warning appears only when at least one push failed, and it repeats the
                // failure count in its text.
                if (failedPushedCount > 0) {
                    Spacer(Modifier.height(Space.xs))
                    Text(
                        text = "⚠️ ${failedPushedCount.toFa()} محصول ثبت نشدند! لطفاً به پشتیبانی اطلاع دهید.",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.error,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
    }
}
