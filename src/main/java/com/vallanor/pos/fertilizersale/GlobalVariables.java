/*
 * Holds the app's process-wide state as static fields: device identity, login and retailer
 * details, the buyer and sale currently being entered, temporary company, plant, product and unit
 * selections, and lookup lists of string identifiers and names. Screens share data by calling the
 * static setters and getters, so every reader sees whatever the last writer stored. Three reset
 * methods clear or pre-fill groups of sale fields between transactions, and each covers a
 * different set of fields. The class also resolves the Wi-Fi MAC address. It asks WifiManager
 * first and, if that returns the fixed placeholder, tries the wlan0 network interface and then the
 * sysfs address file.
 */
package com.vallanor.pos.fertilizersale;

import android.content.res.Resources;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.mantra.mfs100.MFS100;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Every member except clearAllBuyerDetails is static, so values survive across screens for as long
 * as the process lives and are shared by all callers.
 */
public class GlobalVariables {
	/**
	 * Shared MFS100 device object, null until some caller assigns it; code using it has to handle
	 * the null case before that assignment.
	 */
	public static MFS100 mfs100 = null;

	/**
	 * Stays "WiFi_OFF" until setMacId is called; recupAdresseMAC returns an address but never
	 * stores it here.
	 */
	private static String MAC_ID = "WiFi_OFF";

	public static String getMacId() {
		return MAC_ID;
	}

	public static void setMacId(String macId) {
		MAC_ID = macId;
	}

	/**
	 * The company, plant and product lists form groups whose entries appear to belong together by
	 * position, but nothing in this class fills them or keeps their sizes equal; readers that pair
	 * entries by a shared index depend on whoever populates them.
	 */
	public static List<String> patchCompanyIdList = new ArrayList<>();
	public static List<String> patchCompanyShortNameList = new ArrayList<>();
	public static List<String> patchCompanyNameList = new ArrayList<>();

	public static List<String> patchPlantIdList = new ArrayList<>();
	public static List<String> patchPlantShortNameList = new ArrayList<>();
	public static List<String> patchPlantNameList = new ArrayList<>();
	public static List<String> patchPlantCompIdList = new ArrayList<>();

	public static List<String> patchProductIdList = new ArrayList<>();
	public static List<String> patchProductGroupIdList = new ArrayList<>();
	public static List<String> patchProductNameList = new ArrayList<>();
	public static List<String> patchProductTypeNameList = new ArrayList<>();

	/**
	 * The "Master" id lists are separate ArrayList instances from the id lists above, so changing
	 * one does not change the other.
	 */
	public static List<String> patchCompanyIdMasterList = new ArrayList<>();
	public static List<String> patchPlantIdMasterList = new ArrayList<>();
	public static List<String> patchProductIdMasterList = new ArrayList<>();

	/**
	 * Login status starts as the string "2", not empty, so a check for empty will not detect the
	 * logged-out state.
	 */
	private static String loginStatus = "2";
	private static String retailerID = "";
	private static String retailerPIN = "";
	private static String loggedInAADHAARNo = "";
	private static String aadharUserId = "";
	private static String loggedInMobileNo = "";
	private static String farmerName = "";
	private static String enrollmentNo = "";
	private static String epiKcc = "";
	private static String otherIdType = "";
	private static String tempCompanyId = "";
	private static String tempPlantId = "";
	private static String tempProductId = "";
	private static String tempUnitId = "";
	private static String agencyName="";
	private static String tinNumber="";
	private static String gstinNumber = "";
	/**
	 * Returned by getFailMsg until a caller overrides it, giving a non-empty default error text.
	 */
	private static String failMsg = "Connection error.";
	private static String version = "";
	private static String buyerId = "";
	private static String buyerName="";
	private static String buyerFatherName="";
	private static String villageId = "";
	private static String districtId = "";
	private static String subDistrictId = "";
	private static String fromDate = "";
	private static String toDate = "";
	private static String stateId = "";
	private static String ownerAdharNumber = "";
	private static String buyerAdharNumber = "";
	private static String date = "";
	private static String time = "";
	private static String villageName = "";
	private static String stateName = "";
	private static String districtName = "";
	private static String subDistrictName = "";
	private static String pattadarName = "";
	private static String pattadarFatherName = "";
	private static String cultivatedLand = "";
	private static String finalBillAmt = "";
	private static boolean isFound = false;
	private static boolean isAADHAAR = false;
	private static String idType = "";
	private static String idNumber = "";
	private static String loginType = "";
	private static String stateShortName = "";
	private static String webServiceURL = "";
	/**
	 * Aadhaar entry is treated as mandatory and offline mode as disabled until a setter changes
	 * them.
	 */
	private static boolean isAadharMandatory = true;
	private static boolean isOfflineModeEnabled = false;
	private static String scannedAADHAAR = "";
	private static String invoiceNumber = "";
	private static String receiverId = "";
	private static String shopUserType = "";
	private static String ekycTxnId="";
	/**
	 * Stays null until setResources is called, so getResources cannot be used before that.
	 */
	private static Resources resources;
	/**
	 * Kept as the string "false" rather than a boolean, so callers must compare its text.
	 */
	private static String versionUpdateNeeded ="false";

	public static Resources getResources() {
		return resources;
	}

	public static void setResources(Resources resources) {
		GlobalVariables.resources = resources;
	}

	public static String getLoginStatus() {
		return loginStatus;
	}

	public static void setLoginStatus(String loginStatus) {
		GlobalVariables.loginStatus = loginStatus;
	}

	public static String getRetailerID() {
		return retailerID;
	}

	public static void setRetailerID(String retailerID) {
		GlobalVariables.retailerID = retailerID;
	}

	public static String getRetailerPIN() {
		return retailerPIN;
	}

	public static void setRetailerPIN(String retailerPIN) {
		GlobalVariables.retailerPIN = retailerPIN;
	}

	public static String getLoggedInAADHAARNo() {
		return loggedInAADHAARNo;
	}

	public static void setLoggedInAADHAARNo(String loggedInAADHAARNo) {
		GlobalVariables.loggedInAADHAARNo = loggedInAADHAARNo;
	}

	public static String getAadharUserId() {
		return aadharUserId;
	}

	public static void setAadharUserId(String aadharUserId) {
		GlobalVariables.aadharUserId = aadharUserId;
	}

	public static String getLoggedInMobileNo() {
		return loggedInMobileNo;
	}

	public static void setLoggedInMobileNo(String loggedInMobileNo) {
		GlobalVariables.loggedInMobileNo = loggedInMobileNo;
	}

	public static void setFarmerName(String farmerName) {
		GlobalVariables.farmerName = farmerName;
	}

	public static String getFarmerName() {
		return farmerName;
	}

	public static void setEnrollmentNo(String enrollmentNo) {
		GlobalVariables.enrollmentNo = enrollmentNo;
	}
	public static String getErollmentNo() {
		return enrollmentNo;
	}


	public static void setEpiKcc(String epikcc) {
		GlobalVariables.epiKcc = epikcc;
	}
	public static String getEpiKcc() {
		return epiKcc;
	}

	public static void setOtherIdType(String otherIdType) {
		GlobalVariables.otherIdType = otherIdType;
	}
	public static String getOtherIdType() {
		return otherIdType;
	}

	public static String getTempCompanyId() {
		return tempCompanyId;
	}

	public static void setTempCompanyId(String tempCompanyId) {
		GlobalVariables.tempCompanyId = tempCompanyId;
	}

	public static String getTempPlantId() {
		return tempPlantId;
	}

	public static void setTempPlantId(String tempPlantId) {
		GlobalVariables.tempPlantId = tempPlantId;
	}

	public static String getTempProductId() {
		return tempProductId;
	}

	public static void setTempProductId(String tempProductId) {
		GlobalVariables.tempProductId = tempProductId;
	}

	public static String getTempUnitId() {
		return tempUnitId;
	}

	public static void setTempUnitId(String tempUnitId) {
		GlobalVariables.tempUnitId = tempUnitId;
	}

	/**
	 * Resets the four temporary selection ids together so that a later selection flow starts with
	 * no leftover company, plant, product or unit.
	 */
	public static void clearTempCompanyPlantProductUnitId() {
		tempCompanyId = "";
		tempPlantId = "";
		tempProductId = "";
		tempUnitId = "";
	}

	public static String getAgencyName() {
		return agencyName;
	}

	public static void setAgencyName(String agencyName) {
		GlobalVariables.agencyName = agencyName;
	}

	public static String getTinNumber() {
		return tinNumber;
	}

	public static void setTinNumber(String tinNumber) {
		GlobalVariables.tinNumber = tinNumber;
	}

	public static String getGstinNumber() {
		return gstinNumber;
	}

	public static void setGstinNumber(String gstinNumber) {
		GlobalVariables.gstinNumber = gstinNumber;
	}

	public static String getFailMsg() {
		return failMsg;
	}

	public static void setFailMsg(String failMsg) {
		GlobalVariables.failMsg = failMsg;
	}

	public static String getVersion() {
		return version;
	}

	public static void setVersion(String ver) {
		version = ver;
	}

	public static String getStateId() {
		return stateId;
	}

	public static void setStateId(String id) {
		stateId = id;
	}

	public static String getSubDistrictId() {
		return subDistrictId;
	}

	public static void setSubDistrictId(String subdistrictId) {
		subDistrictId = subdistrictId;
	}

	public static void setFromDate(String fromdate) {
		fromDate = fromdate;
	}

	public static void setToDate(String todate) {
		toDate = todate;
	}

	public static String getDistrictId() {
		return districtId;
	}

	public static void setDistrictId(String districtid) {
		districtId = districtid;
	}

	public static String getVillageId() {
		return villageId;
	}

	public static void setVillageId(String villageid) {
		villageId = villageid;
	}

	public static String getBuyerFatherName() {
		return buyerFatherName;
	}

	public static String getFromDate() {
		return fromDate;
	}

	public static String getToDate() {
		return toDate;
	}

	public static void setBuyerFatherName(String buyername) {
		buyerFatherName = buyername;
	}

	public static String getBuyerName() {
		return buyerName;
	}

	public static void setBuyerName(String buyername) {
		buyerName = buyername;
	}

	public static String getBuyerId() {
		return buyerId;
	}

	public static void setBuyerId(String buyerid) {
		buyerId = buyerid;
	}

	/**
	 * fatherSpouseName, aadharState and aadharDistrict are declared further down without
	 * initialisers, so these getters return null, not "", until the matching setter runs.
	 */
	public static String getFatherSpouseName() {
		return fatherSpouseName;
	}

	public static void setFatherSpouseName(String fatherName) {
		fatherSpouseName = fatherName;
	}

	public static String getAadharState() {
		return aadharState;
	}

	public static void setAadharState(String state) {
		aadharState = state;
	}

	public static String getAadharDistrict() {
		return aadharDistrict;
	}

	public static void setAadharDistrict(String district) {
		aadharDistrict = district;
	}

	public static String getOwnerAdharNumber() {
		return ownerAdharNumber;
	}

	public static void setOwnerAdharNumber(String ownerAadharNo) {
		ownerAdharNumber = ownerAadharNo;
	}

	public static String getBuyerAdharNumber() {
		return buyerAdharNumber;
	}

	public static void setBuyerAdharNumber(String buyerAadharNo) {
		buyerAdharNumber = buyerAadharNo;
	}

	/**
	 * No initial value, unlike the other string fields, so the default is null.
	 */
	private static String fatherSpouseName;

	private static String aadharState;

	private static String aadharDistrict;

	/**
	 * Instance method, so it needs a GlobalVariables object even though it only writes static
	 * fields. It blanks just the buyer name, father name and four location ids, and it leaves the
	 * Aadhaar numbers, location names, date, time and amounts as they were.
	 */
	public void clearAllBuyerDetails() {
		buyerName = "";
		buyerFatherName = "";
		villageId = "";
		districtId = "";
		subDistrictId = "";
		stateId = "";
	}

	public static String getDate() {
		return date;
	}

	public static void setDate(String datevalue) {
		date = datevalue;
	}

	public static String getTime() {
		return time;
	}

	public static void setTime(String timeValue) {
		time = timeValue;
	}

	/**
	 * Blanks the buyer, location, land, bill, date, time and id fields to "" and resets isFound.
	 * Login, retailer, temporary selection ids, invoiceNumber, receiverId and the three
	 * late-declared fields keep their values.
	 */
	public static void clearAllSaleVariables() {
		buyerName = "";
		buyerFatherName = "";
		villageId = "";
		districtId = "";
		subDistrictId = "";
		stateId = "";
		buyerAdharNumber = "";
		ownerAdharNumber = "";
		date = "";
		time = "";
		villageName = "";
		stateName = "";
		districtName = "";
		subDistrictName = "";
		pattadarName = "";
		pattadarFatherName = "";
		cultivatedLand = "";
		finalBillAmt = "";
		isFound = false;
		idNumber = "";
		idType = "";
	}

	/**
	 * Pre-fills sale fields with placeholders, using "NA" for text, "0" for ids and "0.0" for
	 * cultivated land, instead of empty strings. The Aadhaar numbers, date, time and finalBillAmt
	 * are not touched. For example, calling clearAllSaleVariables and then this method leaves date
	 * as "" while buyerName becomes "NA".
	 */
	public static void initializeAllSaleVariables() {
		buyerName = "NA";
		buyerFatherName = "NA";
		villageId = "0";
		districtId = "0";
		subDistrictId = "0";
		stateId = "0";
		villageName = "NA";
		stateName = "NA";
		districtName = "NA";
		subDistrictName = "NA";
		pattadarName = "NA";
		pattadarFatherName = "NA";
		cultivatedLand = "0.0";
		isFound = false;
		idNumber = "NA";
		idType = "NA";
	}

	public static String getVillageName() {
		return villageName;
	}

	public static void setVillageName(String villageName) {
		GlobalVariables.villageName = villageName;
	}

	public static String getStateName() {
		return stateName;
	}

	public static void setStateName(String stateName) {
		GlobalVariables.stateName = stateName;
	}

	public static String getDistrictName() {
		return districtName;
	}

	public static void setDistrictName(String districtName) {
		GlobalVariables.districtName = districtName;
	}

	public static String getSubDistrictName() {
		return subDistrictName;
	}

	public static void setSubDistrictName(String subDistrictName) {
		GlobalVariables.subDistrictName = subDistrictName;
	}

	public static String getPattadarName() {
		return pattadarName;
	}

	public static void setPattadarName(String pattadarName) {
		GlobalVariables.pattadarName = pattadarName;
	}

	public static String getPattadarFatherName() {
		return pattadarFatherName;
	}

	public static void setPattadarFatherName(String pattadarFatherName) {
		GlobalVariables.pattadarFatherName = pattadarFatherName;
	}

	public static String getCultivatedLand() {
		return cultivatedLand;
	}

	public static void setCultivatedLand(String cultivatedLand) {
		GlobalVariables.cultivatedLand = cultivatedLand;
	}

	public static String getFinalBillAmt() {
		return finalBillAmt;
	}

	public static void setFinalBillAmt(String finalBillAmt) {
		GlobalVariables.finalBillAmt = finalBillAmt;
	}

	public static boolean isFound() {
		return isFound;
	}

	public static void setIsFound(boolean value) {
		isFound = value;
	}

	public static boolean isAADHAAR() {
		return isAADHAAR;
	}

	public static void setIsAADHAAR(boolean isAADHAAR) {
		GlobalVariables.isAADHAAR = isAADHAAR;
	}

	public static String getIdType() {
		return idType;
	}

	public static void setIdType(String idType) {
		GlobalVariables.idType = idType;
	}

	public static String getIdNumber() {
		return idNumber;
	}

	public static void setIdNumber(String idNumber) {
		GlobalVariables.idNumber = idNumber;
	}

	public static String getLoginType() {
		return loginType;
	}

	public static void setLoginType(String loginType) {
		GlobalVariables.loginType = loginType;
	}

	public static String getStateShortName() {
		return stateShortName;
	}

	public static void setStateShortName(String stateShortName) {
		GlobalVariables.stateShortName = stateShortName;
	}

	public static String getWebServiceURL() {
		return webServiceURL;
	}

	public static void setWebServiceURL(String url) {
		webServiceURL = url;
	}

	public static boolean isAadharMandatory() {
		return isAadharMandatory;
	}

	public static void setIsAadharMandatory(boolean isAadharMandatory) {
		GlobalVariables.isAadharMandatory = isAadharMandatory;
	}

	public static boolean isOfflineModeEnabled() {
		return isOfflineModeEnabled;
	}

	public static void setIsOfflineModeEnabled(boolean isOfflineModeEnabled) {
		GlobalVariables.isOfflineModeEnabled = isOfflineModeEnabled;
	}

	public static String getScannedAADHAAR() {
		return scannedAADHAAR;
	}

	public static void setScannedAADHAAR(String scannedAADHAAR) {
		GlobalVariables.scannedAADHAAR = scannedAADHAAR;
	}

	public static String getInvoiceNumber() {
		return invoiceNumber;
	}

	public static void setInvoiceNumber(String invoiceNumber) {
		GlobalVariables.invoiceNumber = invoiceNumber;
	}

	public static String getReceiverId() {
		return receiverId;
	}

	public static void setReceiverId(String receiverId) {
		GlobalVariables.receiverId = receiverId;
	}

	public static String getshopUserType() {
		return shopUserType;
	}

	public static void setshopUserType(String shopUserType) {
		GlobalVariables.shopUserType = shopUserType;
	}

	public static String getekycTxnId() {
		return ekycTxnId;
	}

	public static void setekycTxnId(String ekycTxnId) {
		GlobalVariables.ekycTxnId = ekycTxnId;
	}

	public static String getVersionUpdateNeeded() {
		return versionUpdateNeeded;
	}
	public static void setVersionUpdateNeeded(String status) {
		GlobalVariables.versionUpdateNeeded = status;
	}

	/**
	 * Fixed placeholder that WifiInfo.getMacAddress returns on newer Android versions instead of
	 * the real hardware address.
	 */
	private static final String marshmallowMacAddress = "02:00:00:00:00:00";
	/**
	 * Kernel sysfs file exposing the wlan0 hardware address as text.
	 */
	private static final String fileAddressMac = "/sys/class/net/wlan0/address";

	// When the placeholder address is reported, read the real one from the wlan0 interface or from sysfs.
	public static String recupAdresseMAC(WifiManager wifiMan) {
		// Reads the current connection info; a null WifiManager would throw here, before any
		// fallback is reached.
		WifiInfo wifiInf = wifiMan.getConnectionInfo();

		// Only the exact placeholder triggers the fallbacks; any other reported value is returned
		// unchanged.
		if(wifiInf.getMacAddress().equals(marshmallowMacAddress)){
			String ret = null;
			try {
				// The interface lookup runs first. It returns null only when no wlan0 interface is
				// found or its lookup fails, and it returns "" when wlan0 has no hardware address;
				// "" is not null, so in that case the file fallback is skipped.
				ret= getAdressMacByInterface();
				if (ret != null) {
					return ret;
				} else {
					// The file read can throw, for example when the path is missing or unreadable;
					// that exception is caught below.
					ret = getAddressMacByFile(wifiMan);
					return ret;
				}
			} catch (IOException e) {
				Log.e("MobileAccess", "Erreur lecture propriete Adresse MAC");
			} catch (Exception e) {
				Log.e("MobileAcces", "Erreur lecture propriete Adresse MAC ");
			}
			// Reached only when one of the fallbacks threw, so the caller receives the placeholder
			// again rather than null.
			return marshmallowMacAddress;
		}else{
			return wifiInf.getMacAddress();
		}
	}

	private static String getAdressMacByInterface(){
		try {
			// Collections.list turns the interface Enumeration into a list so it can be looped
			// over; an exception here is caught by the handler below, which leads to null.
			List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface nif : all) {
				if (nif.getName().equalsIgnoreCase("wlan0")) {
					byte[] macBytes = nif.getHardwareAddress();
					// An interface without a hardware address yields "", which stops
					// recupAdresseMAC from trying the file.
					if (macBytes == null) {
						return "";
					}

					StringBuilder res1 = new StringBuilder();
					for (byte b : macBytes) {
						// Each byte becomes two uppercase hex digits and a colon; for example,
						// bytes 0x0A and 0xFF build "0A:FF:", and the step below trims it to
						// "0A:FF".
						res1.append(String.format("%02X:",b));
					}

					// Guards against an empty byte array, where there is no trailing colon to
					// remove and deleting at index -1 would throw.
					if (res1.length() > 0) {
						res1.deleteCharAt(res1.length() - 1);
					}
					return res1.toString();
				}
			}

		} catch (Exception e) {
			Log.e("MobileAcces", "Erreur lecture propriete Adresse MAC ");
		}
		// Null tells recupAdresseMAC that wlan0 was not found, so it moves on to the sysfs file.
		return null;
	}

	private static String getAddressMacByFile(WifiManager wifiMan) throws Exception {
		String ret;
		// Records the Wi-Fi state before forcing Wi-Fi on, so it can be restored after the read.
		int wifiState = wifiMan.getWifiState();

		// Wi-Fi is switched on for the read; if anything below throws, the restore step is skipped
		// and Wi-Fi is left enabled.
		wifiMan.setWifiEnabled(true);
		File fl = new File(fileAddressMac);
		FileInputStream fin = new FileInputStream(fl);


		StringBuilder builder = new StringBuilder();
		int ch;
		// Reads one byte at a time and casts each to a char, with no trimming, so any line
		// terminator in the file stays in the returned string.
		while((ch = fin.read()) != -1){
			builder.append((char)ch);
		}

		ret = builder.toString();
		fin.close();

		// Wi-Fi is re-enabled only if the saved state was exactly WIFI_STATE_ENABLED; any other
		// saved state, including enabling, turns Wi-Fi off again.
		boolean enabled = WifiManager.WIFI_STATE_ENABLED == wifiState;
		wifiMan.setWifiEnabled(enabled);
		return ret;
	}
}
