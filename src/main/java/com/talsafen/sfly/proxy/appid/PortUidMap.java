package com.talsafen.sfly.proxy.appid;

import java.util.HashMap;

/**
 * Local TCP port to owning UID, filled from the /proc tables; an unknown port reads -1.
 */
public class PortUidMap {
	private final HashMap<Integer, Integer> map = new HashMap<Integer, Integer>();

	public Integer get(Integer port) {
		Integer uid = map.get(port);
		return uid == null ? -1 : uid;
	}

	public void put(Integer port, Integer uid) {
		map.put(port, uid);
	}

	public void clear() {
		map.clear();
	}
}
