/*
 * Finds a device identifier and caches the first non-empty one in SharePreferenceManager under
 * Util.PHONE_IMEI. The static initializer reads platform system properties once and decides
 * whether the device has multiple SIMs: before Lollipop it does so through platform classes found
 * by reflection, and from Lollipop on through TelephonyManager.isMultiSimEnabled. getImei then
 * tries, in order, the cache, a CDMA-only binder lookup, slot 0 of a multi-SIM manager, and
 * TelephonyManager.getDeviceId. The reflective helpers catch their failures and return an empty
 * string or false, so a failure moves getImei on to the next source.
 */
package com.vivo.upgrade.utils;

import android.content.Context;
import android.os.Build;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ImeiUtis {

    private static final String TAG = "Upgrade.ImeiUtils";
    
	private static String PLATFORM_INFO = null;
	private static String PLATFORM_TAG = "ro.vivo.product.solution";
    private static String PLATFORM_INFO2 = null;
    private static String PLATFORM_TAG2 = "ro.vivo.product.platform";
	private static String PRODUCT_TAG = "ro.product.model.bbk";
	
	private static String QCOM_PLATFORM = "QCOM";
	private static String MTK_PLATFORM = "MTK";
	private static String MTK6589_PLATFORM = "MTK6589";
	
	/**
	 * Only the static initializer below writes these flags, and all start false. While
	 * isMulSimCard stays false, getImei skips the slot lookup entirely.
	 */
	private static boolean isMtk = false;
	private static boolean isQcom = false;
	private static boolean isMTK6589 = false;
	private static boolean isMulSimCard = false;
	
	/**
	 * True when the property value contains "CTCC" anywhere. In getImei this check takes
	 * precedence over the multi-SIM path.
	 */
	private static final boolean IS_CDMA_DEVICE = Reflact.getSystemProperties("ro.vivo.op.entry", "no").contains("CTCC");

    /**
     * Reaches the telephony binder through ServiceManager.getService and
     * ITelephony.Stub.asInterface, then calls getImei on it. A null interface and each caught
     * reflection exception both yield an empty string, which getImei treats as a missing value.
     */
    private static String getImei1OfCdma() {
        try {
            Class<?> ServiceManager = Class.forName("android.os.ServiceManager");
            Method getService = ServiceManager.getMethod("getService", String.class);

            Object remoteService = getService.invoke(null, Context.TELEPHONY_SERVICE);
            Class<?> stub = Class.forName("com.android.internal.telephony.ITelephony$Stub");

            Method asInterface = stub.getMethod("asInterface", IBinder.class);
            Object iTelephony = asInterface.invoke(null, remoteService);
            if (iTelephony == null) {
                return "";
            }

            Method getImei = iTelephony.getClass().getMethod("getImei");
            return (String) getImei.invoke(iTelephony);

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return "";
    }
	
	static {
		// This runs after the field initializers above because static initialization follows
		// textual order. The tag fields are not final, so moving this block above them would pass
		// null keys.
		PLATFORM_INFO = Reflact.getSystemProperties(PLATFORM_TAG, "");
        PLATFORM_INFO2 = Reflact.getSystemProperties(PLATFORM_TAG2, "");

		isQcom = QCOM_PLATFORM.equals(PLATFORM_INFO);
		isMtk = MTK_PLATFORM.equals(PLATFORM_INFO);
		// isQcom and isMtk compare the same first property against different strings, so at most
		// one of them is true.
		isMTK6589 = MTK6589_PLATFORM.equals(PLATFORM_INFO2); 
		
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
		    if (isMtk) {
		        Class<?> clz = null ;
		        Field field = null;
		        //MTK_GEMINI_SUPPORT  
		        try {
		            clz = Class.forName("com.mediatek.common.featureoption.FeatureOption");
		            field = clz.getDeclaredField("MTK_GEMINI_SUPPORT");
		            field.setAccessible(true);
		            // MTK_GEMINI_SUPPORT is read from a fresh instance of the feature class. Any
		            // failure, including a missing class, leaves isMulSimCard at false.
		            isMulSimCard = field.getBoolean(clz.newInstance());
		            
		            field = clz.getDeclaredField("MTK_VT3G324M_SUPPORT");
		            field.setAccessible(true);
		        }catch(Exception e) {
		            Log.e(TAG, "Exception " + e.getMessage());
		        }
		    } else if (isQcom) {
		        // Reset to false before the reflective calls, so a missing class or a failed
		        // invoke leaves the single-SIM answer.
		        isMulSimCard = false;
		        
		        try {
		            Class<?> clz = Class.forName("android.telephony.MSimTelephonyManager");
		            Method method = null, method1 = null;  
		            method1 = clz.getMethod("getDefault"); 
		            
		            if(null != method1) {
		                Object inst = method1.invoke(null);
		                method = clz.getMethod("isMultiSimEnabled");
		                if(null != method) {
		                    isMulSimCard = (Boolean) method.invoke(inst);
		                }
		            }
		        } catch(Exception e) {
		            Log.e(TAG, "Exception qcom error" + e.getMessage());
		        }
		    }
		} else {
		    // From Lollipop on, the answer comes from TelephonyManager whatever the platform flags
		    // say. isMtk still chooses which slot lookup getImei uses.
		    isMulSimCard = isMultiSimEnabled();
		}
		
		Log.d(TAG, "isMtk " + isMtk + " isMulSimCard " + isMulSimCard);
	}
	
	/**
	 * Returns an empty string on any exception. Otherwise it returns whatever getDeviceId(slot)
	 * gives, null included, and getImei handles both cases with TextUtils.isEmpty.
	 */
	private static String getDeviceIdOfMtk(int slot) {
        String deviceId ="" ;
        Class<?> clz = null ;       
        try {
            clz = Class.forName("com.mediatek.telephony.TelephonyManagerEx");
            
            Method method = null, method1 = null;
            
            method1 = clz.getMethod("getDefault"); 
            
            if(method1 != null){          
                Object inst = method1.invoke(null);    
                method = clz.getMethod("getDeviceId", int.class);    
                if(method != null){
                    deviceId = (String) method.invoke(inst, slot);
                }                
            }
        }catch(Exception e) {
        }
        return deviceId;
    }
	
	/**
	 * Follows the same reflective pattern as getDeviceIdOfMtk, against MSimTelephonyManager, with
	 * the same empty-string result on failure.
	 */
	private static String getDeviceIdOfQcom(int slot) {
	    String deviceId ="" ;
        Class<?> clz = null ;       
        try {
            clz = Class.forName("android.telephony.MSimTelephonyManager");   
            
            Method method = null, method1 = null;
            
            method1 = clz.getMethod("getDefault"); 
            
            if(method1 != null){          
                Object inst = method1.invoke(null);    
                method = clz.getMethod("getDeviceId", int.class);    
                if(method != null){
                    deviceId = (String) method.invoke(inst, slot);
                }                
            }
        }catch(Exception e) {
        }
        return deviceId;
	}
	
	public static String getImei(Context context) {
	    TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	    String imei = "";
	    final SharePreferenceManager spManager = SharePreferenceManager.getInstance();
        imei = spManager.getString(
		        Util.PHONE_IMEI,
		        "");
        // A non-empty cached value wins, so later calls skip every telephony lookup. The CDMA
        // branch and the multi-SIM branch exclude each other, and either one falls through to
        // TelephonyManager.getDeviceId when it returns empty.
        if (TextUtils.isEmpty(imei)) {
            if (IS_CDMA_DEVICE) {
                imei = getImei1OfCdma();
            } else if (isMulSimCard) {
                if (isMtk) {
                    imei = getDeviceIdOfMtk(0);
                } else {
                    imei = getDeviceIdOfQcom(0);
                }

            }
            if (TextUtils.isEmpty(imei)) {
                imei = tm.getDeviceId();
            }

            if (TextUtils.isEmpty(imei)) {
                // The fixed placeholder is returned without being stored, so the next call tries
                // every source again.
                imei = "123456789012345";
            } else {
                spManager.putString(Util.PHONE_IMEI,
                        imei);
            }

        }
	    return imei;
	}
	
	/**
	 * The local isMulSimCard hides the static field, which only the initializer's call assigns
	 * from this result. Any reflection failure returns false.
	 */
	private static boolean isMultiSimEnabled() {
	    boolean isMulSimCard = false;
	    Class<?> clz = null ;       
        try {
            clz = Class.forName("android.telephony.TelephonyManager");
            Method method = null, method1 = null;
            
            method1 = clz.getMethod("getDefault");
            
            if(method1 != null) {
                Object inst = method1.invoke(null);
                method = clz.getMethod("isMultiSimEnabled");
                if(method != null) {
                    return (Boolean) method.invoke(inst);
                }
            }
        } catch(Exception e) {   
        }
        
       return isMulSimCard;
	}
	
}
