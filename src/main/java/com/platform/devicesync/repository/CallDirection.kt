package com.platform.devicesync.repository

enum class CallDirection {
    INCOMING,
    OUTGOING,
}
