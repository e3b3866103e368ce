package com.zenvibex.desktop.screens

/**
 * Returns null for every argument, null included, and does nothing else.
 */
class NullLambda : (Any?) -> Nothing? {
  override fun invoke(p1: Any?): Nothing? = null
}
