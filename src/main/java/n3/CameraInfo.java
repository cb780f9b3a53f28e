package n3;

/**
 * A camera's setting row id and push mode, as CameraDatabase reads them from TabCameras.
 */
public class CameraInfo {
	private int settingId;
	private int pushMode;

	public int getSettingId() {
		return settingId;
	}

	public void setSettingId(int settingId) {
		this.settingId = settingId;
	}

	public int getPushMode() {
		return pushMode;
	}

	public void setPushMode(int pushMode) {
		this.pushMode = pushMode;
	}
}
