/*
 * Holds the provisioning key bytes, Base64-decoded when the object initializes.
 */
package com.platform.devicesync.provisioning

import java.util.Base64

object PublicKeys {
    val PROVISIONING_KEY: ByteArray = Base64.getDecoder().decode(
        ""
    )
}
