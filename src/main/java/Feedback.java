/**
 * Silent default with no side effects; getState returns 1, which reads as not ready to callers.
 */
class Feedback {

	boolean isMuted() {
		return false;
	}
	
	boolean isActive() {
		return false;
	}

	void resetAll() {
	}
	
	void stopAll() {
	}

	void disable() {
	}
	
	public boolean isSoundPlaying() {
		return false;
	}

	public boolean initSounds(long param, boolean force) {
		return false;
	}

	void playTac(int key) {
	}

	void playTic(int key) {
	}

	public int getState() {
		return 1;
	}

	public void setState(int state) {
	}

	public int getLastFrequency(){
		return 0;
	}


	public void setGain(int gain) {
	}

	public void setLoopCount(int count) {
	}

	void playNote(int key, int row, long param) {
	}

	void setLights(boolean on) {
	}

	void vibrateShort() {
	}

	void vibrateLong() {
	}

	boolean hasLights() {
		return false;
	}

	boolean hasVibration() {
		return false;
	}

	void setVibration(boolean on) {
	}

}
