/*
 * Pairs a checkpoint with a time; equality and hash use only the checkpoint, so a set keeps one
 * entry per checkpoint.
 */
package com.fenmevio.enduro.control.model

data class TeamTime(val checkpoint: String, val time: String) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TeamTime) return false

        if (checkpoint != other.checkpoint) return false

        return true
    }

    override fun hashCode(): Int {
        return checkpoint.hashCode()
    }
}
