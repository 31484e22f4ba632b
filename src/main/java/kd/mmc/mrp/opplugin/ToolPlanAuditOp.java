/*
 * After a tool-requirement change bill is audited, copies the bill's newly added entries onto the
 * tool-requirement plan recorded as its source in the business-flow tracker. The plans are loaded,
 * receive new entries with fresh ids and continuing sequence numbers, and are saved. A batched SQL
 * update writes each new plan entry's ids back onto the matching change entry as its source. The
 * field list synFields is both loaded for the operation and copied field by field.
 */
package kd.mmc.mrp.opplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 
 * 工具需求信息异动单审核反写操作插件
 * 
 *
 */
public class ToolPlanAuditOp extends AbstractOperationServicePlugIn {

	/**
	 * Creates the new plan entry objects and their long ids.
	 */
	private ORM orm = ORM.create();
	
	/**
	 * These are the entry fields copied from a change entry to a new plan entry.
	 * onPreparePropertys adds each of them so they are loaded.
	 */
	private static final String[] synFields = {"start"
			,"end","cardno","resource","tooltype","checkgbill","suppyidtype","uselevel","suppy","qty","unit",
			"usetime","stime","ftime","toolsub","resourcetd","shortqty","result"};

	public void onPreparePropertys(PreparePropertysEventArgs e) {
		e.getFieldKeys().add("entryentity.*");
		e.getFieldKeys().add("entryentity.sourcebillnumber");
		e.getFieldKeys().add("entryentity.srcbillentryid");
		e.getFieldKeys().add("entryentity.srcbillid");
		for(String field:synFields) {
			e.getFieldKeys().add("entryentity." + field);
		}
	}
	/**
	 * 
	 * 反写工具需求计划
	 */
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		String operate = e.getOperationKey();
		if("audit".equals(operate)) {
			DynamicObject[] dynamicObjects = e.getDataEntities();
			Set<Long> tidSet = new HashSet<>(dynamicObjects.length);
			Map<Long,DynamicObjectCollection> entryMap = new HashMap<>(dynamicObjects.length);
			for(DynamicObject dynamicObject : dynamicObjects) {
				// A missing id is kept as 0 so the set and the map still get a key.
				Long id = 0L;
				if(dynamicObject.get("id")!=null) {
					id = dynamicObject.getLong("id");
				}
				tidSet.add(id);
				DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("entryentity");
				Iterator<DynamicObject> entryIts = dynamicObjectCollection.iterator();
				DynamicObject entryDynamicObject;
				// 只保留没有源分录的新增分录
				while(entryIts.hasNext()) {
					entryDynamicObject = entryIts.next();
					if(entryDynamicObject.get("srcbillentryid")!=null&&
							0L!=entryDynamicObject.getLong("srcbillentryid")) {
						entryIts.remove();
					}
				}
				if(!dynamicObjectCollection.isEmpty())//分录不为空才计算
					entryMap.put(id, dynamicObjectCollection);
			}
			TableDefine tableDefine = EntityMetadataCache.loadMainTableDefine("msplan_toolneedplan");
			Map<Long,Set<Long>> changeMap = new HashMap<>(dynamicObjects.length);
			Set<Long> sourceSet = new HashSet<>(dynamicObjects.length);
			//更新分录的原需求单据ID
			String updateChangeEntrySql = "update t_msplan_tlxneedplanentry set fsrcbillid = ?, "
					+ "fsrcbillentryid= ?, fsourceentryseq = ?, fsourcebilltype = ?, fsourcebillnumber = ? where fentryid = ?";
			List<Object[]> paramList = new ArrayList<>(dynamicObjects.length);
			// Tracker rows are limited to links whose target is one of the audited bills and whose
			// source table is the plan's main table.
			try(DataSet dataSet = QueryServiceHelper.queryDataSet(ToolPlanAuditOp.class.getName(),
					"botp_billtracker", "stableid, sbillid, tbillid", new QFilter[] { new QFilter("tbillid", "in", tidSet),
							new QFilter("stableid", "=", tableDefine.getTableId()) },
					null)) {
				while (dataSet.hasNext()) {
					Row row = dataSet.next();
					Long sbillId = 0L;
					if (row.get("sbillid") != null && 0L != row.getLong("sbillid")) {
						sbillId = row.getLong("sbillid");
						sourceSet.add(sbillId);
					}
					
					Long tbillid = 0L;
					if (row.get("tbillid") != null && 0L != row.getLong("tbillid")) {
						tbillid = row.getLong("tbillid");
					}
					if (sbillId == 0 || tbillid == 0)// 源单或目标单ID为空的不处理
						continue;
					// The map is keyed by source plan id and keeps every audited bill linked to
					// the plan, in the order read.
					changeMap.computeIfAbsent(sbillId, k -> new LinkedHashSet<>()).add(tbillid);
				}
			}
			DynamicObject[] sourceObjects = BusinessDataServiceHelper.load(sourceSet.toArray(), EntityMetadataCache.getDataEntityType("msplan_toolneedplan"));
			Set<DynamicObject> updateObjects = new HashSet<>(sourceObjects.length);
			for(DynamicObject dynamicObject : sourceObjects) {
				for(Long changeBillId : changeMap.getOrDefault(dynamicObject.getLong("id"), new HashSet<>())) {
					// An audited bill that kept no new entries is skipped; a plan that receives
					// none is not saved.
					if(changeBillId!=0&&entryMap.get(changeBillId)!=null) {//有异动且非源数据
						DynamicObjectCollection changeColl = entryMap.get(changeBillId);
						DynamicObjectCollection sourceColl = dynamicObject.getDynamicObjectCollection("entryentity");
						int sourceSize = sourceColl.size();
						DynamicObject sourceEntry;
						for(int i = 0;i < changeColl.size();i++) {
							DynamicObject changeObj = changeColl.get(i);
							sourceEntry = newEntryObject(orm,"msplan_toolneedplan.entryentity");
							Long entryId = newEntryId(orm,"msplan_toolneedplan.entryentity");
							sourceEntry.setParent(dynamicObject);
							// Sequence numbers continue after the plan's existing entries; for
							// example, a plan with 3 entries receiving 2 new ones gets seq 4 and 5.
							sourceSize++;
							int seq = sourceSize;
							sourceEntry.set("seq", seq);
							sourceEntry.set("id", entryId);
							synChangeToolToTool(changeObj,sourceEntry);//源单增加新记录
							sourceColl.add(sourceEntry);
							// This is the write-back row. The change entry with this id gets the plan
							// id, the new plan entry id, its seq, a fixed bill type value and the
							// plan's bill number as its source.
							paramList.add(new Object[]
									{dynamicObject.getLong("id"),entryId,seq,"1436969988240966656",dynamicObject.getString("billno"),changeObj.getLong("id")});
						}
						updateObjects.add(dynamicObject);
					}
				}
			}
			// Change entries are updated by direct SQL on the scm route. The plans with appended
			// entries are then saved through the save service.
			if(paramList.size()>0) {
				DB.executeBatch(DBRoute.of("scm"), updateChangeEntrySql, paramList);
			}
			if(updateObjects.size()>0) {
				SaveServiceHelper.save(updateObjects.toArray(new DynamicObject[0]));
			}
		}
	}
	private void synChangeToolToTool(DynamicObject changeObj,DynamicObject sourceEntry) {
		for(String field:synFields) {
			sourceEntry.set(field, changeObj.get(field));
		}
	}
	private DynamicObject newEntryObject(ORM orm,String entryName) {
		return orm.newDynamicObject(entryName);
	}
	private Long newEntryId(ORM orm,String entryName) {
		return orm.genLongId(entryName);
	}
}
