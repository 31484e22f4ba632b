/*
 * Links requirement rows being saved to a matching supply row before the save transaction writes
 * them. Only entities flagged isupdate with a blank relationbillid are considered. The newest
 * enabled, audited field mapping from supply data to requirement data gives the pairs of fields to
 * compare. Those pairs drive a database query over supply data, narrowed by the values the
 * candidates hold, and then an exact per-entity comparison in memory. A full match writes the
 * supply row id into relationbillid.
 */
package kd.mmc.mrp.opplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 
 * 物料需求数据关联供应免算报表 保存操作插件
 * 
 *
 */
public class RequireDatasSaveOp extends AbstractOperationServicePlugIn {

    
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    	String operationKey = e.getOperationKey();
    	if("save".equals(operationKey)) {
    		//物料需求免算数据从供应免算数据关联
        	//是否要重算为是且未关联的数据要去查找关联的物供
    		List<DynamicObject> updateList = new ArrayList<>(16);
        	DynamicObject[] entitys = e.getDataEntities();
        	for(DynamicObject entity :entitys) {
        		if(entity.getBoolean("isupdate")&&StringUtils.isBlank(entity.getString("relationbillid"))) {
        			updateList.add(entity);
        		}
        	}
        	if(updateList.isEmpty())
        		return;
        	//查询启用的匹配了所有维度的物供>物需字段转换
        	QFilter qf1 = new QFilter("srcbill", QCP.equals, "mrp_supplydatas");
        	QFilter qf2 = new QFilter("destbill", QCP.equals, "mrp_requiredatas");
        	QFilter qf3 = new QFilter("ismatchdim", QCP.equals, true);
        	QFilter qf4 = new QFilter("status", QCP.equals, "C");
        	QFilter qf5 = new QFilter("enable", QCP.equals, "1");
        	// Only the most recently modified mapping is used (sorted by modifytime desc, limit
        	// 1), and when none exists nothing is linked.
        	DynamicObject[] load = BusinessDataServiceHelper.load("mrp_billfieldtransfer", 
        			"id,entryentity.destfieldflag,entryentity.sourcefieldflag", 
        			new QFilter[] {qf1,qf2,qf3,qf4,qf5},"modifytime desc",1);
        	if(load.length==0)
        		return;
        	Map<String,String> map = new HashMap<>(16);
        	DynamicObject dynamicObject = load[0];
        	StringBuilder selectFields = new StringBuilder();
        	selectFields.append("id");
        	List<QFilter> qf = new ArrayList<>(8);
        	qf.add(new QFilter("isupdate", QCP.equals, Boolean.TRUE));
        	// Each mapping entry adds its source field to the selected columns. It also adds an IN
        	// filter built from the candidates' values of the destination field, using the primary
        	// key for reference fields. For example, candidates holding material 101 and 102 give
        	// a filter of material in (101, 102). Such a filter can still return rows that match
        	// neither candidate on every field, so the exact check follows below.
        	for(DynamicObject entry : dynamicObject.getDynamicObjectCollection("entryentity")) {
        		map.put(entry.getString("destfieldflag"), entry.getString("sourcefieldflag"));
        		selectFields.append(",");
        		selectFields.append(entry.getString("sourcefieldflag"));
        		Set<Object> values = new HashSet<>();
        		for(DynamicObject obj:updateList) {
        			if(obj.get(entry.getString("destfieldflag")) instanceof DynamicObject) {
        				values.add(((DynamicObject)obj.get(entry.getString("destfieldflag"))).getPkValue());
        			}else {
        				values.add(obj.get(entry.getString("destfieldflag")));
        			}
        		}
        		qf.add(new QFilter(entry.getString("sourcefieldflag"), QCP.in, values));
    		}
			try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "mrp_supplydatas", selectFields.toString(),
					qf.toArray(new QFilter[0]), "createdatefield")) {
				for(Row row:dataSet) {
					for(DynamicObject obj :updateList) {
						boolean mismatch = false;
						// A field mismatches when a reference's primary key differs from the row
						// value. For plain values it mismatches when the row is null and the entity is
						// not, or when a non-null row value is unequal.
						for(Entry<String, String> field : map.entrySet()) {
							if(obj.get(field.getKey()) instanceof DynamicObject) {
								if(!((DynamicObject)obj.get(field.getKey())).getPkValue().equals(row.get(field.getValue()))) {
									mismatch = true;
									break;
								}
							}else {
								if(row.get(field.getValue())==null) {
									if(obj.get(field.getKey())!=null) {
										mismatch = true;
										break;
									}
								}else {
									if(!row.get(field.getValue()).equals(obj.get(field.getKey()))) {
										mismatch = true;
										break;
									}
								}
							}
						
						}
						// There is no break here, so every row is tried against every candidate. A
						// later matching row in createdatefield order therefore overwrites an earlier
						// one.
						if(!mismatch) {//没有不匹配的就给物需关联单据
							obj.set("relationbillid", row.getLong("id"));
						}
					}
				}
			}
    	}
    }
}
