// Stand-in for Fabric, which starts crash reporting kits: its kits need no start here.
package io.fabric.sdk.android

import android.content.Context

abstract class Kit

object Fabric {

	/**
	 * Unlike Fabric, which starts the given kits, this ignores its arguments.
	 */
	@JvmStatic
	fun with(context: Context, vararg kits: Kit) {}
}
