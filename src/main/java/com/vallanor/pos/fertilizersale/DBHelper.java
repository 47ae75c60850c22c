/*
 * Keeps the terminal's local SQLite store. It defines the schema, seeds master data, and gives one
 * method per query or update for the sale, user, location, survey and duplicate-receipt screens.
 * Selection chains run in order: each list method takes the name picked from the previous list and
 * returns the next list with a placeholder at index 0. It also passes the id from the first
 * matching row to a GlobalVariables setter, which later calls read back. machinevariables and
 * userstable start with one row of single spaces, and most machinevariables updates have no WHERE
 * clause, so that table works as a one-record settings store. Most methods open the database,
 * work, and close it before returning; methods that return a Cursor leave it open on its first row
 * for the caller to read and close.
 */
package com.vallanor.pos.fertilizersale;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * As a SQLiteOpenHelper subclass, the framework calls onCreate when the database file has to be
 * created and onUpgrade when the stored version is below DB_VERSION; createDataBase can instead
 * install a prebuilt file from the app assets.
 */
public class DBHelper extends SQLiteOpenHelper {


    /**
     * Schema version passed to the helper; raising it makes the next open call onUpgrade with the
     * old number, so any new migration needs a matching case in that switch.
     */
    private static int DB_VERSION = 3;
    /**
     * The same name is used for the helper's own database and for the asset that copyDataBase
     * reads, so the two files must share it.
     */
    private static String DB_NAME = "db_fms.db";
    /**
     * Directory of the helper's database file with a trailing slash, so DATABASE_PATH + DB_NAME is
     * the full path that checkDataBase tests and copyDataBase writes.
     */
    private String DATABASE_PATH;

    String TAG = "DBHelper";
    /**
     * Kept only to reach the app assets in copyDataBase.
     */
    private Context mContext;

    public DBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        this.mContext = context;
        // getDatabasePath resolves to the file the helper itself opens, so the existence check and
        // the asset copy work on the same file the queries later use.
        DATABASE_PATH = context.getDatabasePath(DB_NAME).getParent() + "/";
    }

    /**
     * Creates every table with IF NOT EXISTS, seeds the two single-row tables, then loads company,
     * plant, product and link rows from the GlobalVariables patch lists. Every column here is text
     * except the real amounts in duplicate_receipt and sale_trans, so ids are stored and compared
     * as strings throughout the class.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        String CREATE_TABLE_QUERY;
//<editor-fold desc="Table Creations">
        CREATE_TABLE_QUERY = "CREATE TABLE if not exists `village`(" +
                "`village_id` text," +
                "`sub_district_id` text," +
                "`village_name` text" +
                ");";
        // village rows point to their sub_district by sub_district_id;
        // getSubDistrictIdVillageNames joins on that column.
        db.execSQL(CREATE_TABLE_QUERY);

        CREATE_TABLE_QUERY = "CREATE TABLE if not exists `unit` (" +
                "`unit_id` text, " +
                "`unit_name` text," +
                "`unit_weightage` text);";
        // unit_weightage is text but getUnitConversionFactorList parses it with Double.valueOf, so
        // every unit other than MT must hold a number here.
        db.execSQL(CREATE_TABLE_QUERY);

        CREATE_TABLE_QUERY = "CREATE TABLE if not exists `sub_district` (" +
                "`sub_district_id` text," +
                "`district_id` text ," +
                "`sub_district_name` text);";
        // sub_district.district_id is the join key that getDistrictIdSubDistrictNames uses.
        db.execSQL(CREATE_TABLE_QUERY);

        CREATE_TABLE_QUERY = "CREATE TABLE if not exists `state` (" +
                "`state_id` text," +
                "`state_name` text," +
                "`state_short_name` text);";
        // state_short_name and state_id in this table are changed in bulk by
        // updateStateShortNameState and updateStateIdInState.
        db.execSQL(CREATE_TABLE_QUERY);

        CREATE_TABLE_QUERY = "CREATE TABLE if not exists `product_group` (" +
                "`product_group_id` text, " +
                "`product_group_name` text);";
        db.execSQL(CREATE_TABLE_QUERY);

        // product has no company or plant column; a product reaches a plant only through
        // company_plant_product.
        CREATE_TABLE_QUERY = "CREATE TABLE if not exists `product` (" +
                "`product_id` text, " +
                "`product_name` text, " +
                "`product_groupid` text, " +
                "`product_type_name` text);";
        db.execSQL(CREATE_TABLE_QUERY);

        CREATE_TABLE_QUERY = "CREATE TABLE if not exists `plant` (" +
                "`company_id` text, " +
                "`plant_id` text, " +
                "`plant_name` text, " +
                "`plant_short_name` text);";
        db.execSQL(CREATE_TABLE_QUERY);

        // district.state_id links districts to the state chosen in getStateIdDistrictNames.
        CREATE_TABLE_QUERY = "CREATE TABLE if not exists `district` (" +
                "`district_id` text, " +
                "`state_id` text, " +
                "`district_name` text);";
        db.execSQL(CREATE_TABLE_QUERY);

        // Link table: getProductsNameListAndSelectedPlantId lists a product under a plant only
        // when a row here pairs their ids, and updateProduct adds such a row.
        CREATE_TABLE_QUERY = "CREATE TABLE if not exists `company_plant_product` (" +
                "`company_id` text, " +
                "`plant_id` text, " +
                "`product_id` text);";
        db.execSQL(CREATE_TABLE_QUERY);

        CREATE_TABLE_QUERY = "CREATE TABLE if not exists `company` (" +
                "`company_id` text, " +
                "`company_short_name` text, " +
                "`company_name` text);";
        db.execSQL(CREATE_TABLE_QUERY);

        // serveynocrop, recomm and surveyno are filled by the insert methods below and emptied
        // together by deleteRecommTableContents.
        CREATE_TABLE_QUERY = "CREATE TABLE if not exists `serveynocrop` (" +
                "`surveyNo` text, " +
                "`cropName` text);";
        db.execSQL(CREATE_TABLE_QUERY);

        // comboSerialNo is the third column that getFertilizerQtyList returns.
        CREATE_TABLE_QUERY = "CREATE TABLE if not exists `recomm` (" +
                "`surveyNo` text, " +
                "`cropName` text, " +
                "`fertName` text, " +
                "`fertReq` text, " +
                "'comboSerialNo' text);";
        db.execSQL(CREATE_TABLE_QUERY);

        CREATE_TABLE_QUERY = "CREATE TABLE if not exists `surveyno` (" +
                "`surveyNo` text);";
        db.execSQL(CREATE_TABLE_QUERY);

        // Queries tell users apart by userstable_type: '1' selects the primary user and '2' the
        // extra users listed for deletion. userstable_aadhar_id is the ninth column, and onUpgrade
        // adds it when coming from version 2.
        CREATE_TABLE_QUERY = "CREATE TABLE if not exists `userstable` (" +
                "`userstable_retailid` text, " +
                "`userstable_id` text, " +
                "`userstable_pin` text, " +
                "`userstable_adhar` text, " +
                "`userstable_name` text, " +
                "`userstable_mobile` text, " +
                "`userstable_type` text, " +
                "`userstable_synced` text, " +
                "'userstable_aadhar_id' text);";
        db.execSQL(CREATE_TABLE_QUERY);

        // Seeds one row whose nine values are single spaces, one per column. clearDb restores the
        // same row, so on a fresh database updates without a WHERE clause, such as
        // updatePosPinUsers, have a row to change.
        CREATE_TABLE_QUERY = "INSERT INTO 'userstable' VALUES (' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ');";
        db.execSQL(CREATE_TABLE_QUERY);

        CREATE_TABLE_QUERY = "CREATE TABLE if not exists `activesession` (" +
                "`userstable_id` text, " +
                "`userstable_pin` text, " +
                "`userstable_adhar` text, " +
                "`userstable_name` text, " +
                "`userstable_mobile` text);";
        db.execSQL(CREATE_TABLE_QUERY);

        // Terminal settings held in one row. The six columns from state_id to gstin are the ones
        // onUpgrade adds from version 2, so an upgraded file ends with the same seventeen columns
        // as a fresh one.
        CREATE_TABLE_QUERY = "CREATE TABLE if not exists `machinevariables` (" +
                "`stateShortName` text, " +
                "`isAadharMandatory` text, " +
                "`isOfflineModeEnabled` text, " +
                "`webServiceURL` text, " +
                "version text, " +
                "retailerId text, " +
                "retailerPin text, " +
                "agencyName text, " +
                "mobileNumber text, " +
                "isAadhaarEnabled text, " +
                "tinNumber text, " +
                "state_id text, " +
                "district_id text, " +
                "sub_district_id text, " +
                "state_name text, " +
                "district_name text, " +
                "gstin text);";
        db.execSQL(CREATE_TABLE_QUERY);

        // Seventeen space values, one per column. Until an update runs, the getters return a
        // single space instead of an empty string, and initializeMachineVariablesFromDB reads both
        // flags as false because ' ' is not 'YES'.
        CREATE_TABLE_QUERY = "INSERT INTO 'machinevariables' VALUES (' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', " +
                "' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ');";
        db.execSQL(CREATE_TABLE_QUERY);

        // One row per invoice line. quantity, price and amount are real, while subsidyPaid is
        // text, so the Double that insertDuplicateBillData puts there is kept in text form.
        CREATE_TABLE_QUERY = "CREATE TABLE if not exists `duplicate_receipt` (" +
                "`invoiceDate` text, " +
                "`invoiceNumber` text, " +
                "`retailerId` text, " +
                "`buyerName` text, " +
                "`buyerAadharNo` text, " +
                "`plantShortName` text, " +
                "`productName` text, " +
                "`unitName` text, " +
                "`quantity` real, " +
                "`price` real, " +
                "`amount` real, " +
                "subsidyPaid text, " +
                "otherIdType text);";
        db.execSQL(CREATE_TABLE_QUERY);

        // Written only through insertSaleTransactionData, whose ContentValues keys must use these
        // column names.
        CREATE_TABLE_QUERY = "CREATE TABLE if not exists `sale_trans` (" +
                "'sale_retailer_id' text, " +
                "'sale_retailer_pin' text," +
                "'sale_mac' text," +
                "'sale_buyer_id_type' text," +
                "'sale_buyer_adhar' text," +
                "'sale_owner_adhar' text," +
                "'sale_other_id' text," +
                "'sale_buyer_name' text," +
                "'sale_buyer_father_name' text," +
                "'sale_pattadar_name' text," +
                "'sale_pattadar_father_name' text," +
                "'sale_state_id' text," +
                "'sale_district_id' text," +
                "'sale_sub_district_id' text," +
                "'sale_village_id' text," +
                "'sale_land_cultivated' text," +
                "'sale_invoice_date' text," +
                "'sale_invoice_number' text," +
                "'sale_item_no' text," +
                "'sale_company_id' text," +
                "'sale_plant_id' text," +
                "'sale_product_id' text," +
                "'sale_price' real," +
                "'sale_unit_id' text," +
                "'sale_qty' real," +
                "'sale_amount' real);";
        db.execSQL(CREATE_TABLE_QUERY);

        // The key is company, plant and product without the retailer id; INSERT OR REPLACE in
        // insertOrUpdateSaleOpeningStock depends on it to overwrite an existing row.
        CREATE_TABLE_QUERY = "CREATE TABLE IF NOT EXISTS `sale_opening_stock` (" +
                "'sos_retailer_id' text, " +
                "'sos_company_id' text, " +
                "'sos_plant_id' text, " +
                "'sos_product_id' text, " +
                "'sos_stockinMT' text, " +
                "'sos_mrp' text, " +
                "PRIMARY KEY('sos_company_id','sos_plant_id', 'sos_product_id'));";
        db.execSQL(CREATE_TABLE_QUERY);
//</editor-fold>

//<editor-fold desc="Data Loading">
        db.execSQL("DELETE FROM company");
        // The patch lists are parallel: entry i of each list describes the same company. Every
        // list read here must be at least as long as patchCompanyIdList, or get(i) throws
        // IndexOutOfBoundsException. The DELETE just before clears the table, so rerunning this
        // load does not duplicate rows.
        for (int i = 0; i < GlobalVariables.patchCompanyIdList.size(); i++) {
            db.execSQL("INSERT INTO 'company' " +
                    "VALUES ('" + GlobalVariables.patchCompanyIdList.get(i)
                    + "','" + GlobalVariables.patchCompanyShortNameList.get(i)
                    + "','" + GlobalVariables.patchCompanyNameList.get(i) + "');");
        }
        db.execSQL("DELETE FROM plant");
        // VALUES is positional, so patchPlantCompIdList comes first to fill company_id, which is
        // the first column of plant.
        for (int i = 0; i < GlobalVariables.patchPlantIdList.size(); i++) {
            db.execSQL("INSERT INTO 'plant' " +
                    "VALUES ('" + GlobalVariables.patchPlantCompIdList.get(i)
                    + "','" + GlobalVariables.patchPlantIdList.get(i)
                    + "','" + GlobalVariables.patchPlantNameList.get(i)
                    + "','" + GlobalVariables.patchPlantShortNameList.get(i) + "');");
        }
        db.execSQL("DELETE FROM product");
        // The loop runs as many times as patchProductIdList has entries; the name, group id and
        // type name lists must be at least as long.
        for (int i = 0; i < GlobalVariables.patchProductIdList.size(); i++) {
            db.execSQL("INSERT INTO 'product' " +
                    "VALUES ('" + GlobalVariables.patchProductIdList.get(i)
                    + "','" + GlobalVariables.patchProductNameList.get(i)
                    + "','" + GlobalVariables.patchProductGroupIdList.get(i)
                    + "','" + GlobalVariables.patchProductTypeNameList.get(i) + "');");
        }
        db.execSQL("DELETE FROM company_plant_product");
        // Entry i of the three master lists forms one triple. If index 0 holds company A, plant P
        // and product X, then X is listed when plant P is chosen.
        for (int i = 0; i < GlobalVariables.patchCompanyIdMasterList.size(); i++) {
            db.execSQL("INSERT INTO 'company_plant_product' " +
                    "VALUES ('" + GlobalVariables.patchCompanyIdMasterList.get(i)
                    + "','" + GlobalVariables.patchPlantIdMasterList.get(i)
                    + "','" + GlobalVariables.patchProductIdMasterList.get(i) + "');");
        }
//</editor-fold>
    }


    /**
     * Migrates by old version, falling through on purpose. From 1 it reloads the four master
     * tables and then runs the version 2 column additions. From 2 it runs only the additions. Any
     * other old version, such as 3, changes nothing. For example, a version 1 file opened with
     * DB_VERSION 3 runs both blocks in one call.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.e(TAG, "oldVersion...." + oldVersion);
        Log.e(TAG, "newVersion...." + newVersion);
        switch (oldVersion) {
            case 1:
                // Same reload as in onCreate, so a version 1 file gets its master data from the
                // current GlobalVariables patch lists.
                db.execSQL("DELETE FROM company");
                for (int i = 0; i < GlobalVariables.patchCompanyIdList.size(); i++) {
                    db.execSQL("INSERT INTO 'company' " +
                            "VALUES ('" + GlobalVariables.patchCompanyIdList.get(i)
                            + "','" + GlobalVariables.patchCompanyShortNameList.get(i)
                            + "','" + GlobalVariables.patchCompanyNameList.get(i) + "');");
                }
                db.execSQL("DELETE FROM plant");
                for (int i = 0; i < GlobalVariables.patchPlantIdList.size(); i++) {
                    db.execSQL("INSERT INTO 'plant' " +
                            "VALUES ('" + GlobalVariables.patchPlantCompIdList.get(i)
                            + "','" + GlobalVariables.patchPlantIdList.get(i)
                            + "','" + GlobalVariables.patchPlantNameList.get(i)
                            + "','" + GlobalVariables.patchPlantShortNameList.get(i) + "');");
                }
                db.execSQL("DELETE FROM product");
                for (int i = 0; i < GlobalVariables.patchProductIdList.size(); i++) {
                    db.execSQL("INSERT INTO 'product' " +
                            "VALUES ('" + GlobalVariables.patchProductIdList.get(i)
                            + "','" + GlobalVariables.patchProductNameList.get(i)
                            + "','" + GlobalVariables.patchProductGroupIdList.get(i)
                            + "','" + GlobalVariables.patchProductTypeNameList.get(i) + "');");
                }
                db.execSQL("DELETE FROM company_plant_product");
                for (int i = 0; i < GlobalVariables.patchCompanyIdMasterList.size(); i++) {
                    db.execSQL("INSERT INTO 'company_plant_product' " +
                            "VALUES ('" + GlobalVariables.patchCompanyIdMasterList.get(i)
                            + "','" + GlobalVariables.patchPlantIdMasterList.get(i)
                            + "','" + GlobalVariables.patchProductIdMasterList.get(i) + "');");
                }
                // fall through: version 1 also needs the version 2 changes
            case 2:
                // ADD COLUMN leaves the new column NULL on existing rows. After this migration,
                // getters such as getGstinNumber return null instead of a space until the matching
                // update runs.
                db.execSQL("ALTER TABLE userstable " +
                        "ADD COLUMN userstable_aadhar_id text");
                db.execSQL("ALTER TABLE machinevariables " +
                        "ADD COLUMN state_id text");
                db.execSQL("ALTER TABLE machinevariables " +
                        "ADD COLUMN district_id text");
                db.execSQL("ALTER TABLE machinevariables " +
                        "ADD COLUMN sub_district_id text");
                db.execSQL("ALTER TABLE machinevariables " +
                        "ADD COLUMN state_name text");
                db.execSQL("ALTER TABLE machinevariables " +
                        "ADD COLUMN district_name text");
                db.execSQL("ALTER TABLE machinevariables " +
                        "ADD COLUMN gstin text");
                // Stops the version 2 block from running into default.
                break;
            default:
                break;
        }
    }

    /**
     * Installs the prebuilt database from the assets only when no file exists at DATABASE_PATH +
     * DB_NAME. An existing file is left alone, so calling this on every start keeps stored data.
     */
    public void createDataBase() throws IOException {
        //If the database does not exist, copy it from the assets.
        boolean mDataBaseExist = checkDataBase();
        if (!mDataBaseExist) {
            // Opening first makes the helper create the databases directory and a file there,
            // which gives copyDataBase somewhere to write. The copy then replaces that file's
            // contents.
            this.getReadableDatabase();
            try {
                //Copy the database from assets
                copyDataBase();
            } catch (IOException mIOException) {
                mIOException.printStackTrace();
                throw new Error("Error copying database");
            } finally {
                // Dropping the connection opened above makes the next getReadableDatabase or
                // getWritableDatabase call open the copied file rather than the one just created.
                this.close();
            }
        }
    }

    /**
     * Tests only that the file exists, so a zero-length or partly written file still counts as
     * present and createDataBase skips the copy.
     */
    public boolean checkDataBase() {
        boolean exists = false;
        try {
            String mPath = DATABASE_PATH + DB_NAME;
            File file = new File(mPath);
            if (file.exists()) {
                exists = true;
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return exists;
    }

    //Copy the database from assets
    private void copyDataBase() throws IOException {
        // Streams the asset of the same name into the database path; FileOutputStream truncates
        // any file already there before writing.
        try {
            InputStream mInputStream = null;
            mInputStream = this.mContext.getAssets().open(DB_NAME);
            String outFileName = DATABASE_PATH + DB_NAME;
            OutputStream mOutputStream = null;
            mOutputStream = new FileOutputStream(outFileName);
            // read returns -1 at end of stream, which ends the loop. For example, a 2500-byte
            // asset is written in chunks of 1024, 1024 and 452 bytes.
            byte[] buffer = new byte[1024];
            int length;
            while ((length = mInputStream.read(buffer)) > 0) {
                mOutputStream.write(buffer, 0, length);
            }
            mOutputStream.flush();
            mOutputStream.close();
            mInputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cross-joins the three tables, each filtered by its own id, so the result has one row per
     * matching company, plant and product combination; with unique ids that is a single row of
     * short name, plant name and product name. If any id has no row the cursor is empty, and the
     * ignored moveToFirst result means callers should check getCount before reading.
     */
    public Cursor getCompanyPlantProductName(String comp_id, String plant_id, String prod_id) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cur = db.rawQuery("SELECT company.company_short_name, plant.plant_name, product.product_name FROM " +
                "company, plant, product WHERE " +
                "company.company_id =  ? " +
                "AND plant.plant_id = ? " +
                "AND product.product_id = ?;",
                new String[]{String.valueOf(comp_id), String.valueOf(plant_id), String.valueOf(prod_id)});
        cur.moveToFirst();
        return cur;
    }

    /**
     * The first placeholder is unit.unit_id, so unit_id is bound first, before plant_id and
     * prod_id, even though it is the last parameter. The cursor comes back open on its first row.
     */
    public Cursor getPlantProductUnitName(String plant_id, String prod_id, String unit_id) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cur = db.rawQuery("SELECT plant.plant_name, product.product_name, unit.unit_name FROM " +
                "plant, product, unit WHERE " +
                "unit.unit_id =  ? " +
                "AND plant.plant_id = ? " +
                "AND product.product_id = ?;",
                new String[]{String.valueOf(unit_id), String.valueOf(plant_id), String.valueOf(prod_id)});
        cur.moveToFirst();
        return cur;
    }

    /**
     * Index 0 holds the placeholder, so spinner position n maps to query row n-1. Rows come in
     * table order because there is no ORDER BY.
     */
    public List<String> getInitialCompanyNames() {
        List<String> companyList = new ArrayList<>();
        companyList.add("Select Company");
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cur = db.rawQuery("SELECT company_short_name FROM company;", null);
        if (cur.moveToFirst()) {
            do {
                companyList.add(cur.getString(0));
            } while (cur.moveToNext());
        }
        cur.close();
        db.close();
        return companyList;
    }

    /**
     * Joins plants to the company chosen by short name. It stores the company id of the first row
     * through GlobalVariables.setTempCompanyId and returns plant short names after 'Select Plant'.
     * With no match the list holds only the placeholder and the stored company id keeps its old
     * value.
     */
    public List<String> getPlantsNameListAndSelectedCompanyId(String companySelected) {
        List<String> plantsNameList = new ArrayList<>();
        plantsNameList.add("Select Plant");
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("select company.company_id, plant.plant_short_name from company, plant where " +
                "company.company_short_name = ? and " +
                "company.company_id = plant.company_id;", new String[]{String.valueOf(companySelected)});
        if (cursor.moveToFirst()) {
            GlobalVariables.setTempCompanyId(cursor.getString(0));
            do {
                plantsNameList.add(cursor.getString(1));
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return plantsNameList;
    }

    /**
     * Takes a plant short name from the previous list and goes through company_plant_product to
     * that plant's products. The plant id of the first row is passed to setTempPlantId for the
     * next step.
     */
    public List<String> getProductsNameListAndSelectedPlantId(String plantSelected) {
        List<String> productsList = new ArrayList<>();
        productsList.add("Select Product");
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("select plant.plant_id, product.product_name from plant join company_plant_product, product " +
                "on product.product_id = company_plant_product.product_id " +
                "where plant.plant_id = company_plant_product.plant_id and plant.plant_short_name = ?;",
                new String[]{String.valueOf(plantSelected)});
        if (cursor.moveToFirst()) {
            GlobalVariables.setTempPlantId(cursor.getString(0));
            do {
                productsList.add(cursor.getString(1));
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return productsList;
    }

    /**
     * Pairs every product row with this name with every unit except MT, so the list holds those
     * unit names and the first row's product id goes to setTempProductId. Units are not tied to
     * products in the schema, so each product shows the same units.
     */
    public List<String> getUnitsNameListAndSelectedProductId(String productSelected) {
        List<String> unitsList = new ArrayList<>();
        unitsList.add("Select Unit");
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("Select product.product_id , unit.unit_name from product, unit where " +
                "product.product_name = ? and " +
                "unit.unit_name != 'MT';", new String[]{String.valueOf(productSelected)});
        if (cursor.moveToFirst()) {
            GlobalVariables.setTempProductId(cursor.getString(0));
            do {
                unitsList.add(cursor.getString(1));
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return unitsList;
    }

    /**
     * Stores the id of the first unit with this name; with no match the earlier temp unit id stays
     * in GlobalVariables.
     */
    public void getUnitId(String unitSelected) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("select unit.unit_id from unit where unit.unit_name = ?;",
                new String[]{String.valueOf(unitSelected)});
        if (cursor.moveToFirst()) {
            GlobalVariables.setTempUnitId(cursor.getString(0));
        }
        cursor.close();
        db.close();
    }

    /**
     * Same filter as the unit spinner but with no placeholder, so index i here is the i-th non-MT
     * unit.
     */
    public List<String> getUnitList() {
        List<String> unitList = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("Select unit.unit_name from unit where unit.unit_name != 'MT';", null);
        if (cursor.moveToFirst()) {
            do {
                unitList.add(cursor.getString(0));
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return unitList;
    }

    /**
     * Returns 'NA' when no unit has this id, so callers can show a value without a null check.
     */
    public String getUnitName(String unitId) {
        String unitName = "NA";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("Select unit.unit_name from unit where unit.unit_id = ?;",
                new String[]{String.valueOf(unitId)});
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            unitName = cursor.getString(0);
        }
        cursor.close();
        db.close();
        return unitName;
    }

    /**
     * Parses each non-MT unit_weightage into a Double; for example '0.05' gives 0.05. It uses the
     * same filter as getUnitList and no ORDER BY, so pairing entry i of both lists relies on both
     * scans returning rows in the same order. A null or non-numeric weightage throws from
     * Double.valueOf.
     */
    public List<Double> getUnitConversionFactorList() {
        List<Double> unitConversionFactorList = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("Select unit.unit_weightage from unit where unit.unit_name != 'MT';", null);
        if (cursor.moveToFirst()) {
            do {
                unitConversionFactorList.add(Double.valueOf(cursor.getString(0)));
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return unitConversionFactorList;
    }

    /**
     * Needs the four ids already in GlobalVariables, set by getStateIdDistrictNames,
     * getDistrictIdSubDistrictNames, getSubDistrictIdVillageNames and getVillageId in that order.
     * It cross-joins the four tables with each filtered by its id and copies the names from the
     * first row. If any id matches nothing, the result is empty and all four names keep their old
     * values.
     */
    public void getVillageDistrictSubDistrictStateNamesInGlobalVariables() {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("select village.village_name, sub_district.sub_district_name, district." +
                "district_name, state.state_name from village, sub_district, district, state where " +
                "state.state_id = ? and " +
                "district.district_id = ? and " +
                "sub_district.sub_district_id = ? and " +
                "village.village_id = ?;",
                new String[]{String.valueOf(GlobalVariables.getStateId()), String.valueOf(GlobalVariables.getDistrictId()),
                        String.valueOf(GlobalVariables.getSubDistrictId()), String.valueOf(GlobalVariables.getVillageId())});
        if (cursor.moveToFirst()) {
            GlobalVariables.setVillageName(cursor.getString(0));
            GlobalVariables.setSubDistrictName(cursor.getString(1));
            GlobalVariables.setDistrictName(cursor.getString(2));
            GlobalVariables.setStateName(cursor.getString(3));
        }
        cursor.close();
        db.close();
    }

    /**
     * Adds one survey-to-crop pair; nothing checks for duplicates, so the same pair inserted twice
     * appears twice in getCropNameList.
     */
    public void insertServeyNoWiseCropName(String serveyNo, String cropName) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("surveyNo", serveyNo);
        cv.put("cropName", cropName);
        // SQLite accepts the single-quoted name as the table identifier here.
        db.insert("'serveynocrop'", null, cv);
        db.close();
    }

    /**
     * Stores one fertilizer line for a survey number and crop; getFertilizerQtyList reads the
     * lines back by those two values.
     */
    public void insertRecommendation(String surveyNo, String cropName, String fertName, String fertReq, String comboSerialNo) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("surveyNo", surveyNo);
        cv.put("cropName", cropName);
        cv.put("fertName", fertName);
        cv.put("fertReq", fertReq);
        cv.put("comboSerialNo", comboSerialNo);
        db.insert("'recomm'", null, cv);
        db.close();
    }

    /**
     * Adds a survey number to the list that getSurveyList returns.
     */
    public void insertServey(String surveyNo) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("surveyNo", surveyNo);
        db.insert("'surveyno'", null, cv);
        db.close();
    }

    /**
     * surveyno has only the surveyNo column, so column 0 of SELECT * is that value.
     */
    public List<String> getSurveyList() {
        List<String> surveyList = new ArrayList<>();
        surveyList.add("Select Survey Number");
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("Select * from 'surveyno';", null);
        if (cursor.moveToFirst()) {
            do {
                surveyList.add(cursor.getString(0));
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return surveyList;
    }

    /**
     * Returns the crop names stored for one survey number, after the 'Select Crop' placeholder.
     */
    public List<String> getCropNameList(String surveyNo) {
        List<String> cropNameList = new ArrayList<>();
        cropNameList.add("Select Crop");
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("Select serveynocrop.cropName from 'serveynocrop' where " +
                "serveynocrop.surveyNo = ?;", new String[]{String.valueOf(surveyNo)});
        if (cursor.moveToFirst()) {
            do {
                cropNameList.add(cursor.getString(0));
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return cropNameList;
    }

    /**
     * Binds cropName before surveyNo to follow the placeholder order. The open cursor holds
     * fertName, fertReq and comboSerialNo and is positioned on its first row when one exists.
     */
    public Cursor getFertilizerQtyList(String surveyNo, String cropName) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("select recomm.fertName, recomm.fertReq, recomm.comboSerialNo from recomm where " +
                "recomm.cropName = ? and " +
                "recomm.surveyNo = ?;", new String[]{String.valueOf(cropName), String.valueOf(surveyNo)});
        cursor.moveToFirst();
        return cursor;
    }

    /**
     * Empties all three survey tables together, so no crops or recommendations stay behind for
     * survey numbers that were removed.
     */
    public void deleteRecommTableContents() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("serveynocrop", null, null);
        db.delete("recomm", null, null);
        db.delete("surveyno", null, null);
        db.close();
    }

    /**
     * Sorted by name, after the 'Select State' placeholder.
     */
    public List<String> getStateNames() {
        List<String> stateList = new ArrayList<>();
        stateList.add("Select State");
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("select state.state_name from state order by state.state_name;", null);
        if (cursor.moveToFirst()) {
            do {
                stateList.add(cursor.getString(0));
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return stateList;
    }

    /**
     * Stores the state id from the first row through GlobalVariables.setStateId; every row shares
     * that id because state_name is the filter.
     */
    public List<String> getStateIdDistrictNames(String state_name) {
        List<String> districtList = new ArrayList<>();
        districtList.add("Select District");
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("select state.state_id, district.district_name "
                + "from state, district "
                + "where state.state_name = ? "
                + "and state.state_id = district.state_id "
                + "order by district.district_name;", new String[]{String.valueOf(state_name)});
        if (cursor.moveToFirst()) {
            GlobalVariables.setStateId(cursor.getString(0));
            do {
                districtList.add(cursor.getString(1));
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return districtList;
    }

    /**
     * The next link of the location chain: stores the chosen district's id and returns its
     * sub-district names in sorted order.
     */
    public List<String> getDistrictIdSubDistrictNames(String districtName) {
        List<String> subDistrictList = new ArrayList<>();
        subDistrictList.add("Select Sub-District");
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("select district.district_id, sub_district.sub_district_name "
                + "from district, sub_district "
                + "where district.district_name = ? "
                + "and district.district_id = sub_district.district_id "
                + "order by sub_district.sub_district_name;", new String[]{String.valueOf(districtName)});
        if (cursor.moveToFirst()) {
            GlobalVariables.setDistrictId(cursor.getString(0));
            do {
                subDistrictList.add(cursor.getString(1));
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return subDistrictList;
    }

    /**
     * Stores the sub-district id and returns village names sorted, ready for getVillageId.
     */
    public List<String> getSubDistrictIdVillageNames(String subDistrictName) {
        List<String> villageList = new ArrayList<>();
        villageList.add("Select Village");
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("select sub_district.sub_district_id, village.village_name "
                + "from sub_district, village "
                + "where sub_district.sub_district_name = ? "
                + "and sub_district.sub_district_id = village.sub_district_id "
                + "order by village.village_name;", new String[]{String.valueOf(subDistrictName)});
        if (cursor.moveToFirst()) {
            GlobalVariables.setSubDistrictId(cursor.getString(0));
            do {
                villageList.add(cursor.getString(1));
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return villageList;
    }

    /**
     * Last link of the chain: stores the id of the first village with this name. Names are not
     * tied to the chosen sub-district here, so a name shared by two villages picks the first row
     * found.
     */
    public void getVillageId(String villageName) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("select village.village_id from village " +
                "where village.village_name = ?;", new String[]{String.valueOf(villageName)});
        if (cursor.moveToFirst()) {
            GlobalVariables.setVillageId(cursor.getString(0));
        }
        cursor.close();
        db.close();
    }

    /**
     * The ContentValues keys must be userstable column names. The inserted row is added alongside
     * the seeded blank row rather than replacing it.
     */
    public void insertUser(ContentValues cv) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.insert("'userstable'", null, cv);
        db.close();
    }

    /**
     * No WHERE clause, so every user row, including the seeded blank one, gets the given values.
     */
    public void updateUser(ContentValues cv) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.update("'userstable'", cv, null, null);
        db.close();
    }

    /**
     * Matches users by the four characters from position 9 of the stored and given values (substr
     * is 1-based). For example, 'ABCDEFGH1234' and 'WXYZWXYZ1234' both give '1234', so that row
     * gets the new name, ids, type and mobile. Values shorter than nine characters give '', so
     * they match each other, and they also match the seeded ' ' row.
     */
    public void updateAadharId(String agencyName, String aadharId, String uid, String userType, String aadharMobile) {
        Log.e(TAG, "query....." + "Update userstable set the Aadhaar id of a user of type " + userType);
        SQLiteDatabase db = this.getWritableDatabase();
        String query = "Update userstable set " +
                "userstable_name = ?" +
                " , userstable_aadhar_id = ?" +
                " , userstable_adhar = ?" +
                " , userstable_type = ?" +
                " , userstable_mobile = ? " +
                "where substr(userstable_adhar, 9, 4) = substr(?, 9, 4);";
        db.execSQL(query, new Object[]{String.valueOf(agencyName), String.valueOf(aadharId), String.valueOf(uid),
                String.valueOf(userType), String.valueOf(aadharMobile), String.valueOf(uid)});
        db.close();
    }

    /**
     * Requires the retailer id, PIN and logged-in number in GlobalVariables. It stores the type of
     * the first matching user, or 'NA' when none matches.
     */
    public void getLoginType() {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT userstable.userstable_type " +
                "FROM userstable " +
                "WHERE userstable.userstable_id = ? " +
                "AND userstable.userstable_pin = ? " +
                "AND userstable.userstable_adhar = ?;",
                new String[]{String.valueOf(GlobalVariables.getRetailerID()), String.valueOf(GlobalVariables.getRetailerPIN()),
                        String.valueOf(GlobalVariables.getLoggedInAADHAARNo())});
        if (cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                GlobalVariables.setLoginType(cursor.getString(0));
            }
        } else {
            GlobalVariables.setLoginType("NA");
        }
        cursor.close();
        db.close();
    }

    /**
     * True when at least one row has type '1'. The seeded blank row has type ' ', so a fresh
     * database returns false.
     */
    public boolean checkForRetailerExist() {
        boolean returnValue = true;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * " +
                "FROM userstable " +
                "WHERE userstable.userstable_type = '1';", null);
        if (cursor.getCount() > 0) {
            returnValue = true;
        } else {
            returnValue = false;
        }
        cursor.close();
        db.close();
        return returnValue;
    }

    /**
     * Looks only at the first type '1' row. null or an empty string gives false, but a single
     * space counts as present because ' ' does not equal "".
     */
    public boolean checkForAadharIdExist() {
        boolean returnValue = false;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT userstable_aadhar_id " +
                "FROM userstable " +
                "WHERE userstable.userstable_type = '1';", null);
        if (cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                if (cursor.getString(0) != null && !cursor.getString(0).equalsIgnoreCase("")) {
                    returnValue = true;
                } else {
                    returnValue = false;
                }
            }
        } else {
            returnValue = false;
        }
        cursor.close();
        db.close();
        return returnValue;
    }

    /**
     * Lists only type '2' users, sorted by name, after the placeholder, so the primary user cannot
     * be picked for deletion here.
     */
    public List<String> getUsersList() {
        List<String> userList = new ArrayList<>();
        userList.add("Select User To Delete");
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT userstable.userstable_name FROM userstable WHERE " +
                "userstable.userstable_type = '2' order by userstable.userstable_name;", null);
        if (cursor.moveToFirst()) {
            do {
                userList.add(cursor.getString(0));
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return userList;
    }

    /**
     * Selects two columns but reads only the name, with no type filter; on a seeded database the
     * list includes the blank row's ' ' name.
     */
    public List<String> getUserNames() {
        List<String> userList = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT userstable.userstable_name, userstable.userstable_adhar " +
                "FROM userstable;", null);
        if (cursor.moveToFirst()) {
            do {
                userList.add(cursor.getString(0));
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return userList;
    }

    /**
     * The name must exist: with no matching row, the cursor is not positioned and getString
     * throws.
     */
    public String getUserAadhaar(String agencyName) {
        String uid;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT userstable.userstable_adhar " +
                "FROM userstable " +
                "where userstable_name = ?", new String[]{String.valueOf(agencyName)});
        cursor.moveToFirst();
        uid = cursor.getString(0);
        cursor.close();
        db.close();
        return uid;
    }

    /**
     * Same precondition as getUserAadhaar: the given value must match a row, or getString on the
     * empty cursor throws.
     */
    public String getUserAadhaarId(String uid) {
        String uidId;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT userstable.userstable_aadhar_id " +
                "FROM userstable " +
                "where userstable_adhar = ?", new String[]{String.valueOf(uid)});
        cursor.moveToFirst();
        uidId = cursor.getString(0);
        cursor.close();
        db.close();
        return uidId;
    }

    /**
     * Returns the type of the first user with this name; an unknown name throws when getString is
     * called.
     */
    public String getShopUserType(String agencyName) {
        String type;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT userstable.userstable_type " +
                "FROM userstable " +
                "where userstable_name = ?", new String[]{String.valueOf(agencyName)});
        cursor.moveToFirst();
        type = cursor.getString(0);
        cursor.close();
        db.close();
        return type;
    }

    /**
     * Looks up the type by userstable_aadhar_id instead of by name; the id must exist.
     */
    public String getShopUserType2(String uidId) {
        String type;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT userstable.userstable_type " +
                "FROM userstable " +
                "where userstable_aadhar_id = ?", new String[]{String.valueOf(uidId)});
        cursor.moveToFirst();
        type = cursor.getString(0);
        cursor.close();
        db.close();
        return type;
    }

    /**
     * Limited to type '2' users. The open cursor holds the number and mobile in that column order.
     */
    public Cursor getSelectedUserAADHAARMobile(String userName) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT userstable.userstable_adhar, userstable.userstable_mobile " +
                "FROM userstable " +
                "WHERE userstable.userstable_name = ? AND userstable.userstable_type = '2';",
                new String[]{String.valueOf(userName)});
        cursor.moveToFirst();
        return cursor;
    }

    /**
     * No type filter, so a name shared by several users yields several rows; the caller reads the
     * first and closes the cursor.
     */
    public Cursor getRetailerAadhaar(String retailerSaleAgency) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT userstable.userstable_adhar " +
                "FROM userstable " +
                "WHERE userstable.userstable_name = ? ;", new String[]{String.valueOf(retailerSaleAgency)});
        cursor.moveToFirst();
        return cursor;
    }

    /**
     * Same lookup as getRetailerAadhaar but returns the mobile column.
     */
    public Cursor getRetailerMobile(String retailerSaleAgency) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT userstable.userstable_mobile " +
                "FROM userstable " +
                "WHERE userstable.userstable_name = ? ;", new String[]{String.valueOf(retailerSaleAgency)});
        cursor.moveToFirst();
        return cursor;
    }

    /**
     * Removes every row whose number equals uid, whatever its type.
     */
    public void deleteSelectedUser(String uid) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("userstable", "userstable.userstable_adhar = ?", new String[]{String.valueOf(uid)});
        db.close();
    }

    /**
     * Removes by mobile instead, for users without a number. Every row with that mobile goes,
     * including the primary user if it shares the number.
     */
    public void deleteSelectedNonAadhaarUser(String mobId) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("userstable", "userstable.userstable_mobile = ?", new String[]{String.valueOf(mobId)});
        db.close();
    }

    /**
     * Resets both tables to the same single row of spaces that onCreate seeds. The nine and
     * seventeen values must match the column counts, which holds for fresh and upgraded files
     * alike.
     */
    public void clearDb() {
        SQLiteDatabase db = this.getWritableDatabase();
        String query;

        query = "Delete from userstable";
        db.execSQL(query);
        query = "INSERT INTO 'userstable' VALUES (' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ');";
        db.execSQL(query);

        query = "Delete from machinevariables";
        db.execSQL(query);
        query = "INSERT INTO 'machinevariables' VALUES (' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', " +
                "' ', ' ', ' ', ' ', ' ', ' ');";
        db.execSQL(query);

        db.close();
    }

    /**
     * Counts only type '2' users; the primary user and the seeded blank row are not included.
     */
    public int getRegisteredUserCount() {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM 'userstable' WHERE userstable.userstable_type = '2';", null);
        cursor.moveToFirst();
        int count = cursor.getCount();
        cursor.close();
        db.close();
        return count;
    }

    /**
     * No WHERE clause, so every row gets the value. With the single seeded row this sets the one
     * settings record.
     */
    public void updateStateIdMC(String stateId) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("state_id", stateId);
        db.update("machinevariables", values, null, null);
        db.close();
    }

    /**
     * Same single-record update as updateStateIdMC, for district_id.
     */
    public void updateDistrictIdMC(String districtId) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("district_id", districtId);
        db.update("machinevariables", values, null, null);
        db.close();
    }

    /**
     * Writes sub_district_id to every settings row.
     */
    public void updateSubDistrictIdMC(String subDistrictId) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("sub_district_id", subDistrictId);
        db.update("machinevariables", values, null, null);
        db.close();
    }

    /**
     * Writes state_name to every settings row.
     */
    public void updateStateNameMC(String stateName) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("state_name", stateName);
        db.update("machinevariables", values, null, null);
        db.close();
    }

    /**
     * Writes district_name to every settings row.
     */
    public void updateDistrictNameMC(String districtName) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("district_name", districtName);
        db.update("machinevariables", values, null, null);
        db.close();
    }

    /**
     * Writes stateShortName to every settings row; initializeMachineVariablesFromDB reads it back
     * into GlobalVariables.
     */
    public void updateStateShortNameMC(String stateShortName) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("stateShortName", stateShortName);
        db.update("machinevariables", values, null, null);
        db.close();
    }

    /**
     * Writes tinNumber to every settings row, read back by getTinNumber.
     */
    public void updateTinNoMC(String tinNumber) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("tinNumber", tinNumber);
        db.update("machinevariables", values, null, null);
        db.close();
    }

    /**
     * No WHERE clause, so every row of the state table gets this short name.
     */
    public void updateStateShortNameState(String stateShortName) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("state_short_name", stateShortName);
        db.update("state", values, null, null);
        db.close();
    }

    /**
     * Every state row gets this id. With more than one state, they all end up sharing it.
     */
    public void updateStateIdInState(String stateId) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("state_id", stateId);
        db.update("state", values, null, null);
        db.close();
    }

    /**
     * Sets state_name on every state row.
     */
    public void updateStateNameInState(String stateName) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("state_name", stateName);
        db.update("state", values, null, null);
        db.close();
    }

    /**
     * Sets district_name on every district row.
     */
    public void updateDistrictNameInDistrict(String districtName) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("district_name", districtName);
        db.update("district", values, null, null);
        db.close();
    }

    /**
     * Points every district row at this state id.
     */
    public void updateStateIdInDistrict(String stateId) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("state_id", stateId);
        db.update("district", values, null, null);
        db.close();
    }

    /**
     * Sets district_id on every district row.
     */
    public void updateDistrictIdInDistrict(String districtId) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("district_id", districtId);
        db.update("district", values, null, null);
        db.close();
    }

    /**
     * Points every sub-district at this district id.
     */
    public void updateDistrictIdInSubDistrict(String districtId) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("district_id", districtId);
        db.update("sub_district", values, null, null);
        db.close();
    }

    /**
     * Sets sub_district_id on every sub-district row.
     */
    public void updateSubDistrictIdInSubDistrict(String subDistrictId) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("sub_district_id", subDistrictId);
        db.update("sub_district", values, null, null);
        db.close();
    }

    /**
     * Points every village at this sub-district id.
     */
    public void updateSubDistrictIdInVillage(String subDistrictId) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("sub_district_id", subDistrictId);
        db.update("village", values, null, null);
        db.close();
    }

    /**
     * Stores the flag text that getIsAadhaarEnabled later returns as is.
     */
    public void updateIsAadharEnabledMC(String isAadhaarEnabled) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("isAadhaarEnabled", isAadhaarEnabled);
        db.update("machinevariables", values, null, null);
        db.close();
    }

    /**
     * Settings copy of the mobile number; updateMobileNumberUsers writes the user table copy.
     */
    public void updateMobileNumberMC(String mobileNumber) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("mobileNumber", mobileNumber);
        db.update("machinevariables", values, null, null);
        db.close();
    }

    /**
     * userstable_type has text affinity, so SQLite compares the literal 1 as '1' and only type '1'
     * rows change.
     */
    public void updateMobileNumberUsers(String mobileNumber) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("userstable_mobile", mobileNumber);
        db.update("userstable", values, "userstable_type = " +
                "1", null);
        db.close();
    }

    /**
     * Writes the same retailerPin column as updateRetailerPinMC.
     */
    public void updatePosPinMC(String pin) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("retailerPin", pin);
        db.update("machinevariables", values, null, null);
        db.close();
    }

    /**
     * No WHERE clause, so every user row, of any type, gets the new PIN; getLoginType compares
     * against it.
     */
    public void updatePosPinUsers(String pin) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("userstable_pin", pin);
        db.update("userstable", values, null, null);
        db.close();
    }

    public void updateAgencyNameMC(String agencyName) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("agencyName", agencyName);
        db.update("machinevariables", values, null, null);
        db.close();
    }

    public void updateWebServiceURLMC(String url) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("webServiceURL", url);
        db.update("machinevariables", values, null, null);
        db.close();
    }

    public void updateVersionMC(String ver) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("version", ver);
        db.update("machinevariables", values, null, null);
        db.close();
    }

    public void updateRetailerIdMC(String retailerId) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("retailerId", retailerId);
        db.update("machinevariables", values, null, null);
        db.close();
    }

    public void updateRetailerPinMC(String retailerPin) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("retailerPin", retailerPin);
        db.update("machinevariables", values, null, null);
        db.close();
    }

    /**
     * Only rows whose userstable_aadhar_id equals adharid are targeted.
     */
    public void updateGstin(String gstin, String adharid) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("userstable_gstin", gstin);
        db.update("userstable", values, "userstable_aadhar_id = ?", new String[]{String.valueOf(adharid)});
        db.close();
    }

    /**
     * Writes gstin to every settings row, read back by getGstinNumber.
     */
    public void updateGstinMC(String gstin) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("gstin", gstin);
        db.update("machinevariables", values, null, null);
        db.close();
    }

    /**
     * Copies four settings from the first row into GlobalVariables. The flags are true only for
     * the exact text 'YES': 'yes' or the seeded ' ' gives false. When the table is empty,
     * GlobalVariables is left unchanged.
     */
    public void initializeMachineVariablesFromDB() {
        SQLiteDatabase db = this.getReadableDatabase();
        String QUERY = "SELECT machinevariables.stateShortName, machinevariables.isAadharMandatory," +
                "machinevariables.isOfflineModeEnabled,machinevariables.webServiceURL " +
                "FROM machinevariables;";
        Cursor cursor = db.rawQuery(QUERY, null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            GlobalVariables.setStateShortName(cursor.getString(0));
            if (cursor.getString(1).equals("YES")) {
                GlobalVariables.setIsAadharMandatory(true);
            } else {
                GlobalVariables.setIsAadharMandatory(false);
            }
            if (cursor.getString(2).equals("YES")) {
                GlobalVariables.setIsOfflineModeEnabled(true);
            } else {
                GlobalVariables.setIsOfflineModeEnabled(false);
            }
            GlobalVariables.setWebServiceURL(cursor.getString(3));
        }
        db.close();
    }

    /**
     * Returns "" when the table is empty, ' ' while the seeded row is untouched, and the stored
     * text otherwise.
     */
    public String getVersion() {
        String ver = "";
        SQLiteDatabase db = this.getReadableDatabase();
        String QUERY = "SELECT version " +
                "FROM machinevariables;";
        Cursor cursor = db.rawQuery(QUERY, null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            ver = cursor.getString(0);
        }
        db.close();
        return ver;
    }

    /**
     * Same pattern as getVersion for agencyName.
     */
    public String getAgencyName() {
        String agencyName = "";
        SQLiteDatabase db = this.getReadableDatabase();
        String QUERY = "SELECT agencyName " +
                "FROM machinevariables;";
        Cursor cursor = db.rawQuery(QUERY, null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            agencyName = cursor.getString(0);
        }
        db.close();
        return agencyName;
    }

    /**
     * Returns the tinNumber of the first settings row, or "" when the table has no row.
     */
    public String getTinNumber() {
        String tinNumber = "";
        SQLiteDatabase db = this.getReadableDatabase();
        String QUERY = "SELECT tinNumber " +
                "FROM machinevariables;";
        Cursor cursor = db.rawQuery(QUERY, null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            tinNumber = cursor.getString(0);
        }
        db.close();
        return tinNumber;
    }

    /**
     * gstin was added by onUpgrade, so on an upgraded file this returns null until updateGstinMC
     * runs.
     */
    public String getGstinNumber() {
        String gstin = "";
        SQLiteDatabase db = this.getReadableDatabase();
        String QUERY = "SELECT gstin " +
                "FROM machinevariables;";
        Cursor cursor = db.rawQuery(QUERY, null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            gstin = cursor.getString(0);
        }
        db.close();
        return gstin;
    }

    /**
     * Returns the stored text without converting it to a boolean; callers compare it themselves.
     */
    public String getIsAadhaarEnabled() {
        String isAadhaarEnabled = "";
        SQLiteDatabase db = this.getReadableDatabase();
        String QUERY = "SELECT isAadhaarEnabled " +
                "FROM machinevariables;";
        Cursor cursor = db.rawQuery(QUERY, null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            isAadhaarEnabled = cursor.getString(0);
        }
        db.close();
        return isAadhaarEnabled;
    }

    /**
     * Settings copy of the mobile number, kept apart from the user rows.
     */
    public String getMobileNumber() {
        String mobileNumber = "";
        SQLiteDatabase db = this.getReadableDatabase();
        String QUERY = "SELECT mobileNumber " +
                "FROM machinevariables;";
        Cursor cursor = db.rawQuery(QUERY, null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            mobileNumber = cursor.getString(0);
        }
        db.close();
        return mobileNumber;
    }

    /**
     * Returns the mobile of the first user with this name, or "" when there is none.
     */
    public String getSpecificUserMobile(String agencyName) {
        String mobileNumber = "";
        SQLiteDatabase db = this.getReadableDatabase();
        String QUERY = "SELECT userstable_mobile " +
                "FROM userstable " +
                "where userstable_name = ?";
        Cursor cursor = db.rawQuery(QUERY, new String[]{String.valueOf(agencyName)});
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            mobileNumber = cursor.getString(0);
        }
        db.close();
        return mobileNumber;
    }

    /**
     * Mobile of the first type '1' user, or "" when none exists; updateMobileNumberUsers changes
     * this value.
     */
    public String getPrimaryUserMobile() {
        String mobileNumber = "";
        SQLiteDatabase db = this.getReadableDatabase();
        String QUERY = "SELECT userstable_mobile " +
                "FROM userstable " +
                "where userstable_type = '1'";
        Cursor cursor = db.rawQuery(QUERY, null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            mobileNumber = cursor.getString(0);
        }
        db.close();
        return mobileNumber;
    }


    /**
     * Stored retailer id, or "" for an empty table.
     */
    public String getRetailerId() {
        String retailerId = "";
        SQLiteDatabase db = this.getReadableDatabase();
        String QUERY = "SELECT retailerId " +
                "FROM machinevariables;";
        Cursor cursor = db.rawQuery(QUERY, null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            retailerId = cursor.getString(0);
        }
        db.close();
        return retailerId;
    }

    /**
     * Shared column written by both updatePosPinMC and updateRetailerPinMC.
     */
    public String getRetailerPin() {
        String retailerPin = "";
        SQLiteDatabase db = this.getReadableDatabase();
        String QUERY = "SELECT retailerPin " +
                "FROM machinevariables;";
        Cursor cursor = db.rawQuery(QUERY, null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            retailerPin = cursor.getString(0);
        }
        db.close();
        return retailerPin;
    }

    /**
     * Same read as initializeMachineVariablesFromDB does for this column, but returned directly.
     */
    public String getStateShortName() {
        String stateShortName = "";
        SQLiteDatabase db = this.getReadableDatabase();
        String QUERY = "SELECT stateShortName " +
                "FROM machinevariables;";
        Cursor cursor = db.rawQuery(QUERY, null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            stateShortName = cursor.getString(0);
        }
        db.close();
        return stateShortName;
    }

    /**
     * One of the six added columns, so it can be null after an upgrade from version 2.
     */
    public String getStateId() {
        String stateId = "";
        SQLiteDatabase db = this.getReadableDatabase();
        String QUERY = "SELECT state_id " +
                "FROM machinevariables;";
        Cursor cursor = db.rawQuery(QUERY, null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            stateId = cursor.getString(0);
        }
        db.close();
        return stateId;
    }

    /**
     * Like getStateId, null on an upgraded file until updateDistrictIdMC runs.
     */
    public String getDistrictId() {
        String districtId = "";
        SQLiteDatabase db = this.getReadableDatabase();
        String QUERY = "SELECT district_id " +
                "FROM machinevariables;";
        Cursor cursor = db.rawQuery(QUERY, null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            districtId = cursor.getString(0);
        }
        db.close();
        return districtId;
    }


    /**
     * Settings copy of the state name, separate from the state table.
     */
    public String getStateName() {
        String stateName = "";
        SQLiteDatabase db = this.getReadableDatabase();
        String QUERY = "SELECT state_name " +
                "FROM machinevariables;";
        Cursor cursor = db.rawQuery(QUERY, null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            stateName = cursor.getString(0);
        }
        db.close();
        return stateName;
    }

    /**
     * Settings copy of the district name.
     */
    public String getDistrictName() {
        String districtName = "";
        SQLiteDatabase db = this.getReadableDatabase();
        String QUERY = "SELECT district_name " +
                "FROM machinevariables;";
        Cursor cursor = db.rawQuery(QUERY, null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            districtName = cursor.getString(0);
        }
        db.close();
        return districtName;
    }

    /**
     * Returns the stored service address as is, with "" for an empty table.
     */
    public String getWebUrl() {
        String url = "";
        SQLiteDatabase db = this.getReadableDatabase();
        String QUERY = "SELECT webServiceURL " +
                "FROM machinevariables;";
        Cursor cursor = db.rawQuery(QUERY, null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            url = cursor.getString(0);
        }
        db.close();
        return url;
    }

    /**
     * The stored text is what initializeMachineVariablesFromDB compares with 'YES'.
     */
    public void updateIsAadharMandatoryMC(String isAadharMandatory) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("isAadharMandatory", isAadharMandatory);
        db.update("machinevariables", values, null, null);
        db.close();
    }

    /**
     * Same 'YES' rule applies when this flag is read back.
     */
    public void updateIsOfflineModeEnabledMC(String isOfflineModeEnabled) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("isOfflineModeEnabled", isOfflineModeEnabled);
        db.update("machinevariables", values, null, null);
        db.close();
    }

    /**
     * Stores one invoice line for reprinting. The four numeric strings are parsed before the
     * insert, so a non-numeric value throws NumberFormatException and nothing is written.
     */
    public void insertDuplicateBillData(String invoiceDate, String invoiceNumber, String retailerId,
                                        String buyerName, String buyerAadharNo, String plantShortName,
                                        String productName, String unitName, String quantity,
                                        String price, String amount, String subsidyPaid, String otherIdType) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("invoiceDate", invoiceDate);
        cv.put("invoiceNumber", invoiceNumber);
        cv.put("retailerId", retailerId);
        cv.put("buyerName", buyerName);
        cv.put("buyerAadharNo", buyerAadharNo);
        cv.put("plantShortName", plantShortName);
        cv.put("productName", productName);
        cv.put("unitName", unitName);
        // '10' gives 10.0, which is stored as real in the quantity column.
        cv.put("quantity", Double.valueOf(quantity));
        cv.put("price", Double.valueOf(price));
        cv.put("amount", Double.valueOf(amount));
        // subsidyPaid has text affinity, so a value of '10' is parsed to 10.0 and stored as the
        // text '10.0'.
        cv.put("subsidyPaid", Double.valueOf(subsidyPaid));
        cv.put("otherIdType", otherIdType);
        db.insert("duplicate_receipt", null, cv);
        db.close();
    }

    /**
     * First step of the reprint chain: distinct dates for the logged-in retailer, after the
     * placeholder; getBuyerNameList and getInvoiceNumberList narrow it further.
     */
    public List<String> getInvoiceDateList() {
        SQLiteDatabase db = this.getReadableDatabase();
        List<String> array = new ArrayList<>();
        array.add("Select Date");
        Cursor cursor = db.rawQuery("SELECT DISTINCT duplicate_receipt.invoiceDate FROM duplicate_receipt " +
                "WHERE duplicate_receipt.retailerId = ?;", new String[]{String.valueOf(GlobalVariables.getRetailerID())});
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                array.add(cursor.getString(0));
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return array;
    }

    /**
     * Third step: invoice numbers for the chosen date and buyer, deduplicated because each invoice
     * has one row per line.
     */
    public List<String> getInvoiceNumberList(String date, String buyerName) {
        SQLiteDatabase db = this.getReadableDatabase();
        List<String> array = new ArrayList<>();
        array.add("Select Invoice Number");
        Cursor cursor = db.rawQuery("SELECT DISTINCT duplicate_receipt.invoiceNumber FROM duplicate_receipt " +
                "WHERE duplicate_receipt.retailerId = ? AND " +
                "duplicate_receipt.invoiceDate = ? AND " +
                "duplicate_receipt.buyerName = ?;",
                new String[]{String.valueOf(GlobalVariables.getRetailerID()), String.valueOf(date), String.valueOf(buyerName)});
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                array.add(cursor.getString(0));
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return array;
    }

    /**
     * Second step: distinct buyers on the chosen date for this retailer.
     */
    public List<String> getBuyerNameList(String date) {
        SQLiteDatabase db = this.getReadableDatabase();
        List<String> array = new ArrayList<>();
        array.add("Select Buyer Name");
        Cursor cursor = db.rawQuery("SELECT DISTINCT duplicate_receipt.buyerName FROM duplicate_receipt " +
                "WHERE duplicate_receipt.retailerId = ? AND " +
                "duplicate_receipt.invoiceDate = ?;",
                new String[]{String.valueOf(GlobalVariables.getRetailerID()), String.valueOf(date)});
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                array.add(cursor.getString(0));
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return array;
    }

    /**
     * Returns every line row of the invoice for this retailer and date; the buyer is not filtered,
     * since the invoice number already picks the rows.
     */
    public Cursor getTransactionDuplicateBill(String invoiceDate, String invoiceNumber) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM duplicate_receipt " +
                "WHERE duplicate_receipt.retailerId = ? AND " +
                "duplicate_receipt.invoiceDate = ? AND " +
                "duplicate_receipt.invoiceNumber = ?",
                new String[]{String.valueOf(GlobalVariables.getRetailerID()), String.valueOf(invoiceDate), String.valueOf(invoiceNumber)});
        cursor.moveToFirst();
        return cursor;
    }

    //Delete all rows of duplicate_receipt table
    public void deleteDuplicateTransactionContents() {
        SQLiteDatabase db = this.getWritableDatabase();
        // No WHERE clause, so receipts of every retailer id are removed, not only the logged-in
        // one.
        db.delete("duplicate_receipt", null, null);
        db.close();
    }

    /**
     * The caller builds the row; keys must match the sale_trans columns.
     */
    public void insertSaleTransactionData(ContentValues cv) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.insert("sale_trans", null, cv);
        db.close();
    }

    public void insertOrUpdateSaleOpeningStock(String retailerId, String companyId, String plantId,
                                               String productId, String stckInMt, String mrp) {
        //insert into table if key does not exist else update it
        SQLiteDatabase db = this.getWritableDatabase();
        // Values are positional in the declared column order. Since the retailer id is not in the
        // key, a second call with the same company, plant and product replaces the earlier row
        // even when it came from another retailer.
        String QUERY = "INSERT OR REPLACE INTO `sale_opening_stock` VALUES";
        QUERY += "(?, ?, ?, ?, ?, ?);";
        db.execSQL(QUERY, new Object[]{retailerId, companyId, plantId, productId, stckInMt, mrp});
        db.close();
    }

    /**
     * Inserts a company row despite the method's name. company has no key, so calling it again
     * with the same id adds another row.
     */
    public void updateCompany(String companyId, String companyName, String companyCode) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        try {
            cv.put("company_id", companyId);
            cv.put("company_name", companyName);
            cv.put("company_short_name", companyCode);
            db.insert("company", null, cv);
        } catch (Exception e) {
            return;
        } finally {
            db.close();
        }
    }

    /**
     * Adds a plant row for the given company; like updateCompany, it inserts and does not replace.
     */
    public void updatePlant(String plantId, String companyId, String plantName, String plantCode) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        try {
            cv.put("company_id", companyId);
            cv.put("plant_id", plantId);
            cv.put("plant_name", plantName);
            cv.put("plant_short_name", plantCode);
            db.insert("plant", null, cv);
        } catch (Exception e) {
            return;
        } finally {
            db.close();
        }
    }

    /**
     * Inserts the product and then a company_plant_product row, so the product shows up for that
     * plant in getProductsNameListAndSelectedPlantId. companyId and plantId are stored only in the
     * link row.
     */
    public void updateProduct(String productId, String companyId, String plantId, String productName, String productTypeName, String groupId) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        try {
            cv.put("product_id", productId);
            cv.put("product_name", productName);
            cv.put("product_type_name", productTypeName);
            cv.put("product_groupid", groupId);
            db.insert("product", null, cv);
            ContentValues link = new ContentValues();
            link.put("company_id", companyId);
            link.put("plant_id", plantId);
            link.put("product_id", productId);
            db.insert("company_plant_product", null, link);
        } catch (Exception e) {
            return;
        } finally {
            db.close();
        }
    }

    /**
     * rowid descending with LIMIT 1 gives the most recently inserted row, so the loop runs at most
     * once; returns null for an empty table.
     */
    public String getLastCompanyId() {
        String id = null;
        SQLiteDatabase db = getReadableDatabase();
        String query = "SELECT company_id from company order by rowid desc limit 1";
        Cursor cursor = db.rawQuery(query, null);

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                id = cursor.getString(0);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();

        return id;
    }

    /**
     * Same rowid rule as getLastCompanyId, applied to product.
     */
    public String getLastProductId() {
        String id = null;
        SQLiteDatabase db = getReadableDatabase();
        String query = "SELECT product_id from product order by rowid desc limit 1";
        Cursor cursor = db.rawQuery(query, null);

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                id = cursor.getString(0);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();

        return id;
    }
}
