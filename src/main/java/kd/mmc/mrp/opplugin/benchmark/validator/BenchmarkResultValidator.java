/*
 * Checks that each confirmed benchmark material belongs to the BOM detail of the material it
 * replaces. Entities whose confirmed benchmark differs from their material are copied into an
 * in-memory DataSet, tagged with their array index. That DataSet is left-joined against
 * requirement detail rows on six keys, and each row left unmatched becomes an error on the entity
 * at that index.
 */
package kd.mmc.mrp.opplugin.benchmark.validator;

import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 基准物料优选结果校验器.
 */
public class BenchmarkResultValidator extends AbstractValidator {

  /**
   * Declares the reference fields that validate reads, so their id and number values are loaded on
   * each entity.
   */
  @Override
  public Set<String> preparePropertys() {
    Set<String> propertys = new HashSet<>(16);
    propertys.add("logid");
    propertys.add("material");
    propertys.add("replaceplan");
    propertys.add("reqorg");
    propertys.add("interassistorg");
    propertys.add("confirmbenchmark");

    return propertys;
  }

  @Override
  public void validate() {
    ExtendedDataEntity[] dataEntities = getDataEntities();
    // The index column holds each entity's position in dataEntities; it is the only link from a
    // joined row back to the entity that gets the error.
    RowMeta metas =
        new RowMeta(
            new Field[] {
              new Field("index", DataType.IntegerType),
              new Field("logid", DataType.LongType),
              new Field("materialid", DataType.LongType),
              new Field("replaceplanid", DataType.LongType),
              new Field("reqorgid", DataType.LongType),
              new Field("interassistorgid", DataType.LongType),
              new Field("confirmbenchmarkid", DataType.LongType)
            });
    Algo algo = Algo.create(this.getClass().getName());
    DataSetBuilder builder = algo.createDataSetBuilder(metas);

    Set<Long> logIds = new HashSet<>(16);
    Set<Long> topMaterialIds = new HashSet<>(16);
    for (int i = 0; i < dataEntities.length; i++) {
      ExtendedDataEntity entity = dataEntities[i];
      DynamicObject dynamicObject = entity.getDataEntity();
      long logid = dynamicObject.getLong("logid.id");
      long materialid = dynamicObject.getLong("material.id");
      long replaceplanid = dynamicObject.getLong("replaceplan.id");
      long reqorgid = dynamicObject.getLong("reqorg.id");
      long interassistorgid = dynamicObject.getLong("interassistorg.id");
      long confirmbenchmarkid = dynamicObject.getLong("confirmbenchmark.id");
      // Entities whose material equals the confirmed benchmark never enter the DataSet or the id
      // sets, so they can never fail this check.
      if (materialid != confirmbenchmarkid) {
        builder.append(
            new Object[] {
              i, logid, materialid, replaceplanid, reqorgid, interassistorgid, confirmbenchmarkid
            });

        logIds.add(logid);
        topMaterialIds.add(materialid);
      }
    }

    /*
     * 1、标杆物料和确认标杆物料不同时，检索当前BOM的明细
     */
    DataSet dataSet = builder.build();
    // Narrows detail rows to the collected logs and top materials, and leaves out entries whose
    // materialattr equals the given code.
    DataSet reqDataSet =
        QueryServiceHelper.queryDataSet(
            "BenchmarkResultValidator",
            "mrp_benchmarkdetail_req",
            "entryentity.material,logid,entryentity.topmaterial,entryentity.replaceplan,entryentity.reqorg,entryentity.interassistorg",
            new QFilter[] {
              new QFilter("logid", "in", logIds),
              new QFilter("entryentity.topmaterial", "in", topMaterialIds),
              new QFilter("entryentity.materialattr", "!=", "10020")
            },
            null);

    // A detail row counts only if all six keys match. Example: entity 2 with material 100 and
    // confirmed benchmark 200 keeps a null entryentity.material unless some row has topmaterial
    // 100, material 200 and the same log, plan and orgs. The filter then keeps that row, while
    // rows with confirmed benchmark id 0 are dropped and get no error.
    dataSet =
        dataSet
            .leftJoin(reqDataSet)
            .on("logid", "logid")
            .on("materialid", "entryentity.topmaterial")
            .on("replaceplanid", "entryentity.replaceplan")
            .on("reqorgid", "entryentity.reqorg")
            .on("interassistorgid", "entryentity.interassistorg")
            .on("confirmbenchmarkid", "entryentity.material")
            .select(new String[] {"index", "confirmbenchmarkid"}, new String[] {"entryentity.material"})
            .finish()
            .filter("confirmbenchmarkid > 0 and entryentity.material is null");

    for (Row row : dataSet) {
      int index = row.getInteger("index");
      ExtendedDataEntity entity = dataEntities[index];
      // The first placeholder takes the confirmed benchmark number and the second the material
      // number.
      String msg = ResManager.loadKDString("确认标杆料“%1$s”不在“%2$s”的BOM中。", "BenchmarkResultValidator_1", "mmc-mrp-opplugin");
      DynamicObject dynamicObject = entity.getDataEntity();
      String confirmBenchmarkNumber = dynamicObject.getString("confirmbenchmark.number");
      String materialNumber = dynamicObject.getString("material.number");
      this.addErrorMessage(entity, String.format(msg, confirmBenchmarkNumber, materialNumber));
    }
  }
}
