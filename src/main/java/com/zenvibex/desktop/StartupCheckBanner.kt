/*
 * Renders a full-width banner that summarises startup check results from a StartupState. While the
 * state is Idle it draws a neutral strip. Once it is Done, it keeps only the warning and error
 * issues and, if any remain, shows a header with an icon, a count, and expand and close buttons.
 * Two remembered flags drive the interaction: expanded shows or hides the per-issue detail list,
 * and dismissed hides the whole banner. A single error switches the banner from warning styling to
 * error styling.
 */
package com.zenvibex.desktop

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 启动检查顶部通知栏 — 检查中显示占位条，完成后有警告/错误时显示摘要，可展开详情并单独关闭
 *
 * 状态机:
 *   Idle → 显示检查中横条
 *   Done/无问题 → 不显示
 *   Done/有警告 → 警告条，可展开详情，可关闭
 *   Done/有错误 → 错误条，可展开详情，可关闭
 */
@Composable
fun StartupCheckBanner(
    state: StartupState,
    modifier: Modifier = Modifier
) {
    // Remembered without keys, so once the close button sets it, the banner stays hidden even if
    // state later changes, for example from Idle to Done, until this composable leaves the
    // composition.
    var dismissed by remember { mutableStateOf(false) }
    // Starts collapsed and is toggled by the expand button. It decides whether the detail list
    // below the header is composed at all.
    var expanded by remember { mutableStateOf(false) }

    // Checked before the when, so a dismissed banner draws nothing in every state.
    if (dismissed) return

    when (state) {
        StartupState.Idle -> {
            // The Idle strip always uses surfaceVariant, because there is no result and so no
            // issues to inspect yet.
            Surface(
                modifier = modifier.fillMaxWidth(),
                color = MaterialTheme.colorScheme.surfaceVariant
            ) {
                Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
                }
            }
        }

        is StartupState.Done -> {
            val issues = state.result.issues
            // A Done result with an empty issue list composes nothing.
            if (issues.isEmpty()) return // 全部通过，静默消失

            // Issues of any severity other than WARNING or ERROR are dropped here, from both the
            // count and the detail list. If only such issues exist, the next check returns and
            // nothing is shown.
            val relevantIssues = issues.filter {
                it.severity == Severity.WARNING || it.severity == Severity.ERROR
            }
            if (relevantIssues.isEmpty()) return

            // One error is enough to switch the colors, the icon and the wording to the error
            // style, and the count still includes the warnings. For example, 2 warnings and 1
            // error give hasError true and a header count of 3. Two warnings alone give tertiary
            // colors and a warning count of 2.
            val hasError = relevantIssues.any { it.severity == Severity.ERROR }
            val containerColor = if (hasError)
                MaterialTheme.colorScheme.errorContainer
            else
                MaterialTheme.colorScheme.tertiaryContainer
            val contentColor = if (hasError)
                MaterialTheme.colorScheme.onErrorContainer
            else
                MaterialTheme.colorScheme.onTertiaryContainer
            // The icon gets the stronger error or tertiary color, while text and buttons use the
            // matching on-container color.
            val iconTint = if (hasError)
                MaterialTheme.colorScheme.error
            else
                MaterialTheme.colorScheme.tertiary

            Surface(
                modifier = modifier.fillMaxWidth(),
                color = containerColor,
                contentColor = contentColor
            ) {
                Column {
                    // ── Header row ──
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(
                            imageVector = if (hasError) Icons.Default.Error else Icons.Default.Warning,
                            contentDescription = null,
                            modifier = Modifier.size(20.dp),
                            tint = iconTint
                        )
                        Spacer(Modifier.width(12.dp))
                        // Weight 1f gives the summary all the remaining width, which pushes both
                        // buttons to the end of the row.
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                text = if (hasError) "环境检查发现 ${relevantIssues.size} 个问题需处理"
                                       else "环境检查发现 ${relevantIssues.size} 个警告",
                                style = MaterialTheme.typography.bodySmall,
                                fontWeight = FontWeight.Medium,
                                color = contentColor
                            )
                        }
                        // 展开/折叠按钮
                        IconButton(
                            onClick = { expanded = !expanded },
                            modifier = Modifier.size(28.dp)
                        ) {
                            // The icon image is the same in both states; only its content
                            // description switches between collapse and expand.
                            Icon(
                                Icons.Default.ExpandMore,
                                contentDescription = if (expanded) "折叠" else "展开",
                                tint = contentColor
                            )
                        }
                        // 关闭按钮
                        IconButton(
                            onClick = { dismissed = true },
                            modifier = Modifier.size(28.dp)
                        ) {
                            // Pressing close sets dismissed, and the early return above then
                            // removes the banner on the next recomposition.
                            Icon(
                                Icons.Default.Close,
                                contentDescription = "关闭",
                                tint = contentColor
                            )
                        }
                    }

                    // ── 展开后的问题详情列表 ──
                    if (expanded) {
                        Spacer(Modifier.height(4.dp))
                        // Items keep the order of the result's issue list. The 48.dp indent lines
                        // them up with the header text, which starts after 16.dp padding plus the
                        // 20.dp icon plus the 12.dp spacer.
                        relevantIssues.forEach { issue ->
                            Column(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(horizontal = 48.dp, vertical = 6.dp)
                            ) {
                                Text(
                                    text = issue.title,
                                    style = MaterialTheme.typography.bodySmall,
                                    fontWeight = FontWeight.SemiBold,
                                    color = contentColor
                                )
                                Spacer(Modifier.height(2.dp))
                                // The detail text overrides the bodySmall size with 11.sp and a
                                // 16.sp line height, so it reads smaller than the title.
                                Text(
                                    text = issue.detail,
                                    style = MaterialTheme.typography.bodySmall,
                                    fontSize = 11.sp,
                                    lineHeight = 16.sp,
                                    color = contentColor
                                )
                            }
                        }
                        // This bottom space exists only when the list is expanded. When collapsed,
                        // the header row's 8.dp vertical padding ends the banner.
                        Spacer(Modifier.height(8.dp))
                    }
                }
            }
        }
    }
}
