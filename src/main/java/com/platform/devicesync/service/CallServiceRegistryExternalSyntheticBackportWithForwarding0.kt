package com.platform.devicesync.service

/**
 * Empty class with no members, state or behavior.
 */
class `CallServiceRegistry$$ExternalSyntheticBackportWithForwarding0` {
}
