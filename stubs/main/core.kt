// Stand-in for ics-openvpn's ConfigParser, ProfileManager and VPNLaunchHelper, which no registry here serves:
// only the members that OpenVPNApi calls. The OpenVPN engine itself is not rebuilt.
package de.blinkt.openvpn.core

import android.content.Context
import android.content.Intent
import de.blinkt.openvpn.VpnProfile
import java.io.BufferedReader
import java.io.ObjectOutputStream

class ConfigParser {
    class ConfigParseError(reason: String) : Exception(reason)

    /**
     * Each option keeps only its last line here, unlike ics-openvpn's parser, which keeps every
     * occurrence.
     */
    private val options = HashMap<String, List<String>>()

    fun parseConfig(reader: BufferedReader) {
        var block: String? = null
        for (line in reader.lineSequence().map { it.trim() }) {
            if (block != null) {
                if (line == "</$block>") block = null
            } else if (line.startsWith("<") && line.endsWith(">")) {
                // Inline blocks are skipped here, while ics-openvpn's parser keeps their content
                // as the option's value.
                block = line.substring(1, line.length - 1)
            } else if (line.isNotEmpty() && line[0] != '#' && line[0] != ';') {
                val args = Regex("\"([^\"]*)\"|(\\S+)").findAll(line).map { it.groupValues[1] + it.groupValues[2] }.toList()
                options[args[0]] = args
            }
        }
        if (block != null) throw ConfigParseError("<$block> is never closed")
    }

    fun convertProfile(): VpnProfile {
        val remote = options["remote"] ?: throw ConfigParseError("No remote given")
        return VpnProfile().apply {
            mServerName = remote[1]
            mServerPort = remote.getOrElse(2) { options["port"]?.get(1) ?: "1194" }
            mProto = remote.getOrElse(3) { options["proto"]?.get(1) ?: "udp" }
            mTlsCipher = options["tls-cipher"]?.get(1)
        }
    }
}

class ProfileManager private constructor() {
    val profiles = java.util.ArrayList<VpnProfile>()

    fun addProfile(profile: VpnProfile) {
        profiles.add(profile)
    }

    fun removeProfile(context: Context, profile: VpnProfile) {
        profiles.remove(profile)
        context.deleteFile("${profile.uuid}.vp")
        saveProfileList(context)
    }

    fun saveProfileList(context: Context) {
        context.getSharedPreferences("VPNList", Context.MODE_PRIVATE).edit()
            .putStringSet("vpnlist", profiles.map { it.uuid }.toSet()).apply()
    }

    companion object {
        private val instance = ProfileManager()

        /**
         * The context is ignored and nothing is loaded, unlike ics-openvpn, which reads the saved
         * profile list.
         */
        fun getInstance(context: Context): ProfileManager {
            return instance
        }

        fun saveProfile(context: Context, profile: VpnProfile) {
            ObjectOutputStream(context.openFileOutput("${profile.uuid}.vp", Context.MODE_PRIVATE)).use { it.writeObject(profile) }
        }
    }
}

// Asks Android to start or stop the engine's service; no engine runs here.
object VPNLaunchHelper {
    fun startOpenVpn(profile: VpnProfile, context: Context) {
        context.startService(engine(profile, context))
    }

    fun stopOpenVpn(profile: VpnProfile, context: Context) {
        context.stopService(engine(profile, context))
    }

    private fun engine(profile: VpnProfile, context: Context): Intent {
        return Intent().setClassName(context, "de.blinkt.openvpn.core.OpenVPNService")
            .putExtra("de.blinkt.openvpn.profileUUID", profile.uuid)
    }
}
