package com.alnetra.app

/** Minimal item the adapter holds. */
data class InboxItem(
    val id: String,
    val from: String,
    val subject: String,
    val date: String,
    val hasAttachments: Boolean
)
