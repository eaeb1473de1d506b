/*
 * Transport engines TransportSelector can choose, where a null engine means none is selected.
 */
package com.platform.devicesync.transport

enum class SelectedTransportEngine {
    FLP
}
