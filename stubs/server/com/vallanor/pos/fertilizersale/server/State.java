/*
 * In-memory records of the replacement server that stands in for the fertilizer management server
 * (tests only). Loaded from the plain seed file stubs/server/seed.txt; tests read the server's
 * records through ReplacementServer.state().
 */
package com.vallanor.pos.fertilizersale.server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class State {

    public static final class GeoState {
        public String id, name, shortName;
    }

    public static final class District {
        public String id, stateId, name;
    }

    public static final class SubDistrict {
        public String id, districtId, name;
    }

    public static final class Village {
        public String id, subDistrictId, name;
    }

    public static final class Unit {
        public String id, name;
        /** How many 50 KG BAGs one of this unit is. */
        public double weightage;
    }

    public static final class Company {
        public String id, shortName, name;
        /** True when the app's master data asset already holds it. */
        public boolean shipped;
    }

    public static final class Plant {
        public String id, companyId, name, shortName;
        public boolean shipped;
    }

    public static final class Product {
        public String id, name, groupId, typeName, companyId, plantId, unitId;
        /** Price per unit (unitId); subsidy per MT. */
        public double mrp, subsidy;
        public boolean shipped;
    }

    public static final class ShopUser {
        public String userId, name, aadhaar, mobile, type, aadharUserId;
    }

    public static final class Retailer {
        public String id, pin, agencyName, mobile, stateId, districtId, subDistrictId, tin, licence, gstin, mac;
        public boolean aadhaarEnabled, registered;
        public final List<ShopUser> users = new ArrayList<>();

        public ShopUser admin() {
            for (ShopUser u : users) if ("1".equals(u.type)) return u;
            return null;
        }

        public List<ShopUser> users(String type) {
            List<ShopUser> list = new ArrayList<>();
            for (ShopUser u : users) if (type.equals(u.type)) list.add(u);
            return list;
        }

        public ShopUser userByAadhaar(String aadhaar) {
            for (ShopUser u : users) if (u.aadhaar != null && u.aadhaar.equals(aadhaar)) return u;
            return null;
        }

        public ShopUser userByMobile(String mobile) {
            for (ShopUser u : users) if (u.mobile != null && u.mobile.equals(mobile)) return u;
            return null;
        }

        public ShopUser userByAadharUserId(String aadharUserId) {
            for (ShopUser u : users) if (u.aadharUserId != null && u.aadharUserId.equals(aadharUserId)) return u;
            return null;
        }
    }

    public static final class Land {
        public String surveyNo;
        public double acres;
        public final List<String> crops = new ArrayList<>();
    }

    /** A person the Aadhaar authority knows; buyerId is the server's id of the person as a buyer. */
    public static final class Person {
        public String aadhaar, name, fatherSpouseName, gender, stateId, districtId, subDistrictId, villageId, buyerId;
        public final List<Land> lands = new ArrayList<>();

        public double totalAcres() {
            double sum = 0;
            for (Land l : lands) sum += l.acres;
            return sum;
        }
    }

    /** Recommended fertilizer for a crop, per acre; comboSerialNo groups the alternatives. */
    public static final class Dose {
        public String crop, comboSerialNo, fertName;
        public double kgPerAcre;
    }

    public static final class StockMovement {
        public static final String OPENING = "OPENING", RECEIVED = "RECEIVED", SOLD = "SOLD",
                SALE_CANCELLED = "SALE_CANCELLED", RECEIPT_CANCELLED = "RECEIPT_CANCELLED";
        public String retailerId, productId, kind, reference;
        public LocalDate date;
        /** MT, positive into stock, negative out of it. */
        public double quantity;
    }

    public static final class InvoiceLine {
        public String itemNo, companyId, plantId, productId, unitId;
        public double quantity, quantityMT, price, amount, subsidy;
    }

    /** A kept sale. The buyer is an Aadhaar buyer (buyerId, buyerAadhaar) or an EPIC/KCC one (otherId...). */
    public static final class Invoice {
        public String invoiceNumber, time, retailerId, soldBy, buyerId, buyerAadhaar, ownerAadhaar, otherIdType,
                otherIdNumber, buyerName, fatherSpouseName, aadharState, aadharDistrict, ekycTxnId;
        public LocalDate date;
        public double totalAmount;
        public boolean cancelled;
        public final List<InvoiceLine> lines = new ArrayList<>();
    }

    /** An acknowledged dispatch line. */
    public static final class Receipt {
        public String receiptId, retailerId, dispatchNo, txnId, invoiceNumber, companyId, plantId, productId, unitId;
        public LocalDate date;
        /** MT. */
        public double quantity;
        public boolean cancelled;
    }

    public static final class DispatchLine {
        public String txnId, productId, unitId;
        /** MT dispatched and MT not yet acknowledged. */
        public double quantity, balance;
    }

    /** A dispatch to a retailer waiting for acknowledgement; roModule tells a dispatch of the RO module from an older one. */
    public static final class Dispatch {
        public String dispatchNo, retailerId, sellerId, sellerName, invoiceNumber, challanNo, txnType;
        public LocalDate date;
        public boolean roModule;
        public final List<DispatchLine> lines = new ArrayList<>();
    }

    /** An OTP "sent" by the SMS gateway stand-in, and what it confirms. */
    public static final class Otp {
        public String mobile, refNo, otp, purpose, retailerId;
        public final Map<String, String> data = new LinkedHashMap<>();
        public boolean used;
    }

    public final Map<String, GeoState> states = new LinkedHashMap<>();
    public final Map<String, District> districts = new LinkedHashMap<>();
    public final Map<String, SubDistrict> subDistricts = new LinkedHashMap<>();
    public final Map<String, Village> villages = new LinkedHashMap<>();
    public final Map<String, Unit> units = new LinkedHashMap<>();
    public final Map<String, Company> companies = new LinkedHashMap<>();
    public final Map<String, Plant> plants = new LinkedHashMap<>();
    public final Map<String, Product> products = new LinkedHashMap<>();
    public final Map<String, Retailer> retailers = new LinkedHashMap<>();
    /** By Aadhaar number. */
    public final Map<String, Person> people = new LinkedHashMap<>();
    public final List<Dose> doses = new ArrayList<>();
    /** retailerId -> productId -> MT. */
    public final Map<String, Map<String, Double>> stock = new LinkedHashMap<>();
    public final List<StockMovement> movements = new ArrayList<>();
    public final List<Invoice> invoices = new ArrayList<>();
    public final List<Receipt> receipts = new ArrayList<>();
    public final List<Dispatch> dispatches = new ArrayList<>();
    public final List<Otp> otpLog = new ArrayList<>();
    /** ekycTxnId of each passed buyer authentication -> Aadhaar number. */
    public final Map<String, String> ekycTxns = new LinkedHashMap<>();
    /** name -> password. */
    public final Map<String, String> ftpUsers = new LinkedHashMap<>();
    public final List<String> ftpFiles = new ArrayList<>();

    private int nextAadharUserId = 1000101;

    public Retailer retailer(String id) {
        return id == null ? null : retailers.get(id);
    }

    public Person person(String aadhaar) {
        return aadhaar == null ? null : people.get(aadhaar);
    }

    public Person personByBuyerId(String buyerId) {
        for (Person p : people.values()) if (p.buyerId.equals(buyerId)) return p;
        return null;
    }

    public Dispatch dispatch(String dispatchNo) {
        for (Dispatch d : dispatches) if (d.dispatchNo.equals(dispatchNo)) return d;
        return null;
    }

    public Invoice invoice(String invoiceNumber) {
        for (Invoice i : invoices) if (i.invoiceNumber.equals(invoiceNumber)) return i;
        return null;
    }

    public Otp otp(String refNo) {
        for (Otp o : otpLog) if (o.refNo.equals(refNo)) return o;
        return null;
    }

    /** A quantity of the given unit in MT: weightages are in 50 KG BAGs, and unit 1 is the MT. */
    public double mt(Unit unit, double quantity) {
        return quantity * unit.weightage / units.get("1").weightage;
    }

    public double stock(String retailerId, String productId) {
        Double q = stock.getOrDefault(retailerId, Map.of()).get(productId);
        return q == null ? 0 : q;
    }

    /** Adds quantity (MT, negative to take out) to a retailer's stock and records the movement, dated today. */
    public void changeStock(String retailerId, String productId, double quantity, String kind, String reference) {
        changeStock(retailerId, productId, quantity, kind, reference, LocalDate.now());
    }

    void changeStock(String retailerId, String productId, double quantity, String kind, String reference, LocalDate date) {
        stock.computeIfAbsent(retailerId, k -> new LinkedHashMap<>()).merge(productId, quantity, Double::sum);
        StockMovement m = new StockMovement();
        m.retailerId = retailerId;
        m.productId = productId;
        m.quantity = quantity;
        m.kind = kind;
        m.reference = reference;
        m.date = date;
        movements.add(m);
    }

    /** Sets a retailer's stock of a product (opening stock) and records it as an OPENING movement. */
    public void setOpeningStock(String retailerId, String productId, double quantity, String reference) {
        stock.computeIfAbsent(retailerId, k -> new LinkedHashMap<>()).put(productId, 0.0);
        changeStock(retailerId, productId, quantity, StockMovement.OPENING, reference);
    }

    public String newAadharUserId() {
        return String.valueOf(nextAadharUserId++);
    }

    public String newUserId(Retailer r) {
        String id;
        int n = r.users.size() + 1;
        do {
            id = r.id + String.format("%02d", n++);
        } while (userIdTaken(r, id));
        return id;
    }

    private static boolean userIdTaken(Retailer r, String id) {
        for (ShopUser u : r.users) if (id.equals(u.userId)) return true;
        return false;
    }

    public String stateName(String id) {
        GeoState s = states.get(id);
        return s == null ? null : s.name;
    }

    public String districtName(String id) {
        District d = districts.get(id);
        return d == null ? null : d.name;
    }

    public String subDistrictName(String id) {
        SubDistrict d = subDistricts.get(id);
        return d == null ? null : d.name;
    }

    public String villageName(String id) {
        Village v = villages.get(id);
        return v == null ? null : v.name;
    }

    public String stateShortName(String id) {
        GeoState s = states.get(id);
        return s == null ? null : s.shortName;
    }

    /** Reads the seed file: one record a line, fields split by '|', '-' for none, '#' starts a comment. */
    public static State load(Path seed) throws IOException {
        State s = new State();
        int lineNo = 0;
        for (String line : Files.readAllLines(seed, StandardCharsets.UTF_8)) {
            lineNo++;
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            for (int i = 0; i < f.length; i++) {
                f[i] = f[i].trim();
                if (f[i].equals("-")) f[i] = null;
            }
            try {
                s.read(f);
            } catch (RuntimeException e) {
                throw new IOException(seed + " line " + lineNo + ": " + e, e);
            }
        }
        return s;
    }

    private void read(String[] f) {
        switch (f[0]) {
            case "state": {
                GeoState g = new GeoState();
                g.id = f[1]; g.name = f[2]; g.shortName = f[3];
                states.put(g.id, g);
                break;
            }
            case "district": {
                District d = new District();
                d.id = f[1]; d.stateId = f[2]; d.name = f[3];
                districts.put(d.id, d);
                break;
            }
            case "subdistrict": {
                SubDistrict d = new SubDistrict();
                d.id = f[1]; d.districtId = f[2]; d.name = f[3];
                subDistricts.put(d.id, d);
                break;
            }
            case "village": {
                Village v = new Village();
                v.id = f[1]; v.subDistrictId = f[2]; v.name = f[3];
                villages.put(v.id, v);
                break;
            }
            case "unit": {
                Unit u = new Unit();
                u.id = f[1]; u.name = f[2]; u.weightage = Double.parseDouble(f[3]);
                units.put(u.id, u);
                break;
            }
            case "company": {
                Company c = new Company();
                c.id = f[1]; c.shortName = f[2]; c.name = f[3]; c.shipped = yes(f[4]);
                companies.put(c.id, c);
                break;
            }
            case "plant": {
                Plant p = new Plant();
                p.id = f[1]; p.companyId = f[2]; p.name = f[3]; p.shortName = f[4]; p.shipped = yes(f[5]);
                plants.put(p.id, p);
                break;
            }
            case "product": {
                Product p = new Product();
                p.id = f[1]; p.name = f[2]; p.groupId = f[3]; p.typeName = f[4]; p.companyId = f[5]; p.plantId = f[6];
                p.mrp = Double.parseDouble(f[7]); p.subsidy = Double.parseDouble(f[8]); p.unitId = f[9]; p.shipped = yes(f[10]);
                products.put(p.id, p);
                break;
            }
            case "retailer": {
                Retailer r = new Retailer();
                r.id = f[1]; r.pin = f[2]; r.agencyName = f[3]; r.mobile = f[4]; r.stateId = f[5]; r.districtId = f[6];
                r.subDistrictId = f[7]; r.tin = f[8]; r.licence = f[9]; r.gstin = f[10]; r.aadhaarEnabled = yes(f[11]);
                retailers.put(r.id, r);
                break;
            }
            case "user": {
                ShopUser u = new ShopUser();
                u.userId = f[2]; u.name = f[3]; u.aadhaar = f[4]; u.mobile = f[5]; u.type = f[6]; u.aadharUserId = f[7];
                retailers.get(f[1]).users.add(u);
                break;
            }
            case "person": {
                Person p = new Person();
                p.aadhaar = f[1]; p.name = f[2]; p.fatherSpouseName = f[3]; p.gender = f[4]; p.stateId = f[5];
                p.districtId = f[6]; p.subDistrictId = f[7]; p.villageId = f[8]; p.buyerId = f[9];
                people.put(p.aadhaar, p);
                break;
            }
            case "land": {
                Land l = new Land();
                l.surveyNo = f[2]; l.acres = Double.parseDouble(f[3]);
                for (String crop : f[4].split(",")) l.crops.add(crop.trim());
                people.get(f[1]).lands.add(l);
                break;
            }
            case "dose": {
                Dose d = new Dose();
                d.crop = f[1]; d.comboSerialNo = f[2]; d.fertName = f[3]; d.kgPerAcre = Double.parseDouble(f[4]);
                doses.add(d);
                break;
            }
            case "stock":
                stock.computeIfAbsent(f[1], k -> new LinkedHashMap<>()).put(f[2], 0.0);
                changeStock(f[1], f[2], Double.parseDouble(f[3]), StockMovement.OPENING, "seed", date(f[4]));
                break;
            case "dispatch": {
                Dispatch d = new Dispatch();
                d.dispatchNo = f[1]; d.retailerId = f[2]; d.date = date(f[3]); d.sellerId = f[4]; d.sellerName = f[5];
                d.invoiceNumber = f[6]; d.challanNo = f[7]; d.txnType = f[8]; d.roModule = yes(f[9]);
                dispatches.add(d);
                break;
            }
            case "dispatchline": {
                DispatchLine l = new DispatchLine();
                l.txnId = f[2]; l.productId = f[3]; l.unitId = "1";
                l.quantity = l.balance = Double.parseDouble(f[4]);
                dispatch(f[1]).lines.add(l);
                break;
            }
            case "ftpuser":
                ftpUsers.put(f[1], f[2]);
                break;
            case "ftpfile":
                ftpFiles.add(f[1]);
                break;
            default:
                throw new IllegalArgumentException("unknown record kind " + f[0]);
        }
    }

    private static boolean yes(String s) {
        return "yes".equalsIgnoreCase(s);
    }

    private static LocalDate date(String s) {
        if (s.equals("today")) return LocalDate.now();
        if (s.startsWith("today-")) return LocalDate.now().minusDays(Long.parseLong(s.substring(6)));
        return LocalDate.parse(s);
    }
}
