/*
 * Pairs an index and offset, both defaulting to zero, as a java.io.Serializable value.
 */
package app.tvplus.streaming

import java.io.Serializable

data class ScrollPosition(val index: Int = 0, val offset: Int = 0) : Serializable
