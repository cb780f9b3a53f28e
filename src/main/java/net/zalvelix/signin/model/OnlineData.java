package net.zalvelix.signin.model;

/**
 * OnlineData is a class used for storing online status
 */
public class OnlineData {
  private int status;
  /**
   * Never assigned here, so it reads 0 unless deserialization sets it.
   */
  private int offlineTime;

  public OnlineData() {
    status = 0;
  }

  public int getOfflineTime() {
    return offlineTime;
  }

  public int getStatus() {
    return status;
  }

}
