// Stand-in for the tun device under Robolectric, a shadow of VpnService.Builder: the string forms hand on to the
// InetAddress forms (the JVM lacks libcore's parser), apps are checked with the package manager, and establish()
// keeps the config and gives a descriptor on a temporary file in place of the tun.
package com.github.fenmevan

import android.net.VpnService
import android.os.ParcelFileDescriptor
import com.android.internal.net.VpnConfig
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.net.InetAddress

@Implements(VpnService.Builder::class)
class ShadowTunBuilder {
    companion object {
        var config: VpnConfig? = null
        var tun: ParcelFileDescriptor? = null
    }

    @RealObject
    private lateinit var builder: VpnService.Builder

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder {
        return builder.addAddress(InetAddress.getByName(address), prefixLength)
    }

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder {
        return builder.addRoute(InetAddress.getByName(address), prefixLength)
    }

    @Implementation
    protected fun verifyApp(packageName: String) {
        RuntimeEnvironment.getApplication().packageManager.getApplicationInfo(packageName, 0)
    }

    @Implementation
    fun establish(): ParcelFileDescriptor {
        config = ReflectionHelpers.getField<VpnConfig>(builder, "mConfig").apply {
            addresses = ReflectionHelpers.getField(builder, "mAddresses")
            routes = ReflectionHelpers.getField(builder, "mRoutes")
        }
        tun = ParcelFileDescriptor.open(File.createTempFile("tun", null), ParcelFileDescriptor.MODE_READ_WRITE)
        return tun!!
    }
}
