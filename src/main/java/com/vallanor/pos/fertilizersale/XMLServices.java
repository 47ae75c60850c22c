/*
 * Parses XML responses from the login, GSTIN and Aadhaar verification services, and builds XML
 * request bodies for the stock and transaction services. Each parser walks the response with an
 * XmlPullParser, remembers the name of the latest start tag, and on the following text event
 * matches that name to decide where the text goes: static fields and lists of this class,
 * GlobalVariables, or the local database through DBHelper. The request builders take no arguments
 * and read everything from GlobalVariables, so the login and configuration values must be set
 * there before they are called. The static fields outlive any instance and are shared by every
 * caller.
 */
package com.vallanor.pos.fertilizersale;

import android.content.Context;
import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Instances only hold a Context; all parsed results are published through static state rather than
 * returned, apart from the boolean success flag.
 */
public class XMLServices {

    /**
     * Used only by parseLoginXML to open DBHelper; the other methods work even if it is null.
     */
    private Context context = null;
    /**
     * Holds the last statusCode text seen by parseLoginXML; the version check inside that same
     * method reads it, so it must already be set when the version element arrives.
     */
    public static String loginStatusCode = "";

    public static String gstinStatusCode ="";
    public static String gstinValue ="";

    public static String aadharVerifyStatusCode = "";

    /**
     * These five lists are filled by parseAadharVerifyXML, one entry per matching element with
     * text. This class only appends to them, so a second parse adds to the entries of the first.
     * An element with no text produces no text event and adds nothing, which can leave the lists
     * at different lengths.
     */
    public static List<String> shopUserNameList=new ArrayList<>();
    public static List<String> aadharUserIdList=new ArrayList<>();
    public static List<String> aadharNoList=new ArrayList<>();
    public static List<String> shopUserTypeList=new ArrayList<>();
    public static List<String> mobileNoList=new ArrayList<>();

    String TAG = "XMLServices";

    XMLServices(Context cnt) {
        this.context = cnt;
    }

    /*This method is mainly used for the parsing the response of the AadharVerify service */
    public boolean parseAadharVerifyXML(String resp) {
        // Carries the name of the most recent start tag, so a text event knows which element it
        // belongs to.
        String nodeName = "";
        String nodeValue = "";
        boolean isParsingSuccess = false;
        XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null resp throws NullPointerException here, which the general catch absorbs, and
            // the method returns false.
            InputStream respInputStream = new ByteArrayInputStream(resp.getBytes(StandardCharsets.UTF_8));
            // A null encoding lets the parser take the encoding from the XML declaration or its
            // default.
            parser.setInput(respInputStream, null);
            // The loop reads the current event, handles it, then advances at the bottom; events
            // other than START_TAG and TEXT, such as END_TAG, only advance the parser.
            while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                switch (parser.getEventType()) {
                    case XmlPullParser.START_TAG:
                        nodeName = parser.getName();
                        break;
                    case XmlPullParser.TEXT:
                        nodeValue = parser.getText();
                        // Only the exact text 55 marks success; any other status is still stored
                        // in aadharVerifyStatusCode so callers can inspect it.
                        if (nodeName.equals("statusCode")) {
                            aadharVerifyStatusCode = nodeValue;
                            if (nodeValue.equalsIgnoreCase("55"))
                            {
                                isParsingSuccess = true;
                            }
                        }
                        if (nodeName.equals("shopUserName")) {
                            shopUserNameList.add(nodeValue);
                        }
                        if (nodeName.equals("aadharUserId")) {
                            aadharUserIdList.add(nodeValue);
                        }

                        if (nodeName.equals("aadharNo")) {
                            aadharNoList.add(nodeValue);
                        }

                        if (nodeName.equals("shopUserType")) {
                            shopUserTypeList.add(nodeValue);
                        }
                        if (nodeName.equals("mobileNo")) {
                            mobileNoList.add(nodeValue);
                        }
                        if (nodeName.equals("description")) {
                            // The description text goes to GlobalVariables as the failure message
                            // whatever the status, so it is also set on success.
                            GlobalVariables.setFailMsg(nodeValue);
                        }

                        // Clearing the name is what stops whitespace after a closing tag from
                        // being stored. For <statusCode>55</statusCode> followed by a newline, the
                        // newline arrives as a TEXT event after END_TAG; with nodeName already
                        // cleared it matches nothing instead of overwriting the status with
                        // whitespace.
                        nodeValue = "";
                        nodeName = "";

                        break;
                }
                parser.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (Exception ep) {
            ep.printStackTrace();
        }
        return isParsingSuccess;
    }


    /*This method is mainly used for the parsing the response of the login service */
    public boolean parseLoginXML(String resp, String aadharId) {
        // Same tag-then-text scheme as parseAadharVerifyXML, but most matched values are written
        // straight to the database.
        String nodeName = "";
        String nodeValue = "";
        boolean isParsingSuccess = false;
        XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            InputStream respInputStream = new ByteArrayInputStream(resp.getBytes(StandardCharsets.UTF_8));
            parser.setInput(respInputStream, null);
            while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                switch (parser.getEventType()) {
                    case XmlPullParser.START_TAG:
                        nodeName = parser.getName();
                        break;
                    case XmlPullParser.TEXT:
                        nodeValue = parser.getText();
                        if (nodeName.equals("statusCode")) {
                            loginStatusCode=nodeValue;
                            // Both 0 and 41 count as success; 41 additionally enables the version
                            // comparison below.
                            if (nodeValue.equalsIgnoreCase("0")||nodeValue.equalsIgnoreCase("41")) {
                                isParsingSuccess = true;
                            }
                        }

                        if (nodeName.equals("description")) {
                            GlobalVariables.setFailMsg(nodeValue);
                        }
                        if (nodeName.equals("stateShortName")) {
                            // Each matched element opens its own DBHelper, so the database is
                            // updated field by field as the response is read, even if parsing
                            // later fails.
                            new DBHelper(context).updateStateShortNameMC(nodeValue);
                        }
                        if (nodeName.equals("webServiceURL")) {
                            new DBHelper(context).updateWebServiceURLMC(nodeValue);
                        }
                        // The check runs only if statusCode came earlier in the document, because
                        // loginStatusCode is read at this point. Example: status 41, stored
                        // version "2.1", response version "2.2" sets the update flag to "true" and
                        // turns the result to false.
                        if (nodeName.equals("version") && loginStatusCode.equalsIgnoreCase("41")) {
                            String ver=  new DBHelper(context).getVersion();
                            // Compares against the version held in the database through
                            // DBHelper.getVersion, ignoring case.
                            if(!ver.equalsIgnoreCase(nodeValue))
                            {
                                GlobalVariables.setVersionUpdateNeeded("true");
                                isParsingSuccess=false;
                            }
                        }
                        // The response element is named dealerId but is stored as the retailer id.
                        if (nodeName.equals("dealerId")) {
                            new DBHelper(context).updateRetailerIdMC(nodeValue);
                        }
                        if (nodeName.equals("agencyName")) {
                            new DBHelper(context).updateAgencyNameMC(nodeValue);
                        }
                        if (nodeName.equals("stateId")) {
                            new DBHelper(context).updateStateIdMC(nodeValue);
                        }
                        if (nodeName.equals("districtId")) {
                            new DBHelper(context).updateDistrictIdMC(nodeValue);
                        }
                        if (nodeName.equals("subDistrictId")) {
                            new DBHelper(context).updateSubDistrictIdMC(nodeValue);
                        }
                        if (nodeName.equals("licenceNumber")) {
                        }
                        if (nodeName.equals("tinNumber")) {
                            new DBHelper(context).updateTinNoMC(nodeValue);
                            // The TIN is saved both in the database and in GlobalVariables for
                            // immediate use.
                            GlobalVariables.setTinNumber(nodeValue);
                        }
                        if (nodeName.equals("mobileNo")) {
                            new DBHelper(context).updateMobileNumberMC(nodeValue);
                        }
                        if (nodeName.equals("panNumber")) {
                        }
                        if (nodeName.equals("stateName")) {
                            new DBHelper(context).updateStateNameMC(nodeValue);
                        }
                        if (nodeName.equals("districtName")) {
                            new DBHelper(context).updateDistrictNameMC(nodeValue);
                        }
                        if (nodeName.equals("gstin")) {
                            // Kept in the static gstinValue as well as the database, so other code
                            // can read it without a database query.
                            gstinValue=nodeValue;
                            new DBHelper(context).updateGstinMC(nodeValue);
                        }
                        if (nodeName.equals("shopUserType")) {
                            // Only held in GlobalVariables; unlike most login fields it is not
                            // written to the database.
                            GlobalVariables.setshopUserType(nodeValue);
                        }
                        nodeValue = "";
                        nodeName = "";
                        break;
                }
                parser.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (Exception ep) {
            ep.printStackTrace();
        }
        return isParsingSuccess;
    }

    /*This method is mainly used for the parsing the response of the gstin service */
    public boolean parseGstinXML(String resp) {
        // Reads only statusCode and description from the GSTIN response.
        String nodeName = "";
        String nodeValue = "";
        boolean isParsingSuccess = false;
        XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            InputStream respInputStream = new ByteArrayInputStream(resp.getBytes(StandardCharsets.UTF_8));
            parser.setInput(respInputStream, null);
            while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                switch (parser.getEventType()) {
                    case XmlPullParser.START_TAG:
                        nodeName = parser.getName();
                        break;
                    case XmlPullParser.TEXT:
                        nodeValue = parser.getText();
                        if (nodeName.equals("statusCode")) {
                            gstinStatusCode=nodeValue;
                            // Only "0" means success here; the raw status is kept in
                            // gstinStatusCode either way.
                            if (nodeValue.equalsIgnoreCase("0")) {
                                isParsingSuccess = true;
                            }
                        }

                        if (nodeName.equals("description")) {
                            GlobalVariables.setFailMsg(nodeValue);
                        }
                        nodeValue = "";
                        nodeName = "";
                        break;
                }
                parser.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (Exception ep) {
            ep.printStackTrace();
        }
        return isParsingSuccess;
    }

    /*This method is used to generate the XML request for get_opening_stock_combo service */
    public String generateOpeningStockRequestXML() {
        // Builds the get_opening_stock_combo request; retStr stays null if any serializer call
        // throws.
        XmlSerializer xmlSerializer;
        String retStr = null;

        try {
            xmlSerializer = Xml.newSerializer();
            StringWriter writer = new StringWriter();
            xmlSerializer.setOutput(writer);
            // Writes an XML declaration with UTF-8 and standalone set before the root element.
            xmlSerializer.startDocument("UTF-8", true);
            /* root tag */
            xmlSerializer.startTag("", "root");
            /* rid */
            xmlSerializer.startTag("", "rid");
            xmlSerializer.text(GlobalVariables.getRetailerID());
            xmlSerializer.endTag("", "rid");
            /* pin */
            xmlSerializer.startTag("", "pin");
            xmlSerializer.text(GlobalVariables.getRetailerPIN());
            xmlSerializer.endTag("", "pin");
            /* mac */
            xmlSerializer.startTag("", "mac");
            xmlSerializer.text(GlobalVariables.getMacId());
            xmlSerializer.endTag("", "mac");
            /* interfaceType */
            xmlSerializer.startTag("", "interfaceType");
            xmlSerializer.text("7");
            xmlSerializer.endTag("", "interfaceType");
            /* entity */
            xmlSerializer.startTag("", "entity");
            xmlSerializer.text("get_opening_stock_combo");
            xmlSerializer.endTag("", "entity");
            /* stateShortName */
            xmlSerializer.startTag("", "stateShortName");
            xmlSerializer.text(GlobalVariables.getStateShortName());
            xmlSerializer.endTag("", "stateShortName");
            // Picks the identifying element by login mode: aadharUserId when GlobalVariables
            // reports Aadhaar mode, otherwise aadharMobile carrying the logged-in mobile number.
            if (GlobalVariables.isAADHAAR()) {
                /* aadharUserId or aadharMobile*/
                xmlSerializer.startTag("", "aadharUserId");
                xmlSerializer.text(GlobalVariables.getAadharUserId());
                xmlSerializer.endTag("", "aadharUserId");
            } else {
                /* aadharUserId or aadharMobile*/
                xmlSerializer.startTag("", "aadharMobile");
                xmlSerializer.text(GlobalVariables.getLoggedInMobileNo());
                xmlSerializer.endTag("", "aadharMobile");
            }
            /* end tags */
            xmlSerializer.endTag("", "root");
            xmlSerializer.endDocument();
            // The request text is taken from the StringWriter only after endDocument has closed
            // all open tags.
            retStr = writer.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retStr;
    }


    /*This method is used to generate the XML request for get_unack_txn service */
    public String generateReceiptAckRequestXML() {
        // Builds the get_unack_txn request; there is no startDocument call, so the output begins
        // directly with the root element and has no XML declaration.
        XmlSerializer xmlSerializer;
        String retStr = null;
        try {
            xmlSerializer = Xml.newSerializer();
            StringWriter writer = new StringWriter();
            xmlSerializer.setOutput(writer);
            /* root tag */
            xmlSerializer.startTag("", "root");
            /* rid */
            xmlSerializer.startTag("", "rid");
            xmlSerializer.text(GlobalVariables.getRetailerID());
            xmlSerializer.endTag("", "rid");
            /* pin */
            xmlSerializer.startTag("", "pin");
            xmlSerializer.text(GlobalVariables.getRetailerPIN());
            xmlSerializer.endTag("", "pin");
            /* mac */
            xmlSerializer.startTag("", "mac");
            xmlSerializer.text(GlobalVariables.getMacId());
            xmlSerializer.endTag("", "mac");

            xmlSerializer.startTag("", "aadharUser");
            // Sends the logged-in Aadhaar number, not the Aadhaar user id used by the stock
            // requests.
            xmlSerializer.text(GlobalVariables.getLoggedInAADHAARNo());
            xmlSerializer.endTag("", "aadharUser");

            /* interfaceType */
            xmlSerializer.startTag("", "interfaceType");
            xmlSerializer.text("7");
            xmlSerializer.endTag("", "interfaceType");

            xmlSerializer.startTag("", "stateShortName");
            xmlSerializer.text(GlobalVariables.getStateShortName());
            xmlSerializer.endTag("", "stateShortName");

            /* entity */
            xmlSerializer.startTag("", "entity");
            xmlSerializer.text("get_unack_txn");
            xmlSerializer.endTag("", "entity");
            /* end tags */
            xmlSerializer.endTag("", "root");
            xmlSerializer.endDocument();
            // A null return tells the caller that serialization failed; the exception is only
            // printed.
            retStr = writer.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retStr;
    }


    /*This method is used to generate the XML request for get_stock_availability_1 service */
    public String generateSaleOpeningStockRequestXML() {
        // Builds the get_stock_availability_1 request for Aadhaar login, always including
        // aadharUserId.
        XmlSerializer xmlSerializer;
        String retStr = null;
        try {
            xmlSerializer = Xml.newSerializer();
            StringWriter writer = new StringWriter();
            xmlSerializer.setOutput(writer);
            /* root tag */
            xmlSerializer.startTag("", "root");
            /* rid */
            xmlSerializer.startTag("", "rid");
            xmlSerializer.text(GlobalVariables.getRetailerID());
            xmlSerializer.endTag("", "rid");
            /* pin */
            xmlSerializer.startTag("", "pin");
            xmlSerializer.text(GlobalVariables.getRetailerPIN());
            xmlSerializer.endTag("", "pin");
            /* mac */
            xmlSerializer.startTag("", "mac");
            xmlSerializer.text(GlobalVariables.getMacId());
            xmlSerializer.endTag("", "mac");

            xmlSerializer.startTag("", "aadharUserId");
            // Written whatever the login mode is; the variant below is the one that omits it.
            xmlSerializer.text(GlobalVariables.getAadharUserId());
            xmlSerializer.endTag("", "aadharUserId");

            /* interfaceType */
            xmlSerializer.startTag("", "interfaceType");
            xmlSerializer.text("7");
            xmlSerializer.endTag("", "interfaceType");

            xmlSerializer.startTag("", "stateShortName");
            xmlSerializer.text(GlobalVariables.getStateShortName());
            xmlSerializer.endTag("", "stateShortName");

            /* entity */
            xmlSerializer.startTag("", "entity");
            xmlSerializer.text("get_stock_availability_1");
            xmlSerializer.endTag("", "entity");
            /* end tags */
            xmlSerializer.endTag("", "root");
            xmlSerializer.endDocument();
            retStr = writer.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retStr;
    }

    /*This method is used to generate the XML request for get_stock_availability_1 service without aadhaar */
    public String generateSaleOpeningStockRequestXMLWithoutAadhaar() {
        // Same service as generateSaleOpeningStockRequestXML but with no Aadhaar element, so only
        // retailer id, PIN, MAC and state identify the caller.
        XmlSerializer xmlSerializer;
        String retStr = null;
        try {
            xmlSerializer = Xml.newSerializer();
            StringWriter writer = new StringWriter();
            xmlSerializer.setOutput(writer);
            /* root tag */
            xmlSerializer.startTag("", "root");
            /* rid */
            xmlSerializer.startTag("", "rid");
            xmlSerializer.text(GlobalVariables.getRetailerID());
            xmlSerializer.endTag("", "rid");
            /* pin */
            xmlSerializer.startTag("", "pin");
            xmlSerializer.text(GlobalVariables.getRetailerPIN());
            xmlSerializer.endTag("", "pin");
            /* mac */
            xmlSerializer.startTag("", "mac");
            xmlSerializer.text(GlobalVariables.getMacId());
            xmlSerializer.endTag("", "mac");

            /* interfaceType */
            xmlSerializer.startTag("", "interfaceType");
            xmlSerializer.text("7");
            xmlSerializer.endTag("", "interfaceType");

            /* entity */
            xmlSerializer.startTag("", "entity");
            // In this builder the entity element comes before stateShortName, the reverse of the
            // Aadhaar variant.
            xmlSerializer.text("get_stock_availability_1");
            xmlSerializer.endTag("", "entity");

            xmlSerializer.startTag("", "stateShortName");
            xmlSerializer.text(GlobalVariables.getStateShortName());
            xmlSerializer.endTag("", "stateShortName");
            /* end tags */
            xmlSerializer.endTag("", "root");
            xmlSerializer.endDocument();
            // Like the other builders, any exception leaves the result null.
            retStr = writer.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retStr;
    }
}
