/*
 * Wraps the app's SOAP calls to remote web services through ksoap2. The fuel price, road call,
 * startup, tracker, account and site calls all go through execGetCursor, which packs an operation
 * code, a command id and up to ten string inputs into a GetCursor or GetCursor10 request and
 * returns the response's diffgram, which callers then walk down to NewDataSet records. Shop,
 * feedback and WiFi calls each build their own named request against SHOP_URL or FOOTPRINTS_URL.
 * Each instance reads the device id, the app version name and Settings once at construction, and
 * many requests append the first two. Cursor-based methods let IOException and
 * XmlPullParserException propagate, while the feedback and WiFi methods catch every exception and
 * return "Error" or null instead.
 */
package com.bririnex.trucksmart.service;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.bririnex.trucksmart.R;
import com.bririnex.trucksmart.integrations.Log;
import com.bririnex.trucksmart.util.DeviceId;
import com.bririnex.trucksmart.util.Settings;

import java.io.IOException;
import java.io.Serializable;
import java.util.Locale;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public class WebServices {
	static final String TAG = "TA_WebServices";

	/**
	 * pow_id and mod_id are sent only by memberSecure, as the third and fourth inputs of the
	 * member_secure cursor call.
	 */
	private static final String pow_id = "YOUR_POW_ID";
	private static final String mod_id = "MOBILE";

	/**
	 * Both cursor helpers post to URL. SHOP_URL holds the same address but is used by the shop and
	 * WiFi requests, so the two can be changed independently.
	 */
	static final String URL = "https://services.fuelstops.example/mobile/mobilews/service.asmx";
    /**
     * Used only by the feedback and department calls.
     */
    static final String FOOTPRINTS_URL = "https://services.fuelstops.example/mobile4/ws_footprints/service.svc";
	/**
	 * Every request object is created in this namespace, and the SOAP actions below are built with
	 * the same prefix.
	 */
	static final String NAMESPACE = "http://tempuri.org/";

    static final String SHOP_URL = "https://services.fuelstops.example/mobile/mobilews/service.asmx";

	// add handler for stale pooled connection
	static {
	    // Runs once when the class loads, before any transport is created, and sets a JVM-wide
	    // system property, so it affects every HTTP connection in the process and not just these
	    // calls.
	    System.setProperty("http.keepAlive", "false");
	}

	/**
	 * The context is kept only so encodeLocation can load its format string resource.
	 */
	private final Context myContext;
	private String version;
	/**
	 * Filled once in the constructor and sent as an input in startup, tracker, site, fuel price
	 * and user setup calls.
	 */
	private String myDeviceId;
	private final Settings mySettings;
	
	/**
	 * Each constant carries a fixed numeric code that typeId returns: CREDIT is 1 and POINTS is 2.
	 */
	public static enum PaymentMethod {
		CREDIT(1), POINTS(2);
		private final int myType;
		PaymentMethod(int type) {
			myType = type;
		}
		int typeId() {
			return myType;
		}
	}

    /**
     * Neither lookup can fail the constructor: if the device id cannot be read, "UNKNOWN" is used,
     * and if the package version cannot be read, "A" is used.
     */
    public WebServices(Context context) {
		myContext = context;
        try {
            myDeviceId = DeviceId.id(context);
        } catch (Exception e) {
            myDeviceId = "UNKNOWN";
        }
		mySettings = new Settings(context);
		try {
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			version = "A";
		}
	}

    public SoapObject getFuelPrices() throws IOException, XmlPullParserException {
        // This call has five inputs, so it goes through GetCursor: in_1 is "%", in_2 and in_3 are
        // empty, in_4 is the version and in_5 is the device id. The caller receives the NewDataSet
        // node, not the diffgram.
        SoapObject result = execGetCursor("S", "fuelprice", "%", "", "", version, myDeviceId);
        return (SoapObject) result.getProperty("NewDataSet");
    }

	public static class ParkingSpaces {
		public int total;
		/**
		 * total defaults to 0, while open uses a boxed Integer so that "unknown" can be kept apart
		 * from an actual zero.
		 */
		public Integer open; // null = invalid/unknown
	}
	
	public void contactRoadSquadService(String siteID, Location location) throws IOException, XmlPullParserException {
		// Pure delegation; both names send the same roadcall request.
		contactRoadSquad(siteID, location);
	}
	
	public void contactRoadSquad(String siteID, Location location) throws IOException, XmlPullParserException {
		// A null location is sent as "NA" through encodeLocation. The response is only logged, so
		// the caller learns of failure only through the thrown exceptions.
		SoapObject result = execGetCursor("M", "roadcall", siteID, encodeLocation(location));
		Log.i(TAG, "Cursor result: " + result);
	}
		
	public void logStartup() throws IOException, XmlPullParserException {
		// in_1 is the device id and in_2 is the version; slots three to five carry the
		// placeholders "3", "4" and "5" that execGetCursor5 fills in.
		SoapObject result = execGetCursor("M", "startup", myDeviceId, version);
        Log.i(TAG, "MyDeviceId2: " + myDeviceId);
		Log.i(TAG, "Cursor result: " + result);
	}
	
	public void logTracker(String item, String loyaltyAccount, String pin) throws IOException, XmlPullParserException {
		SoapObject result;
		// The credentials are sent only when both are non-null; if either one is null, both slots
		// go out as empty strings, so a half-filled pair is never sent.
		if (loyaltyAccount != null && pin != null) {
			result = execGetCursor("M", "tracker", item, loyaltyAccount, pin, version, myDeviceId);
		}
		else {
			result = execGetCursor("M", "tracker", item, "", "", version, myDeviceId);
		}

        Log.i(TAG, "MyDeviceId: " + myDeviceId);
		Log.i(TAG, "Cursor result: " + result);
	}
		
	public String getDatabaseVersion() throws IOException, XmlPullParserException, WebServiceException {
		// No inputs are passed, so all five slots carry the placeholders "1" to "5". Only the
		// first record under NewDataSet is read.
		SoapObject result = execGetCursor("M", "startup");
		SoapObject version_result = (SoapObject)
				((SoapObject) result.getProperty("NewDataSet")).getProperty(0);
		// where's the database version?
		if (!version_result.hasProperty("VFILE"))
			throw new WebServiceException(
					"Error on server side: " + version_result.toString());

		return version_result.getProperty("VFILE").toString();
	}

	/**
	 * Serializable so the instance can be passed between Android components or saved. String
	 * fields default to "" and counters to 0 whenever the server omits them.
	 */
	public static class AccountInfo implements Serializable {
		private static final long serialVersionUID = 1L;

		// left blank if unknown
		public final String accountId;
		public final String memberId;
		public String progId;
		public final String salutation;
		public final String firstName;
		public final String middleInitial;
		public String lastName;
		public final String homePhone;
		public final String email;

		// 0 if unknown
		public int points;
		public int pointsYtd;
		public int showers;
		public int tierLevel;
		public final String tierLevelDesc;
		public int currentGearLevel;

		/**
		 * Guest instance: every string is empty and every counter is zero. memberSecure returns
		 * this when the lookup fails.
		 */
		AccountInfo() {
			accountId = "";
			memberId = "";
			progId = "";
			salutation = "";
			firstName = "";
			middleInitial = "";
			lastName = "";
			homePhone = "";
			email = "";
			points = 0;
			pointsYtd = 0;
			showers = 0;
			tierLevel = 0;
			tierLevelDesc = "";
			currentGearLevel = 0;
		}

		/**
		 * Text fields use safeGetProperty with an "" default, so a missing column never throws.
		 */
		AccountInfo(SoapObject record) {
			accountId = record.safeGetProperty("ACCOUNT_ID", "").toString();
			memberId = record.safeGetProperty("MEMBER_ID", "").toString();
			progId = record.safeGetProperty("PROG_ID", "").toString();
			salutation = record.safeGetProperty("SALUTATION", "").toString();
			firstName = record.safeGetProperty("FIRST_NAME", "").toString();
			middleInitial = record.safeGetProperty("MIDDLE_INIT", "")
					.toString();
			lastName = record.safeGetProperty("LAST_NAME", "").toString();
			homePhone = record.safeGetProperty("HOME_PHONE", "").toString();
			email = record.safeGetProperty("EMAIL", "").toString();
			// Each counter is assigned only when its column is present; otherwise it keeps Java's
			// default of 0. coerceInteger turns tier names such as "MAX" into 5 and decimals such
			// as "12.7" into 12.
			if (record.hasProperty("TOTAL_POINTS")) {
				points = coerceInteger(record.getProperty("TOTAL_POINTS"));
			}
			if (record.hasProperty("YTD_POINTS")) {
				pointsYtd = coerceInteger(record.getProperty("YTD_POINTS"));
			}
			if (record.hasProperty("TOTAL_SHOWERS")) {
				showers = coerceInteger(record.getProperty("TOTAL_SHOWERS"));
			}
			if (record.hasProperty("TIER_LEVEL")) {
				tierLevel = coerceInteger(record.getProperty("TIER_LEVEL"));
			}
			tierLevelDesc = record.safeGetProperty("TIER_LEVEL_DESC", "")
					.toString();
			if (record.hasProperty("CURRENT_GEAR_LEVEL")) {
				currentGearLevel = coerceInteger(
						record.getProperty("CURRENT_GEAR_LEVEL"));
			}
		}
	}

	/**
	 * The credentials come from Settings on each call and are not cached.
	 */
	public AccountInfo memberSecure() throws IOException, XmlPullParserException {
		String accountNumber = mySettings.accountNumber();
		String pin = mySettings.accountPin();

		try {
			// Any exception inside this block, including IOException from the network call, a bad
			// cast or a missing property, is caught below. The declared exceptions therefore come
			// only from the Settings reads above it.
			SoapObject result = (SoapObject)
					execGetCursor("L", "member_secure", accountNumber, pin, mod_id, pow_id)
					.getProperty("NewDataSet");

			// Some responses nest the record in a cursor_result child and others put the fields
			// directly on NewDataSet; this accepts both shapes.
			SoapObject
					cursor_result = result.hasProperty("cursor_result") ? (SoapObject)
					result.getProperty("cursor_result") : result;

			return new AccountInfo(cursor_result);
		} catch (Exception e) {
			// return guest account info instance
			Log.e(TAG, Log.getStackTraceString(e));
		}
		// Reached only when the try block threw, so the caller cannot tell a failed lookup from a
		// real account without inspecting the fields.
		return new AccountInfo();
	}

	public static class SiteInfo {
		public String parking;
		public String showers;
		public String message;
		public String reserveParking;
	}

	public SiteInfo siteInfo(long siteNumber, Location location)
			throws IOException, XmlPullParserException, WebServiceException {
		// Coordinates use Locale.US and six decimals so the decimal separator is always a dot,
		// e.g. 41.881832 and not 41,881832. Without a location, both values are "NA".
		String latitude = "NA", longitude = "NA";
		if (location != null) {
			latitude = String.format(Locale.US,"%.6f", location.getLatitude());
			longitude = String.format(Locale.US,"%.6f", location.getLongitude());
		}
		// Zero-padded to at least three digits: 7 becomes "007", while 1234 stays "1234".
		SoapObject result = execGetCursor("M", "site_info",
				String.format("%03d", siteNumber), latitude, longitude,
				version, myDeviceId);
		try {
			SoapObject cursor_result = (SoapObject)
					((SoapObject) result.getProperty("NewDataSet"))
							.getProperty("cursor_result");
			// SITE_INFO is one pipe-delimited string. split drops trailing empty fields, so
			// "10|Yes|Hello||" yields three parts.
			String[] parts = cursor_result.getProperty("SITE_INFO")
					.toString().split("\\|");
			SiteInfo info = new SiteInfo();
			// Missing positions become "". For "10|Yes|Hello", parking is "10", showers is "Yes",
			// message is "Hello" and reserveParking is "".
			info.parking = parts.length > 0 ? parts[0] : "";
			info.showers = parts.length > 1 ? parts[1] : "";
			info.message = parts.length > 2 ? parts[2] : "";
			info.reserveParking = parts.length > 3 ? parts[3] : "";
			Log.i(TAG, "Cursor result: " + cursor_result);
			return info;
		} catch (RuntimeException e) {
			// Parsing failures are rethrown as WebServiceException with the cause attached.
			// Network errors from the call above propagate unwrapped because that call sits
			// outside this try.
			throw new WebServiceException("Could not parse site information", e);
		}
	}
	
	public Bundle validateLoyalty(String loyaltyAccountNumber, String pin,
			String newPin, String type) throws IOException,
			XmlPullParserException {

		Bundle bundle = new Bundle();
		Log.d(TAG, "Validating loyalty account:" + loyaltyAccountNumber);

		String result;
		// Five inputs, so this uses GetCursor: device id, account, pin, the literal "4" and the
		// version.
		SoapObject ResponseRes = execGetCursor("M", "get_user_setup",
				myDeviceId, loyaltyAccountNumber, pin, "4", version);
		Log.i(TAG, "Cursor result: " + ResponseRes);
		ResponseRes = (SoapObject) ResponseRes.getProperty("NewDataSet");
		// Only the first record under NewDataSet is read.
		ResponseRes = (SoapObject) ResponseRes.getProperty(0);
		
		result = ResponseRes.getProperty("ACCOUNT_ID").toString();
		
		// The server reports a rejected account by returning "NA" as ACCOUNT_ID. In that case the
		// bundle holds only results=false.
		if (!result.equals("NA")) {

			int temp;
			boolean shower;
			boolean special;
			String mobileNotice;
			String email;

			// get result & remove extraneous information
			result = ResponseRes.getProperty("ACCOUNT_ID").toString();

			// A missing switch defaults to "0". Only the exact value 1 turns a notification on, so
			// "2" counts as off. A non-numeric value throws NumberFormatException, and nothing
			// here catches it.
			temp = Integer.valueOf(ResponseRes.safeGetProperty("SHOWERSWITCH",
					"0").toString());
			shower = (1 == temp);
			temp = Integer.valueOf(ResponseRes.safeGetProperty("SPECIALSWITCH",
					"0").toString());
			special = (1 == temp);
			// receive phone for mobile alert
			mobileNotice = ResponseRes.safeGetProperty("TEXT_NO", "").toString();
			// receive email for alert
			email = ResponseRes.safeGetProperty("EMAIL", "").toString();

			// The account number stored is the one returned by the server, while the pin is the
			// caller's own argument echoed back.
			bundle.putBoolean("results", true);
			bundle.putString("accountNumber", result);
			bundle.putString("pin", pin);
			bundle.putString("telephone", mobileNotice);
			bundle.putString("email", email);
			bundle.putBoolean("notifyShower", shower);
			bundle.putBoolean("notifySpecials", special);

		} else {
			bundle.putBoolean("results", false);

		}

		return bundle;
	}
	
	public void setAccountInfo(String loyaltyAccountNumber, String pin,
			boolean shower, boolean special, String telephone, String email)
					throws IOException, XmlPullParserException {
		// The booleans are sent as "1" or "0", matching the switch encoding that validateLoyalty
		// reads back.
		String showerAlert = shower ? "1" : "0";
		String specialAlert = special ? "1" : "0";
		// Seven inputs, so this goes through GetCursor10. The email goes in slot in_6 and the
		// telephone in slot in_7, the reverse of their order in the parameter list.
		SoapObject result = execGetCursor("M", "set_user_setup", myDeviceId,
										  loyaltyAccountNumber, pin, showerAlert,
										  specialAlert, email, telephone);
		Log.i(TAG, "Cursor result: " + result + " (device id=" + myDeviceId + ")");
	}

	private SoapObject execGetCursor(String alm, String cid, String... in)
			throws IOException, XmlPullParserException {

		// The input count picks the server method: up to five goes to GetCursor, and six or more
		// goes to GetCursor10. For example, setAccountInfo's seven inputs take the GetCursor10
		// route.
		if (in.length <= 5) {
			Log.d(TAG, "Calling execGetCursor5");
			return execGetCursor5(alm, cid, in);
		} else {
			Log.d(TAG, "Calling execGetCursor10");
			return execGetCursor10(alm, cid, in);
		}
	}
	
	private SoapObject execGetCursor5(String alm, String cid, String[] in)
			throws IOException, XmlPullParserException {

		// Unused slots keep these defaults, so every in_n property is always sent. With two
		// inputs, in_3 to in_5 carry "3", "4" and "5".
		String[] param = { "1", "2", "3", "4", "5" };   

		// The copy is bounded by both lengths, so extra inputs are silently dropped and a short
		// array never overruns.
		System.arraycopy(in, 0, param, 0, Math.min(in.length, param.length));

		SoapObject request = new SoapObject(NAMESPACE, "GetCursor");

		// specify SOAP version
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);

		// Sets ksoap2 to use .NET-style encoding, which the asmx endpoint expects for its
		// parameters and response.
		envelope.dotNet = true;

		// send parameters
		envelope.setOutputSoapObject(request);
		request.addProperty("ALM", alm);
		request.addProperty("in_cid", cid);
		request.addProperty("in_1", param[0]);
		request.addProperty("in_2", param[1]);
		request.addProperty("in_3", param[2]);
		request.addProperty("in_4", param[3]);
		request.addProperty("in_5", param[4]);

		HttpTransportSE transport = new HttpTransportSE(URL
				);
		// The SOAP action must match the method name on the request object; a mismatch makes the
		// server reject the call.
		transport.call("http://tempuri.org/GetCursor", envelope);
		SoapObject response = (SoapObject) envelope.getResponse();

		// Callers expect the diffgram node and navigate from it to NewDataSet.
		return ((SoapObject) response.getProperty("diffgram"));
	}

	private SoapObject execGetCursor10(String alm, String cid,
			String[] in) throws IOException, XmlPullParserException {

		// Same padding scheme as execGetCursor5, widened to ten slots: with seven inputs, in_8 to
		// in_10 carry "8", "9" and "10". Inputs beyond ten are dropped by the bounded copy.
		String[] param = { "1", "2", "3", "4", "5", "6", "7", "8", "9", "10" };

		System.arraycopy(in, 0, param, 0, Math.min(in.length, param.length));

		SoapObject request = new SoapObject(NAMESPACE, "GetCursor10");

		// specify SOAP version
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);

		envelope.dotNet = true;

		// send parameters
		envelope.setOutputSoapObject(request);
		request.addProperty("ALM", alm);
		request.addProperty("in_cid", cid);
		request.addProperty("in_1", param[0]);
		request.addProperty("in_2", param[1]);
		request.addProperty("in_3", param[2]);
		request.addProperty("in_4", param[3]);
		request.addProperty("in_5", param[4]);
		request.addProperty("in_6", param[5]);
		request.addProperty("in_7", param[6]);
		request.addProperty("in_8", param[7]);
		request.addProperty("in_9", param[8]);
		request.addProperty("in_10", param[9]);

		HttpTransportSE transport = new HttpTransportSE(URL
				);

		transport.call("http://tempuri.org/GetCursor10", envelope);
		SoapObject response = (SoapObject) envelope.getResponse();

		return ((SoapObject) response.getProperty("diffgram"));
	}

	private String encodeLocation(Location location) {
		// The coordinates are formatted by the webservice_coordinate_format string resource, in
		// latitude then longitude order. A null location gives "NA", the same marker siteInfo
		// uses.
		String str = "NA";
		if (location != null) {
			str = myContext.getString(R.string.webservice_coordinate_format, location.getLatitude(), location
					.getLongitude());
		}
		return str;
	}

	/**
	 * The argument must be non-null; callers pass only values whose presence they checked with
	 * hasProperty.
	 */
	static int coerceInteger(Object o) {
		String str = (o instanceof String ? (String) o : o.toString());

		int defaultMax = 5;

		// Max and Prime Gear tier return as max
		if (str.equalsIgnoreCase("MAX")||str.equalsIgnoreCase("Prime Gear")) {
			return defaultMax;
		}

		try {
			// Integer.valueOf rejects "12.7", so the fallback parses it as a double and casts it,
			// giving 12. The cast truncates toward zero, so "-3.9" gives -3.
			return Integer.valueOf(str);
		} catch (NumberFormatException e) {
			// NumberFormatException can also occur if the
			// string contains a decimal
			try {
				return (int) Double.valueOf(str).doubleValue();
			} catch (Exception e2) {
				// Any text that is neither a number nor a tier name, such as "n/a", becomes 0.
				return 0;
			}
		}
	}

    public String ShopWO (String loyalty, String custName, String phone, String siteID, String date,
                          String time, String serviceUnit, String roadCall, String truckMFG,
                          String truckYear, String truckModel, String truckNo, String truckVIN, String engineMFG, String trailerNo,
                          String workRequested, String email) throws IOException, XmlPullParserException {

        String mySoapAction = "http://tempuri.org/ShopWO";
        SoapObject ShopWO = new SoapObject(NAMESPACE, "ShopWO");

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(110);

        // The site id must parse as an int or a NumberFormatException escapes. "7" is sent as
        // "007".
        String newSiteID = String.format("%03d" , Integer.parseInt(siteID));

        // Formulate the soap envelope
        envelope.dotNet = true;
        envelope.setOutputSoapObject(ShopWO);

        ShopWO.addProperty("loyalty", loyalty);
        ShopWO.addProperty("custName", custName);
        ShopWO.addProperty("phone", phone);
        ShopWO.addProperty("siteID", newSiteID);
        ShopWO.addProperty("date", date);
        ShopWO.addProperty("time", time);
        ShopWO.addProperty("serviceUnit", serviceUnit);
        ShopWO.addProperty("roadCall", roadCall);
        ShopWO.addProperty("truckMFG", truckMFG);
        ShopWO.addProperty("truckYear", truckYear);
        ShopWO.addProperty("truckModel", truckModel);
        ShopWO.addProperty("truckNo", truckNo);
        ShopWO.addProperty("truckVIN", truckVIN);
        ShopWO.addProperty("engineMFG", engineMFG);
        ShopWO.addProperty("trailerNo", trailerNo);
        ShopWO.addProperty("workRequested", workRequested);
        ShopWO.addProperty("email", email);

        HttpTransportSE androidHttpTransport = new HttpTransportSE(SHOP_URL);

        androidHttpTransport.call(mySoapAction, envelope);
        // The raw response is returned as text; the caller has to interpret it.
        String result = envelope.getResponse().toString();
        return result;
    }

    public String[] ShopCompanyLookup (String ident) throws IOException, XmlPullParserException {

        String mySoapAction = "http://tempuri.org/getPaymentTypes";
        SoapObject getPaymentTypes = new SoapObject(NAMESPACE, "getPaymentTypes");

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(110);

        // Formulate the soap envelope
        envelope.dotNet = true;
        envelope.setOutputSoapObject(getPaymentTypes);

        getPaymentTypes.addProperty("ident", ident);

        HttpTransportSE androidHttpTransport = new HttpTransportSE(SHOP_URL);

        androidHttpTransport.call(mySoapAction, envelope);

        SoapObject response = (SoapObject)envelope.getResponse();

        // The array has one slot per child of the response and keeps their order. A response with
        // no children gives an empty array.
        String[] namesArr = new String[response.getPropertyCount()];
        int count = response.getPropertyCount();

        // empty values come back as "anyType{}"
        for (int i=0; i<count; i++)
        {
            if (!response.getProperty(i).toString().equals("anyType{}"))
                namesArr[i] = response.getProperty(i).toString();
            else
                namesArr[i] = "";
        }

        return namesArr;
    }

    /**
     * *************************************************************************************************
     * TRUCK SMART Feedback
     * **************************************************************************************************
     */

    public String feedbackCall(String firstName,
                               String lastName,
                               String email,
                               String loyaltyNo,
                               String mobilePhoneNo,
                               String city,
                               String state,
                               String siteID,
                               String location,
                               String department,
                               String prefMethodOfContact,
                               String reportClass,
                               String urgency,
                               String description,
                               String modID ) {
        try
        {
            // Any exception, including network failure, is caught and turned into the string
            // "Error", so callers must compare the result against that value.
            SoapObject createIssue = new SoapObject(NAMESPACE, "createIssue");

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(110);

            envelope.dotNet = true;
            envelope.setOutputSoapObject(createIssue);

            createIssue.addProperty("firstName",firstName);
            createIssue.addProperty("lastName", lastName);
            createIssue.addProperty("email", email);
            createIssue.addProperty("loyalty", loyaltyNo);
            createIssue.addProperty("phone", mobilePhoneNo);
            // The city and state arguments are not used here; the service always receives empty
            // strings for them.
            createIssue.addProperty("city", "");
            createIssue.addProperty("state", "");
            createIssue.addProperty("site", siteID);
            createIssue.addProperty("siteName", location);
            createIssue.addProperty("department", department);
            createIssue.addProperty("prefMethodOfContact", prefMethodOfContact);
            createIssue.addProperty("reportClass", reportClass);
            // The urgency argument is sent in the datetimeOfIncident field.
            createIssue.addProperty("datetimeOfIncident", urgency);
            createIssue.addProperty("description", description);
            createIssue.addProperty("modID", modID);

            HttpTransportSE androidHttpTransport = new HttpTransportSE(FOOTPRINTS_URL);

            androidHttpTransport.call("http://tempuri.org/IService/createIssue ",envelope);
            String result = envelope.getResponse().toString();

            return result;
        } catch (Exception e) {
            return "Error";
        }
    }

    /**
     * Takes no inputs and returns the response as text, or "Error" on any exception.
     */
    public String getFootprintsDepartments() {
        try
        {
            SoapObject getDepts = new SoapObject(NAMESPACE, "getDepts");

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(110);

            envelope.dotNet = true;
            envelope.setOutputSoapObject(getDepts);

            HttpTransportSE androidHttpTransport = new HttpTransportSE(FOOTPRINTS_URL);
            // With debug on, ksoap2 keeps the request and response text on the transport object.
            androidHttpTransport.debug = true;

            androidHttpTransport.call("http://tempuri.org/IService/getDepts ",envelope);
            String result = envelope.getResponse().toString();

            return result;
        } catch (Exception e) {
            return "Error";
        }
    }

 /***************************************************************************************************
 TRUCK SMART WIFI Service
 ***************************************************************************************************/

    public SoapObject getWifiPackages(String loyalty) {
        // Returns the raw SoapObject so the caller can walk the package list itself. Any failure
        // returns null.
        try{
            SoapObject getWifiPackages = new SoapObject(NAMESPACE, "getWifiPackages");

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(110);

            envelope.dotNet = true;
            envelope.setOutputSoapObject(getWifiPackages);

            getWifiPackages.addProperty("loyalty",loyalty);

            HttpTransportSE androidHttpTransport = new HttpTransportSE(SHOP_URL);
            androidHttpTransport.debug = true;

            androidHttpTransport.call("http://tempuri.org/getWifiPackages",envelope);
            SoapObject result = (SoapObject) envelope.getResponse();

            return result;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Sends the credentials and package id together with the loyalty number and returns the
     * server's reply as text; null means the call failed, not a server-side refusal.
     */
    public String purchaseWifiPackage(String user, String password, String packageID, String loyalty){
        try{
            SoapObject addWifiTime = new SoapObject(NAMESPACE, "addWifiTime");

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(110);

            envelope.dotNet = true;
            envelope.setOutputSoapObject(addWifiTime);

            addWifiTime.addProperty("user",user);
            addWifiTime.addProperty("password",password);
            addWifiTime.addProperty("packageID", packageID);
            addWifiTime.addProperty("loyalty",loyalty);

            HttpTransportSE androidHttpTransport = new HttpTransportSE(SHOP_URL);
            androidHttpTransport.debug = false;

            androidHttpTransport.call("http://tempuri.org/addWifiTime",envelope);
            String result = envelope.getResponse().toString();

            return result;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the server's reply as text, or null when the call threw.
     */
    public String validateWifiUser(String user, String password) {
        try{
            SoapObject validateWifiUser = new SoapObject(NAMESPACE, "validateWifiUser");

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(110);

            envelope.dotNet = true;
            envelope.setOutputSoapObject(validateWifiUser);

            validateWifiUser.addProperty("user",user);
            validateWifiUser.addProperty("password",password);

            HttpTransportSE androidHttpTransport = new HttpTransportSE(SHOP_URL);
            androidHttpTransport.debug = false;

            androidHttpTransport.call("http://tempuri.org/validateWifiUser",envelope);
            String result = envelope.getResponse().toString();

            return result;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The request pairs the WiFi user name with the account id. The result is the reply text, or
     * null on any exception.
     */
    public String forgotWifiPassword(String user, String accountID) {
        try{
            SoapObject forgotWifiPassword = new SoapObject(NAMESPACE, "forgotWifiPassword");

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(110);

            envelope.dotNet = true;
            envelope.setOutputSoapObject(forgotWifiPassword);

            forgotWifiPassword.addProperty("user",user);
            forgotWifiPassword.addProperty("accountID",accountID);

            HttpTransportSE androidHttpTransport = new HttpTransportSE(SHOP_URL);
            androidHttpTransport.debug = false;

            androidHttpTransport.call("http://tempuri.org/forgotWifiPassword",envelope);
            String result = envelope.getResponse().toString();

            return result;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Creates the WiFi user linked to the loyalty number. As with the other WiFi calls, null means
     * an exception occurred.
     */
    public String createWifiUser(String user, String password, String loyalty) {
        try{
            SoapObject createWifiUser = new SoapObject(NAMESPACE, "createWifiUser");

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(110);

            envelope.dotNet = true;
            envelope.setOutputSoapObject(createWifiUser);

            createWifiUser.addProperty("user",user);
            createWifiUser.addProperty("password",password);
            createWifiUser.addProperty("loyalty",loyalty);

            HttpTransportSE androidHttpTransport = new HttpTransportSE(SHOP_URL);
            androidHttpTransport.debug = false;

            androidHttpTransport.call("http://tempuri.org/createWifiUser",envelope);
            String result = envelope.getResponse().toString();

            return result;
        } catch (Exception e) {
            return null;
        }
    }
}
