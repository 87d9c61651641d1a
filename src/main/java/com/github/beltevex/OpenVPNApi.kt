/*
 * Wraps the OpenVPN library around one active profile: configParser turns config text into a
 * VpnProfile, and connect or disconnect register that profile with the shared ProfileManager,
 * persist it and start or stop the tunnel. Failures while parsing or removing profiles are printed
 * rather than thrown, so callers must handle a null profile.
 */
package com.github.beltevex

import android.content.Context
import de.blinkt.openvpn.VpnProfile
import de.blinkt.openvpn.core.ConfigParser
import de.blinkt.openvpn.core.ProfileManager
import de.blinkt.openvpn.core.VPNLaunchHelper
import java.io.BufferedReader
import java.io.InputStreamReader

object OpenVPNApi {


    private fun getPM(context: Context): ProfileManager {
        return ProfileManager.getInstance(context)
    }

    /**
     * Deletes every stored profile. Any exception, including a null list failing the !!, is
     * printed and ends the loop at that point.
     */
    private fun removeProfiles(context: Context) {
        try {
            val pr = getPM(context).profiles!!
            for (p in pr.toArray()) {
                val v = p as VpnProfile
                getPM(context).removeProfile(context, v)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Returns null when parsing or conversion throws. The blank line keeps the appended tls-cipher
     * directive on its own line even when the input has no trailing newline.
     */
    fun configParser(vpn_profile: String): VpnProfile? {
        // Allow legacy TLS ciphers
        val config = vpn_profile + "\n\ntls-cipher \"DEFAULT:@SECLEVEL=0\""

        val isr = InputStreamReader(config.byteInputStream())
        var vp: VpnProfile? = null

        try {
            val cp = ConfigParser()
            cp.parseConfig(BufferedReader(isr))
            vp = cp.convertProfile()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return vp
    }

    /**
     * Parses the same way as the single-argument overload, then stores the credentials on the
     * result. A parse failure still yields null.
     */
    fun configParser(vpn_profile: String, username: String, password: String): VpnProfile? {
        // Allow legacy TLS ciphers
        val config = vpn_profile + "\n\ntls-cipher \"DEFAULT:@SECLEVEL=0\""

        val isr = InputStreamReader(config.byteInputStream())
        var vp: VpnProfile? = null

        try {
            val cp = ConfigParser()
            cp.parseConfig(BufferedReader(isr))
            vp = cp.convertProfile()
            vp?.mUsername = username
            vp?.mPassword = password
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return vp
    }

    /**
     * Order matters here. Old profiles are cleared and the new one is named before it is added.
     * Then the list is saved and the profile stored, and only after that is OpenVPN launched from
     * it.
     */
    fun connect(context: Context,name:String?, profile: VpnProfile) {
        removeProfiles(context)
        profile.mName = name
        getPM(context).addProfile(profile)
        getPM(context).saveProfileList(context)
        ProfileManager.saveProfile(context, profile)
        VPNLaunchHelper.startOpenVpn(profile, context)
    }


    fun disconnect(context: Context,name: String?, profile: VpnProfile) {
        profile.mName= name
        getPM(context).removeProfile(context,profile)
        ProfileManager.saveProfile(context,profile)
        VPNLaunchHelper.stopOpenVpn(profile, context)
    }
}
