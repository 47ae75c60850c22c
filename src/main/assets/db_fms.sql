-- Master data asset of the app (src/main/assets/db_fms.db), built from this file with the sqlite3 CLI:
--   rm -f src/main/assets/db_fms.db && sqlite3 src/main/assets/db_fms.db < src/main/assets/db_fms.sql
-- DBHelper.createDataBase() copies the .db into place when no database exists. The schema and the
-- placeholder rows are those of DBHelper.onCreate at DB_VERSION 3 (user_version 3, so neither
-- onCreate nor onUpgrade runs on the copy). The master data agrees with the seed of the replacement
-- server, stubs/server/seed.txt (its rows marked shipped=yes); all names are made up.
PRAGMA user_version = 3;
BEGIN TRANSACTION;
CREATE TABLE android_metadata (locale TEXT);
INSERT INTO android_metadata VALUES ('en_US');

-- schema of DBHelper.onCreate
CREATE TABLE if not exists `village`(`village_id` text,`sub_district_id` text,`village_name` text);
CREATE TABLE if not exists `unit` (`unit_id` text, `unit_name` text,`unit_weightage` text);
CREATE TABLE if not exists `sub_district` (`sub_district_id` text,`district_id` text ,`sub_district_name` text);
CREATE TABLE if not exists `state` (`state_id` text,`state_name` text,`state_short_name` text);
CREATE TABLE if not exists `product_group` (`product_group_id` text, `product_group_name` text);
CREATE TABLE if not exists `product` (`product_id` text, `product_name` text, `product_groupid` text, `product_type_name` text);
CREATE TABLE if not exists `plant` (`company_id` text, `plant_id` text, `plant_name` text, `plant_short_name` text);
CREATE TABLE if not exists `district` (`district_id` text, `state_id` text, `district_name` text);
CREATE TABLE if not exists `company_plant_product` (`company_id` text, `plant_id` text, `product_id` text);
CREATE TABLE if not exists `company` (`company_id` text, `company_short_name` text, `company_name` text);
CREATE TABLE if not exists `serveynocrop` (`surveyNo` text, `cropName` text);
CREATE TABLE if not exists `recomm` (`surveyNo` text, `cropName` text, `fertName` text, `fertReq` text, 'comboSerialNo' text);
CREATE TABLE if not exists `surveyno` (`surveyNo` text);
CREATE TABLE if not exists `userstable` (`userstable_retailid` text, `userstable_id` text, `userstable_pin` text, `userstable_adhar` text, `userstable_name` text, `userstable_mobile` text, `userstable_type` text, `userstable_synced` text, 'userstable_aadhar_id' text);
INSERT INTO 'userstable' VALUES (' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ');
CREATE TABLE if not exists `activesession` (`userstable_id` text, `userstable_pin` text, `userstable_adhar` text, `userstable_name` text, `userstable_mobile` text);
CREATE TABLE if not exists `machinevariables` (`stateShortName` text, `isAadharMandatory` text, `isOfflineModeEnabled` text, `webServiceURL` text, version text, retailerId text, retailerPin text, agencyName text, mobileNumber text, isAadhaarEnabled text, tinNumber text, state_id text, district_id text, sub_district_id text, state_name text, district_name text, gstin text);
INSERT INTO 'machinevariables' VALUES (' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ');
CREATE TABLE if not exists `duplicate_receipt` (`invoiceDate` text, `invoiceNumber` text, `retailerId` text, `buyerName` text, `buyerAadharNo` text, `plantShortName` text, `productName` text, `unitName` text, `quantity` real, `price` real, `amount` real, subsidyPaid text, otherIdType text);
CREATE TABLE if not exists `sale_trans` ('sale_retailer_id' text, 'sale_retailer_pin' text,'sale_mac' text,'sale_buyer_id_type' text,'sale_buyer_adhar' text,'sale_owner_adhar' text,'sale_other_id' text,'sale_buyer_name' text,'sale_buyer_father_name' text,'sale_pattadar_name' text,'sale_pattadar_father_name' text,'sale_state_id' text,'sale_district_id' text,'sale_sub_district_id' text,'sale_village_id' text,'sale_land_cultivated' text,'sale_invoice_date' text,'sale_invoice_number' text,'sale_item_no' text,'sale_company_id' text,'sale_plant_id' text,'sale_product_id' text,'sale_price' real,'sale_unit_id' text,'sale_qty' real,'sale_amount' real);
CREATE TABLE IF NOT EXISTS `sale_opening_stock` ('sos_retailer_id' text, 'sos_company_id' text, 'sos_plant_id' text, 'sos_product_id' text, 'sos_stockinMT' text, 'sos_mrp' text, PRIMARY KEY('sos_company_id','sos_plant_id', 'sos_product_id'));

-- master data
INSERT INTO `state` VALUES ('21', 'Odisha', 'OD');
INSERT INTO `state` VALUES ('36', 'Telangana', 'TS');

INSERT INTO `district` VALUES ('2101', '21', 'Khordha');
INSERT INTO `district` VALUES ('2102', '21', 'Cuttack');
INSERT INTO `district` VALUES ('3601', '36', 'Warangal');

INSERT INTO `sub_district` VALUES ('210101', '2101', 'Bhubaneswar');
INSERT INTO `sub_district` VALUES ('210102', '2101', 'Jatni');
INSERT INTO `sub_district` VALUES ('210201', '2102', 'Cuttack Sadar');
INSERT INTO `sub_district` VALUES ('360101', '3601', 'Hanamkonda');

INSERT INTO `village` VALUES ('21010101', '210101', 'Patia');
INSERT INTO `village` VALUES ('21010102', '210101', 'Raghunathpur');
INSERT INTO `village` VALUES ('21010201', '210102', 'Benapanjari');
INSERT INTO `village` VALUES ('21020101', '210201', 'Nuapada');
INSERT INTO `village` VALUES ('36010101', '360101', 'Kazipet');
INSERT INTO `village` VALUES ('36010102', '360101', 'Madikonda');

-- weightage: how many 50 KG BAGs one unit is (the sale screens scale the mrp per 50 KG BAG by it)
INSERT INTO `unit` VALUES ('1', 'MT', '20');
INSERT INTO `unit` VALUES ('2', '50 KG BAG', '1');
INSERT INTO `unit` VALUES ('3', '25 KG BAG', '0.5');
INSERT INTO `unit` VALUES ('4', 'KG', '0.02');

INSERT INTO `product_group` VALUES ('1', 'Urea');
INSERT INTO `product_group` VALUES ('2', 'DAP');
INSERT INTO `product_group` VALUES ('3', 'MOP');
INSERT INTO `product_group` VALUES ('4', 'NPK');
INSERT INTO `product_group` VALUES ('5', 'SSP');

INSERT INTO `company` VALUES ('101', 'KFCL', 'Kalinga Fertilizers and Chemicals Ltd');
INSERT INTO `company` VALUES ('102', 'DNPL', 'Deccan Nutrients Pvt Ltd');

INSERT INTO `plant` VALUES ('101', '1011', 'Paradip Plant', 'KFCL-PDP');
INSERT INTO `plant` VALUES ('101', '1012', 'Talcher Plant', 'KFCL-TLC');
INSERT INTO `plant` VALUES ('102', '1021', 'Kakinada Plant', 'DNPL-KKD');

INSERT INTO `product` VALUES ('11', 'UREA 46% N', '1', 'Urea');
INSERT INTO `product` VALUES ('12', 'DAP 18:46:0', '2', 'DAP');
INSERT INTO `product` VALUES ('13', 'MOP 0:0:60', '3', 'MOP');
INSERT INTO `product` VALUES ('14', 'NPK 10:26:26', '4', 'NPK');
INSERT INTO `product` VALUES ('15', 'SSP 0:16:0', '5', 'SSP');

INSERT INTO `company_plant_product` VALUES ('101', '1011', '11');
INSERT INTO `company_plant_product` VALUES ('101', '1011', '12');
INSERT INTO `company_plant_product` VALUES ('102', '1021', '13');
INSERT INTO `company_plant_product` VALUES ('102', '1021', '14');
INSERT INTO `company_plant_product` VALUES ('101', '1012', '15');
COMMIT;
