/*
 * Holds only string constants and has no methods. There are two service addresses, one of them
 * built from SELF_UPDATE, and many short keys named for device, SIM, network, screen and version
 * values.
 */
package com.vivo.upgrade.utils;

public class DataLoader {
	
	private static final boolean DEBUG = false;

	/** system checker url */	
	public static final String CHECK_SYSTEM_UPDATE_URL = "http://sysupgrade.example/checkapp/query";
	/** self upgrade url */	
	public static String SELF_UPDATE = "http://comm.inner.example/";
	
    /**
     * Concatenated once when the class initializes, because SELF_UPDATE is neither final nor a
     * compile-time constant. Assigning SELF_UPDATE later at run time leaves this value unchanged.
     */
    public static final String CHECK_APP_UPDATE_URL = SELF_UPDATE + "upapk/apk/query";
	
	public static final String PARAM_CHECK_BY_USER = "manual";

	//get sim info
    public static final String PARAM_SIM_TIME1 = "st1";
    /**
     * Most SIM keys come in pairs whose suffix 1 or 2 tells the two entries apart.
     * PARAM_SIM_COUNT, PARAM_SIM_STATE and PARAM_NETWORK_TYPE have no pair.
     */
    public static final String PARAM_SIM_TIME2 = "st2";
    public static final String PARAM_SIM_NAME1 = "sn1";
    public static final String PARAM_SIM_NAME2 = "sn2";
    public static final String PARAM_SIM_COUNT = "sf";
    public static final String PARAM_SIM_STATE = "sim_state";
    public static final String PARAM_NETWORK_TYPE = "nt";
    public static final String PARAM_SIM_MODE1 = "sm1";
    public static final String PARAM_SIM_MODE2 = "sm2";
    public static final String PARAM_SIM_NETCLASS_1 = "srm1";
	public static final String PARAM_SIM_NETCLASS_2 = "srm2";
	public static final String PARAM_NET_STATE_CLASS_1 = "net_state_class_1";
	public static final String PARAM_NET_STATE_CLASS_2 = "net_state_class_2";
	public static final String PARAM_SIM_TYPE_1 = "sim_type_1";
    public static final String PARAM_SIM_TYPE_2 = "sim_type_2";
	
    //imei
	public static final String MIEI_CODE_TAG = "imei";
	//model
	public static final String MODEL_NUMBER_TAG = "model";
	//elapsed time     
	public static final String ELAPSED_TIME_TAG = "elapsedtime";
	//global system upgrade source tag
	public static final String REQUEST_SOURCE_TAG = "cs";
    public final static String E_ID_TAG = "e";

	public static final String ANDROID_VER = "av";
    public static final String ANDROID_NAME = "an";
    
    public static final String PIC_TYPE = "pictype";
    public static final String PARAM_PIC_WEBP = "webp";
    
    public static final String SCREEN_DENSITY = "density";
    public static final String SCREEN_SIZE = "screensize";
    
    public static final String JAR_VER = "upJarVer";
    
    public static final String APP_VERSION_CODE = "app_version";
    
    public static final String CLICK_APP_FROM = "cfrom";
}
