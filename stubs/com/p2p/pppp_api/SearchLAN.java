// Stand-in for the vendor P2P SDK's SearchLAN: the LAN device search. It finds the device ids a test
// puts in devicesOnLan, at once.
package com.p2p.pppp_api;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SearchLAN {
  /** Device side, for tests: the ids a LAN search finds. */
  public static final List<String> devicesOnLan = new CopyOnWriteArrayList<>();

  /** Sets count[0] to the number of devices found; searchTime is not waited. */
  public static SearchLAN_Result[] searchLAN(int[] count, int searchTime) {
    Object[] ids = devicesOnLan.toArray();
    SearchLAN_Result[] results = new SearchLAN_Result[ids.length];
    for (int i = 0; i < ids.length; i++) results[i] = new SearchLAN_Result(((String) ids[i]).getBytes());
    count[0] = results.length;
    return results;
  }
}
