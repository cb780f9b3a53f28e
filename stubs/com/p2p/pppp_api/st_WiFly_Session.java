// Stand-in for the vendor P2P SDK's st_WiFly_Session: the session info PPCS_APIs.PPCS_Check fills.
package com.p2p.pppp_api;

public class st_WiFly_Session {
  /** 0 = direct P2P, 1 = relayed (the app's "P2P" / "RLY" labels). */
  int mode = -1;

  public int getMode() {
    return mode;
  }
}
