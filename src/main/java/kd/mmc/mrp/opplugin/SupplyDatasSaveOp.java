/*
 * Links requirement rows to supply rows from the supply side. When supply rows flagged isupdate
 * are saved, it finds requirement rows that match them on every mapped dimension and have no link
 * yet, and writes the supply id into their relationbillid column. The newest enabled, audited
 * supply-to-requirement field mapping chooses the field pairs. Candidate values narrow a query on
 * requirement data, an exact comparison picks a supply entity per row, and one batched SQL update
 * on the scm route writes all links.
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
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 
 * 物料供应数据更新免算 保存操作插件
 * 
 *
 */
public class SupplyDatasSaveOp extends AbstractOperationServicePlugIn {

    
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    	String operationKey = e.getOperationKey();
    	if("save".equals(operationKey)) {
        	List<DynamicObject> updateList = new ArrayList<>(16);
        	DynamicObject[] entitys = e.getDataEntities();
        	for(DynamicObject entity :entitys) {
        		if(entity.getBoolean("isupdate")) {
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
        	DynamicObject[] load = BusinessDataServiceHelper.load("mrp_billfieldtransfer", 
        			"id,entryentity.destfieldflag,entryentity.sourcefieldflag",
        			new QFilter[] {qf1,qf2,qf3,qf4,qf5},"modifytime desc",1);
        	if(load.length==0)
        		return;
        	// The map is keyed by supply field with the requirement field as value, the reverse of
        	// the map used when saving requirement data.
        	Map<String,String> map = new HashMap<>(16);
        	DynamicObject dynamicObject = load[0];
        	StringBuilder sql = new StringBuilder();
        	// relationbillid is selected so that requirement rows already linked can be skipped.
        	sql.append("id,relationbillid");
        	List<QFilter> qf = new ArrayList<>(8);
        	qf.add(new QFilter("isupdate", QCP.equals, Boolean.TRUE));
        	for(DynamicObject entry : dynamicObject.getDynamicObjectCollection("entryentity")) {
        		map.put(entry.getString("sourcefieldflag"), entry.getString("destfieldflag"));
        		sql.append(",");
        		sql.append(entry.getString("destfieldflag"));
        		Set<Object> values = new HashSet<>();
        		for(DynamicObject obj:updateList) {
        			if(obj.get(entry.getString("sourcefieldflag")) instanceof DynamicObject) {
        				values.add(((DynamicObject)obj.get(entry.getString("sourcefieldflag"))).getPkValue());
        			}else {
        				values.add(obj.get(entry.getString("sourcefieldflag")));
        			}
        		}
        		// The IN filter holds every distinct value found on the saved supply entities. The
        		// query can therefore return rows that match one entity on some fields and another
        		// entity on the rest, and the loop below settles the exact match.
        		qf.add(new QFilter(entry.getString("destfieldflag"), QCP.in, values));
    		}
			try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "mrp_requiredatas", sql.toString(),
					qf.toArray(new QFilter[0]), "createdatefield")) {
				sql.setLength(0);
				sql.append("update t_mrp_requiredatas set frelationbillid = ? where fid = ?");
				List<Object[]> list = new ArrayList<>(16); //更新物需数据的关联物供字段
				for(Row row:dataSet) {
					if(!StringUtils.isBlank(row.getString("relationbillid"))) //关联物供字段不为空的就不需要关联了
						continue;
					for(DynamicObject obj :updateList) {
						boolean mismatch = false;
						for(Entry<String,String> field : map.entrySet()) {
							// The rule is the same as on the requirement side: reference fields
							// compare by primary key, plain fields by equality, and a null row value
							// only matches a null entity value.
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
						if(!mismatch) {//如果所有字段都相等则给关联的物供ID
							// Parameter order follows the SQL placeholders: the supply entity's key
							// goes into frelationbillid, and the requirement row id selects the row.
							list.add(new Object[] {obj.getPkValue(),row.get("id")});
							// The first matching supply entity wins for this requirement row, and
							// further entities are not tried.
							break;
						}
					}
				}
				if(!list.isEmpty()) {
					DB.executeBatch(DBRoute.of("scm"),sql.toString(),list);
				}
			}
    	}
    }
}
