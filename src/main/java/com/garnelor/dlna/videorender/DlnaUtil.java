package com.garnelor.dlna.videorender;

import cn.veldera.player.base.DpsInfoStore;

public class DlnaUtil {
	/**
	 * The renderer can be reached only while this device has a usable host address.
	 */
	public static boolean isNetAccesible() {
		return DpsInfoStore.getHostIp() != null;
	}
}
