package com.velronia.syncrify.client;

/**
 * Singleton holding the mode the client runs in.
 */
public class ModeSelector {
	
	private static ModeSelector instance = null;	
	
    public static ModeSelector getInstance() {
        if ( instance == null ) {
            instance = new ModeSelector();
        }
        return instance;
    }
    
	/**
	 * Starts at 0, so isReady stays false until setMode stores 2; every other value also reads as
	 * not ready.
	 */
	private byte mode = 0;
	
	private ModeSelector() {}
	
	// True only when the mode has been set to 2
	public boolean isReady() {
		if ( mode == 2 ) return true;
		
		return false;
	}
	
	public void setMode(byte type) {
		this.mode = type;
	}
	
}
