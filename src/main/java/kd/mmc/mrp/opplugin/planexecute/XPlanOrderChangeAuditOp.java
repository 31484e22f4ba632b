/*
 * Audits plan-order change bills and applies each change to its source plan order.
 * beginOperationTransaction stamps the audit date and auditor on each bill. It loads the source
 * plan orders by sourceid and the change logs by change bill id, then passes each bill with its
 * plan order, its log and the shared plan order map to XPlanOrderChangehelper. After that, the
 * first extension registered for MRP_XPLANORDER_UPDATE_DATA gets the map, and finally the mapped
 * logs and plan orders are saved.
 */
package kd.mmc.mrp.opplugin.planexecute;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.extplugin.PluginProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mrp.business.custom.ext.IXPlanOrderUpdateDataExt;
import kd.mmc.mrp.business.helper.XPlanOrderChangeLoghelper;
import kd.mmc.mrp.business.helper.XPlanOrderChangehelper;

/**
 * 审核插件
 *
 */
public class XPlanOrderChangeAuditOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Fields loaded onto the change bills before the transaction hands them to the helper.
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
        e.getFieldKeys().add("tracknumber");//跟踪号
        e.getFieldKeys().add("issysgen");//系统生成
        e.getFieldKeys().add("modifier");//修改人
        e.getFieldKeys().add("modifytime");//修改时间
        e.getFieldKeys().add("auditor");//审批人
        e.getFieldKeys().add("auditdate");//审批时间
        e.getFieldKeys().add("proorpurorg");//生产或采购组织
        e.getFieldKeys().add("org");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new XPlanOrderChangeValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] xplanOrderChangeBills = e.getDataEntities(); // 本身带有变更信息的订单
        // Both sets drop duplicates. Several change bills with one sourceid load that plan order
        // only once, and they then share the same DynamicObject in planOrderMap.
        Set<Long> ids = new HashSet<>(xplanOrderChangeBills.length); //把所有的ID存入set中
        Set<Long> sourceids = new HashSet<>(xplanOrderChangeBills.length); //把所有的sourceIds存入set中

        for (DynamicObject xPlanOrder : xplanOrderChangeBills) {
            Long sourceid = xPlanOrder.getLong("sourceid");
            sourceids.add(sourceid);

            Long id = xPlanOrder.getLong("id");
            ids.add(id);

            // 操作时间
            xPlanOrder.set("auditdate", new Date());
            // The auditor is set through its id field, using the current user's id.
            xPlanOrder.set("auditor_id", RequestContext.get().getCurrUserId());
        }

        MainEntityType planorderType = EntityMetadataCache.getDataEntityType("mrp_planorder");
        //通过id把计划订单查出来，赋予planOrderMap
        DynamicObject[] planOrders = BusinessDataServiceHelper.load(sourceids.toArray(new Object[0]), planorderType);
        Map<Long, DynamicObject> planOrderMap = new HashMap<>(planOrders.length);
        for (DynamicObject planOrder : planOrders) {
            Long planOrderId = planOrder.getLong("id");
            planOrderMap.put(planOrderId, planOrder);
        }

        //查询xplanorder日志，赋予xplanorderLogMap
        DynamicObject[] xplanorderLogs = BusinessDataServiceHelper.load("mrp_xplanorderlog", XPlanOrderChangeLoghelper.getSelectXPlanOrderRLogFields(),
                new QFilter[]{new QFilter("xbillid", "in", ids)});
        // Keys each log by its change bill id, so a bill without a log gets null from the map
        // below.
        Map<Long, DynamicObject> xplanorderLogMap = genXPlanorderLogMap(xplanorderLogs);

        //本次循环xPlanOrders
        for (int i = 0; i < xplanOrderChangeBills.length; i++) {
            DynamicObject planorderChangeBill = xplanOrderChangeBills[i];
            Long xplanOrderId = planorderChangeBill.getLong("id");

            Long planOrderId = planorderChangeBill.getLong("sourceid");
            DynamicObject planOrder = planOrderMap.get(planOrderId);

            DynamicObject xplanorderLog = xplanorderLogMap.get(xplanOrderId);

            // Besides the bill's own plan order and log, the helper also receives the whole
            // planOrderMap and the plan order metadata type.
            XPlanOrderChangehelper.dealChangePlanOrder(planorderChangeBill, planOrder, xplanorderLog, planOrderMap, planorderType);
        }

        // Only the first plugin in the list is called, and it gets the map after every bill's
        // change has been applied. Anything it changes on those objects is saved on the following
        // lines.
        PluginProxy<IXPlanOrderUpdateDataExt> pluginProxy = PluginProxy.create(null,
                IXPlanOrderUpdateDataExt.class, "MRP_XPLANORDER_UPDATE_DATA", null);
        if (pluginProxy != null) {
            List<IXPlanOrderUpdateDataExt> plugins = pluginProxy.getPlugins();
            if (!plugins.isEmpty()) {
                IXPlanOrderUpdateDataExt plugin = plugins.get(0);
                plugin.updatePlanorders(planOrderMap);
            }
        }
        // Saves every log and plan order held in the maps, whether or not the helper changed it;
        // the change bills themselves are not saved here.
        SaveServiceHelper.save(xplanorderLogMap.values().toArray(new DynamicObject[0]));
        SaveServiceHelper.save(planOrderMap.values().toArray(new DynamicObject[0]));
    }

    /**
     * 获取变更单id 和变更单对应的日志Map
     */
    private Map<Long, DynamicObject> genXPlanorderLogMap(DynamicObject[] xplanorderLogs) {
        Map<Long, DynamicObject> xplanorderLogMap = new HashMap<>(xplanorderLogs.length);
        for (DynamicObject dyn : xplanorderLogs) {
            // A later log with the same xbillid replaces an earlier one, so each change bill keeps
            // one log, and only that log is passed on and saved.
            xplanorderLogMap.put(dyn.getLong("xbillid"), dyn);
        }
        return xplanorderLogMap;
    }

}
