/*
 * Writes each confirmed benchmark result back to the benchmark master data in mpdm_benchmark. For
 * every record, it looks up an existing benchmark by replace plan, material master and
 * inter-assist org. A match is updated in memory with the confirmed material and remark and
 * collected for one batch save. A miss creates and saves a new benchmark at once and collects its
 * id for a later submit and audit. A failed save, submit or audit throws KDBizException. The
 * result records are saved last, with the linked benchmark, an update log text and existbenchmark
 * set.
 */
package kd.mmc.mrp.opplugin.benchmark;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mrp.benchmark.util.BenchMarkHelper;

public class BenchmarkResultSyncOp extends AbstractOperationServicePlugIn {
    private static final Log logger = LogFactory.getLog(BenchmarkResultSyncOp.class);
    /**
     * Generates the primary key, and the fallback number, of each newly created benchmark.
     */
    private final ORM orm = ORM.create();

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // These are the fields read or written below; interassistorg feeds the lookup, and remark
        // is copied into new and updated benchmarks.
        e.getFieldKeys().add("material");
        e.getFieldKeys().add("replaceplan");
        e.getFieldKeys().add("exception");
        e.getFieldKeys().add("reqorg");
        e.getFieldKeys().add("updatesuggest");
        e.getFieldKeys().add("oldbenchmark");
        e.getFieldKeys().add("suggestbenchmark");
        e.getFieldKeys().add("confirmbenchmark");
        e.getFieldKeys().add("existbenchmark");
        e.getFieldKeys().add("updatelog");
        e.getFieldKeys().add("benchmark");
        e.getFieldKeys().add("interassistorg");
        e.getFieldKeys().add("remark");
        e.getFieldKeys().add("benchmark.benchmarkmaterial");

        super.onPreparePropertys(e);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        List<DynamicObject> updateValue = new ArrayList<>(16);
        List<Long> addValueIds = new ArrayList<>(16);
        for (DynamicObject data : dataEntities) {
            QFilter filter = new QFilter("replaceplanno", "=", data.getLong("replaceplan.id"));
            filter.and("replacematerial.masterid.id", "=", data.getLong("material.id"));
            filter.and("interassistorg", "=", data.getLong("interassistorg.id"));

            // The lookup queries base data visible to the requirement org and uses only the first
            // match.
            DynamicObject baseData = queryBaseData(data, filter);
            if (baseData == null) {
                baseData = createBenchmark(data);
                data.set("benchmark", baseData);
                String msg = ResManager.loadKDString("新增标杆料：%s。", "BenchmarkResultSyncOp_1", "mmc-mrp-opplugin");
                data.set("updatelog", String.format(msg, data.getString("confirmbenchmark.number")));
                addValueIds.add(baseData.getLong("id"));
            } else {
                // The existing benchmark is changed only in memory here; the batch save after the
                // loop persists it.
                baseData.set("benchmarkmaterial", data.get("confirmbenchmark"));
                baseData.set("remark", data.get("remark"));

                String msg = ResManager.loadKDString("更新标杆料：%s。", "BenchmarkResultSyncOp_2", "mmc-mrp-opplugin");
                data.set("updatelog", String.format(msg, data.getString("confirmbenchmark.number")));
                updateValue.add(baseData);
            }
            data.set("benchmark", baseData);
            data.set("existbenchmark", true);
        }
        // All updated benchmarks go through one save call; any failure throws with the error text
        // from BenchMarkHelper and stops the operation.
        int updateSize = updateValue.size();
        logger.info(String.format("BenchmarkResultSync  save start:   %d .", updateSize));
        if (updateSize > 0) {
            OperationResult result = OperationServiceHelper.executeOperate("save", "mpdm_benchmark",
                    updateValue.toArray(new DynamicObject[0]), BenchMarkHelper.getOperateOption());
            if (!result.isSuccess()) {
                String errorString = BenchMarkHelper.getErrorString(result);
                logger.error(errorString);
                throw new KDBizException(errorString);
            }
        }
        logger.info("BenchmarkResultSync  save end.");
        // New benchmarks were already saved in createBenchmark, so only their ids go through
        // submit and then audit, and audit runs only after submit succeeds.
        Object[] ids = addValueIds.toArray(new Object[0]);
        if (ids.length > 0) {
            logger.info(String.format("BenchmarkResultSync  submit:   %d .", ids.length));
            OperationResult result = OperationServiceHelper.executeOperate("submit", "mpdm_benchmark",
                    ids, BenchMarkHelper.getOperateOption());
            if (!result.isSuccess()) {
                String errorString = BenchMarkHelper.getErrorString(result);
                logger.error(errorString);
                throw new KDBizException(errorString);
            }
            logger.info(String.format("BenchmarkResultSync  audit :   %d .", ids.length));
            OperationResult auditResult = OperationServiceHelper.executeOperate("audit", "mpdm_benchmark",
                    ids, BenchMarkHelper.getOperateOption());
            if (!auditResult.isSuccess()) {
                String errorString = BenchMarkHelper.getErrorString(auditResult);
                logger.error(errorString);
                throw new KDBizException(errorString);
            }
            logger.info("BenchmarkResultSync  save end.");
        }
        // The result records are saved only after every benchmark operation has succeeded; any
        // earlier failure throws before this line is reached.
        SaveServiceHelper.save(dataEntities);
    }


    /**
     * Builds a new benchmark from the result record with status A and enable 1, sets its plan info
     * and number, saves it at once and returns it. It throws KDBizException when the material has
     * no plan info for the requirement org or when the save fails.
     */
    private DynamicObject createBenchmark(DynamicObject data) {
        DynamicObject baseData = BusinessDataServiceHelper.newDynamicObject("mpdm_benchmark");
        // The id is assigned up front so the caller can collect it for submit and audit.
        baseData.set("id", orm.genLongId("mpdm_benchmark"));
        baseData.set("createorg", data.get("reqorg"));
        baseData.set("interassistorg", data.get("interassistorg"));
        baseData.set("status", "A");
        baseData.set("enable", "1");
        baseData.set("replaceplanno", data.get("replaceplan"));

        // replacematerial holds the material plan record rather than the material master; the plan
        // is found through its masterid.
        DynamicObject materialInfo = loadMaterialInfo(data.getLong("material.id"), data.getLong("reqorg.id"));
        if (materialInfo == null) {
            String materialNumber = data.getString("material.number");
            String reqorgName = data.getString("reqorg.name");
            String msg = ResManager.loadKDString("物料“%1$s”，在组织“%2$s”下找不到物料计划信息。"
                    , "BenchmarkResultSyncOp_3", "mmc-mrp-opplugin");
            throw new KDBizException(String.format(msg, materialNumber, reqorgName));
        }
        baseData.set("replacematerial", materialInfo);
        baseData.set("benchmarkmaterial", data.get("confirmbenchmark"));
        baseData.set("creator", RequestContext.get().getCurrUserId());
        baseData.set("createtime", new Date());
        baseData.set("modifier", RequestContext.get().getCurrUserId());
        baseData.set("modifytime", new Date());
        baseData.set("remark", data.get("remark"));


        // The number comes from the coding rule for the current org; when that number is empty, a
        // generated string id is used instead.
        String newNum = CodeRuleServiceHelper.getNumber("mpdm_benchmark", baseData, String.valueOf(RequestContext.get().getOrgId()));
        if (StringUtils.isEmpty(newNum)){
            newNum = orm.genStringId("mpdm_benchmark");
        }
        baseData.set("number", newNum);

        OperationResult result = OperationServiceHelper.executeOperate("save", "mpdm_benchmark",
                new DynamicObject[]{baseData}, BenchMarkHelper.getOperateOption());
        if (!result.isSuccess()) {
            String errorString = BenchMarkHelper.getErrorString(result);
            logger.error(errorString);
            throw new KDBizException(errorString);
        }
        return baseData;
    }

    /**
     * Returns the first mpdm_materialplan record visible to the org for the given material master,
     * loaded in full, or null when there is none.
     */
    private DynamicObject loadMaterialInfo(long materialId, long reqorgId) {
        DynamicObjectCollection collection = BaseDataServiceHelper.queryBaseData(
                "mpdm_materialplan", reqorgId, new QFilter("masterid", "=", materialId), "id,number");
        if (collection != null && collection.size() > 0) {
            DynamicObject row = collection.get(0);
            return BusinessDataServiceHelper.loadSingle(row.getLong("id"), "mpdm_materialplan");
        }
        return null;
    }

    /**
     * Returns the first matching benchmark visible to the requirement org, loaded in full so it
     * can be changed and saved, or null. When several records match, no ordering decides which one
     * comes first.
     */
    private static DynamicObject queryBaseData(DynamicObject dynamicObject, QFilter filter) {
        DynamicObjectCollection collection = BaseDataServiceHelper.queryBaseData(
                "mpdm_benchmark", dynamicObject.getLong("reqorg.id"), filter, "id,number,benchmarkmaterial.id");
        if (collection != null && collection.size() > 0) {
            DynamicObject row = collection.get(0);
            return BusinessDataServiceHelper.loadSingle(row.getLong("id"), "mpdm_benchmark");
        }
        return null;
    }

}
