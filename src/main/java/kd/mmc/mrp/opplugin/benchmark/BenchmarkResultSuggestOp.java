/*
 * Picks a suggested benchmark material for each benchmark result and sets a status code for the
 * linked benchmark setting. For each record, getSuggestMaterial ranks the child entries and flags
 * the winner. When no entry qualifies, the record's own material is used instead, and both the
 * suggested and the confirmed benchmark take that value. updatesuggest, and in some cases an
 * exception text, then come from the linked benchmark and a lookup in mrp_benchmarkdetail_req, and
 * all records are saved in one call.
 */
package kd.mmc.mrp.opplugin.benchmark;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BenchmarkResultSuggestOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Every header and entry field read or written below must be listed here so that it is
        // loaded. benchmark.benchmarkmaterial supplies the id used in the lookup.
        e.getFieldKeys().add("logid");
        e.getFieldKeys().add("material");
        e.getFieldKeys().add("replaceplan");
        e.getFieldKeys().add("exception");
        e.getFieldKeys().add("reqorg");
        e.getFieldKeys().add("updatesuggest");
        e.getFieldKeys().add("oldbenchmark");
        e.getFieldKeys().add("suggestbenchmark");
        e.getFieldKeys().add("confirmbenchmark");
        e.getFieldKeys().add("benchmark");
        e.getFieldKeys().add("suporderby");
        e.getFieldKeys().add("benchmark.benchmarkmaterial");
        e.getFieldKeys().add("entryentity.costrank");
        e.getFieldKeys().add("entryentity.nocost");
        e.getFieldKeys().add("entryentity.childmaterial");
        e.getFieldKeys().add("entryentity.suggestmark");
        e.getFieldKeys().add("entryentity.existbomcount");
        e.getFieldKeys().add("entryentity.totalqty");
        e.getFieldKeys().add("entryentity.materialattr");

        super.onPreparePropertys(e);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject data : dataEntities) {
            DynamicObject suggestMaterial = getSuggestMaterial(data);
            if (suggestMaterial == null){
                suggestMaterial = data.getDynamicObject("material");
            }
            data.set("suggestbenchmark", suggestMaterial);
            // confirmbenchmark is overwritten on every run, so an earlier value is replaced.
            data.set("confirmbenchmark", suggestMaterial);

            DynamicObject benchmark = data.getDynamicObject("benchmark");
            if (benchmark == null){
                // The code is 01 only when no benchmark is linked. A linked benchmark starts at 03
                // and drops to 02, with an exception text, when it has no material or when that
                // material is not found.
                data.set("updatesuggest", "01");
            }else{
                data.set("updatesuggest", "03");
                long materialId = benchmark.getLong("benchmarkmaterial.id");
                if (materialId > 0){
                    // The old material counts as present only if a detail row exists for the same
                    // log, with that material as the entry, this record's material as the top
                    // material and the same requirement org.
                    boolean exists = QueryServiceHelper.exists("mrp_benchmarkdetail_req", new QFilter[] {
                            new QFilter("logid", "=", data.getLong("logid.id")),
                            new QFilter("entryentity.material", "=", materialId),
                            new QFilter("entryentity.topmaterial", "=", data.getLong("material.id")),
                            new QFilter("entryentity.reqorg", "=", data.getLong("reqorg.id"))
                    });
                    if (!exists){
                        data.set("updatesuggest", "02");
                        data.set("exception", ResManager.loadKDString("原标杆料不存在于BOM中。","BenchmarkResultSuggestOp_1","mmc-mrp-opplugin"));
                    }
                }else{
                    data.set("updatesuggest", "02");
                    data.set("exception",ResManager.loadKDString("”标杆料维护”中未设置标杆料。","BenchmarkResultSuggestOp_2","mmc-mrp-opplugin"));
                }
            }
        }
        SaveServiceHelper.save(dataEntities);
    }


    /**
     * If any entry has materialattr 10040 or 10060, only those entries compete. Candidates need a
     * positive costrank and nocost false. They are sorted by totalqty, descending when suporderby
     * is desc, and then by costrank ascending. For example, totalqty 5 with costrank 2 against
     * totalqty 5 with costrank 1 picks the second entry; with desc, totalqty 8 beats totalqty 5.
     */
    private static DynamicObject getSuggestMaterial(DynamicObject data) {
        DynamicObjectCollection entryentity = data.getDynamicObjectCollection("entryentity");
        DynamicObject suggestMaterial = null;
        boolean reverse = "desc".equals(data.getString("suporderby"));
        boolean hasPreferredAttr = entryentity.stream().anyMatch(o->"10040".equals(o.getString("materialattr")) || "10060".equals(o.getString("materialattr")));
        Stream<DynamicObject> stream = entryentity.stream();
        if (hasPreferredAttr){
            stream = stream.filter(o->"10040".equals(o.getString("materialattr")) || "10060".equals(o.getString("materialattr")));
        }
        List<DynamicObject> list = stream.filter(o -> o.getBigDecimal("costrank").compareTo(BigDecimal.ZERO) > 0).filter(o -> (!o.getBoolean("nocost"))).sorted((o1, o2) -> {
            int  result = o1.getBigDecimal("totalqty").compareTo(o2.getBigDecimal("totalqty"));
            if(reverse){
                // BigDecimal.compareTo returns only -1, 0 or 1, so negating the result simply
                // reverses the order.
                result = -result;
            }
            if (result == 0){
                return o1.getBigDecimal("costrank").compareTo(o2.getBigDecimal("costrank"));
            }else {
                return result;
            }
        }).collect(Collectors.toList());
        // Flags set by an earlier run are cleared, so only the winning entry stays flagged.
        entryentity.forEach(o -> o.set("suggestmark", false));
        if (!list.isEmpty()) {
            DynamicObject entry = list.get(0);
            entry.set("suggestmark", true);
            suggestMaterial = entry.getDynamicObject("childmaterial");
        }
        return suggestMaterial;
    }
}
