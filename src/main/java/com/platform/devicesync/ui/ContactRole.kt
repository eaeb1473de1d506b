/*
 * Lists contact roles, each with a label string resource and an optional slot number; neighbors
 * have none.
 */
package com.platform.devicesync.ui

import com.platform.devicesync.R

internal enum class ContactRole(val labelRes: Int, val slot: Int?) {
    MAMA(R.string.role_mama, 1),
    PAPA(R.string.role_papa, 2),
    DAUGHTER(R.string.role_daughter, 3),
    SON(R.string.role_son, 4),
    NEIGHBORS(R.string.role_neighbors, null),
}
