/*
 * Holds the game, partner and key settings plus the chosen environment, and maps that environment
 * to a server domain for requests.
 */
package com.renlatec.android.payment.sdk;

class Configure extends KeepIt{

	public static final String TM_HOME_URL_TEST = "http://dev.fox.example/games";
	public static final String TM_HOME_URL_LIVE = "https://fox.example/games";

	private String mGameId = "";
	private String mPartenerId = "";
	private String mPrivateKey = "";
	private RenlatecPayment.Environment mEnv = RenlatecPayment.Environment.LIVE;
	
	/**
	 * A null argument leaves the previous value, so init can pass null to keep a setting
	 * unchanged.
	 */
	void setGameId(String gameId){
		if(gameId!=null){
			mGameId = gameId;
		}
	}
	
	void setPartenerId(String partenerId){
		if(partenerId!=null){
			mPartenerId = partenerId;
		}
	}
	
	void setPrivateKey(String privateKey){
		if(privateKey!=null){
			mPrivateKey = privateKey;
		}
	}
	
	void setTestMode(RenlatecPayment.Environment env){
		mEnv = env;
	}
	
	String getGameId(){
		return mGameId;
	}
	
	String getPartenerId(){
		return mPartenerId;
	}
	
	String getPrivateKey(){
		return mPrivateKey;
	}
	
	boolean isLiveEnv(){
		return mEnv==RenlatecPayment.Environment.LIVE;
	}
	
	String getDomain(){
		String domain;
		switch(mEnv){
		case TEST:domain = "http://dev.fox.example";break;
		case RC:domain = "http://rc.fox.example";break;
		// LIVE reaches this default and gets the HTTPS production domain.
		default:domain = "https://fox.example";break;
		}
		return domain;
	}

}
