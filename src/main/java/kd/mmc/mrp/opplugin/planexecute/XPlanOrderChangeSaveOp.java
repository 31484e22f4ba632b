/*
 * On saving plan-order change bills, rebuilds each bill's change log. The source plan orders are
 * loaded once by sourceid. Every bill then gets a new log with status A, built from the bill and
 * its plan order. The old logs of all bills are deleted and the new ones saved. If any bill
 * already has a log with status B, the method returns at once and nothing is deleted or saved for
 * the whole batch.
 */
package kd.mmc.mrp.opplugin.planexecute;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mrp.business.helper.XPlanOrderChangeLoghelper;

/**
 * 保存插件
 */
public class XPlanOrderChangeSaveOp extends AbstractOperationServicePlugIn {

  /**
   * Fields loaded onto the change bills that beginOperationTransaction hands to the log helper.
   */
  public void onPreparePropertys(PreparePropertysEventArgs e) {
    e.getFieldKeys().add("sourceid");//来源计划单
    e.getFieldKeys().add("changeqty");//变更量
    e.getFieldKeys().add("changedate");//变更日期
    e.getFieldKeys().add("changetype");//变更类型
    e.getFieldKeys().add("changtracknumber");//变更跟踪号
    e.getFieldKeys().add("changsupplier");//变更供应商
    e.getFieldKeys().add("reason");//变更原因
    e.getFieldKeys().add("sourceno");//来源计划单号
    e.getFieldKeys().add("creator");//创建人
    e.getFieldKeys().add("createtime");//创建时间
    e.getFieldKeys().add("availabledate");//可用日期
    e.getFieldKeys().add("tracknumber");//跟踪号
    e.getFieldKeys().add("issysgen");//系统生成
    e.getFieldKeys().add("modifier");//修改人
    e.getFieldKeys().add("modifytime");//修改时间
    e.getFieldKeys().add("auditor");//审批人
    e.getFieldKeys().add("auditdate");//审批时间
    e.getFieldKeys().add("proorpurorg");//生产或采购组织
    e.getFieldKeys().add("org");
  }

  public void onAddValidators(AddValidatorsEventArgs e) {
    e.addValidator(new XPlanOrderChangeValidator());
  }

  public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    super.beginOperationTransaction(e);
    //本次循环xPlanOrders
    DynamicObject[] xPlanOrders = e.getDataEntities();
    List<Long> xPlanOrderIds = new ArrayList<>(xPlanOrders.length);
    List<DynamicObject> xPlanOrderChangeLogList = new ArrayList<>(xPlanOrders.length);

    // Duplicate source ids collapse, so each plan order is loaded once and shared by all bills
    // that point to it.
    Set<Long> sourceids = new HashSet<>(xPlanOrders.length);
    for (DynamicObject xPlanOrder : xPlanOrders) {
      Long sourceid = xPlanOrder.getLong("sourceid");
      sourceids.add(sourceid);
    }

    MainEntityType planorderType = EntityMetadataCache.getDataEntityType("mrp_planorder");
                //通过id把计划订单查出来，赋予planOrderMap
    DynamicObject[] planOrders = BusinessDataServiceHelper.load(sourceids.toArray(new Object[0]), planorderType);
    Map<Long, DynamicObject> planOrderMap = new HashMap<>(planOrders.length);
    for (DynamicObject planOrder : planOrders) {
      Long planOrderId = planOrder.getLong("id");
      planOrderMap.put(planOrderId, planOrder);
    }

    for (int i = 0; i < xPlanOrders.length; i++) {
      DynamicObject planorderChangeBill = xPlanOrders[i];
      Long xplanOrderId = planorderChangeBill.getLong("id");
      xPlanOrderIds.add(xplanOrderId); //把每次循环的订单id放入到xPlanOrderIds中

      QFilter qFilter = new QFilter("xbillid", "=", xplanOrderId);
      qFilter.and("changestatus", "=", "B");
      // Runs one existence query per bill. A match returns from the whole method rather than
      // skipping just this bill, so bills handled earlier in the loop also get no delete and no
      // new log.
      boolean exists = QueryServiceHelper.exists("mrp_xplanorderlog", new QFilter[]{qFilter});
      if (exists) {
        return;
      }

      Long sourceId = planorderChangeBill.getLong("sourceid");
      // planOrder is null when the source id was not loaded; it is passed to the helper as it is.
      DynamicObject planOrder = planOrderMap.get(sourceId);
      xPlanOrderChangeLogList.add(XPlanOrderChangeLoghelper.makeUpXPlanorderChangeLog("A", planorderChangeBill, planOrder));

    }
    // Runs before the save, so the xbillid filter only sees logs that existed before this
    // operation.
    deleteXPlanOrderChangeLogByXPlanOrderIds(xPlanOrderIds); //删除这些变更单已有的日志
    SaveServiceHelper.save(xPlanOrderChangeLogList.toArray(new DynamicObject[0]));


  }

  private void deleteXPlanOrderChangeLogByXPlanOrderIds(List<Long> xplanOrderIds) {
    QFilter xplanOrderLogFilter = new QFilter("xbillid", "in", xplanOrderIds);

    // Removes all logs for the given bill ids, whatever their changestatus.
    DeleteServiceHelper.delete("mrp_xplanorderlog", xplanOrderLogFilter.toArray());
  }
}
