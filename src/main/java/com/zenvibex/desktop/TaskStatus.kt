/*
 * A plain enum of five task states, with ordinals in the order listed.
 */
package com.zenvibex.desktop

enum class TaskStatus { NONE, PENDING, RUNNING, DONE, FAILED }
