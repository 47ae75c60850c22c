/*
 * Master data update services of the replacement server that stands in for the fertilizer
 * management server (tests only), for AddDeleteUserActivity: updatePOSMaster (updateCompany,
 * updatePlant) and updatePOSMaster/dynamicUpdate (updateProduct). Each answers the rows the app
 * lacks: companies and products after the last id the app holds, plants not in the app's asset.
 */
package com.vallanor.pos.fertilizersale.server;

final class MasterDataEndpoints {
    private MasterDataEndpoints() {
    }

    static void register() {
        ReplacementServer.ROUTES.put("updatePOSMaster", MasterDataEndpoints::updateMaster);
        ReplacementServer.ROUTES.put("updatePOSMaster/dynamicUpdate", MasterDataEndpoints::updateMaster);
    }

    static String updateMaster(Request req) throws Refused {
        req.retailer();
        String entity = String.valueOf(req.entity());
        State state = ReplacementServer.state();
        if (entity.equals("updateCompany")) {
            Answer a = Answer.status("0").open("companyList");
            int rows = 0;
            for (State.Company c : state.companies.values()) {
                if (!after(c.id, req.text("companyId"))) continue;
                a.open("company").add("companyId", c.id).add("companyName", c.name).add("companyCode", c.shortName).close("company");
                rows++;
            }
            if (rows == 0) throw new Refused("No new company to update");
            return a.close("companyList").toString();
        }
        if (entity.equals("updatePlant")) {
            Answer a = Answer.status("0").open("plantList");
            int rows = 0;
            for (State.Plant p : state.plants.values()) {
                if (p.shipped) continue;
                a.open("plant").add("plantId", p.id).add("companyId", p.companyId).add("plantName", p.name)
                        .add("plantShortName", p.shortName).close("plant");
                rows++;
            }
            if (rows == 0) throw new Refused("No new plant to update");
            return a.close("plantList").toString();
        }
        if (entity.equals("updateProduct")) {
            Answer a = Answer.status("0").open("productList");
            int rows = 0;
            for (State.Product p : state.products.values()) {
                if (!after(p.id, req.text("productId"))) continue;
                a.open("product").add("productId", p.id).add("companyId", p.companyId).add("plantId", p.plantId)
                        .add("productName", p.name).add("productTypeName", p.typeName).add("productGroupId", p.groupId)
                        .close("product");
                rows++;
            }
            if (rows == 0) throw new Refused("No new product to update");
            return a.close("productList").toString();
        }
        throw new Refused("Unknown entity: " + entity);
    }

    /** True when id comes after last (numerically when both are numbers); every id when last is absent. */
    private static boolean after(String id, String last) {
        if (last == null) return true;
        try {
            return Long.parseLong(id) > Long.parseLong(last);
        } catch (NumberFormatException e) {
            return id.compareTo(last) > 0;
        }
    }
}
