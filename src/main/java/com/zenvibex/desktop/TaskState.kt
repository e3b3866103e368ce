/*
 * Lists the processing states a task can be in, including instrumental skips.
 */
package com.zenvibex.desktop

enum class TaskState { UNPROCESSED, PENDING, RUNNING, READY, FAILED, SKIPPED_INSTRUMENTAL }
