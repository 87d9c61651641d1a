// Stand-in for ics-openvpn's VpnProfile, which no registry here serves: only what OpenVPNApi and ConfigParser use.
package de.blinkt.openvpn

import java.io.Serializable
import java.util.UUID

class VpnProfile : Serializable {
    val uuid = UUID.randomUUID().toString()
    var mName: String? = null
    var mUsername: String? = null
    var mPassword: String? = null
    var mServerName = ""
    var mServerPort = ""
    var mProto = ""
    var mTlsCipher: String? = null
}
