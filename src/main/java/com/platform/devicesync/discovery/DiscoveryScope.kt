package com.platform.devicesync.discovery

/** Scope of the discovery capsule — constrains the allowed candidate count. */
enum class DiscoveryScope(val code: Int) {
    /**
     * Codes are the uint8 wire values, and fromCode returns null for any other value.
     */
    INSTALLER(0),
    BOOTSTRAP(1),
    RUNTIME_REFRESH(2);

    companion object {
        fun fromCode(c: Int): DiscoveryScope? = values().firstOrNull { it.code == c }
    }
}
