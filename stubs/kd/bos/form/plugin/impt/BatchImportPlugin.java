/* Stand-in for the host platform: the base of an import plug-in; the host calls resolve for the uploaded files. */
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.field.ComboItem;

public abstract class BatchImportPlugin {
    protected ImportContext ctx;

    /** Host side: parses the context's files. */
    public void resolve(ImportContext ctx) {
        this.ctx = ctx;
        resolveExcel();
    }

    protected abstract void resolveExcel();

    protected MainEntityType buildMainEntityType(JSONObject config) {
        return EntityMetadataCache.getDataEntityType(ctx.getEntityName());
    }

    /** The fields that the entity's stored records hold. */
    public List<ComboItem> getOverrideFieldsConfig() {
        Set<String> fields = new LinkedHashSet<>();
        for (DynamicObject record : DB.table(ctx.getEntityName())) {
            fields.addAll(record.getValues().keySet());
        }
        List<ComboItem> items = new ArrayList<>();
        fields.forEach(field -> items.add(new ComboItem(field)));
        return items;
    }

    public abstract List<String> getDefaultLockUIs();

    public abstract String getDefaultKeyFields();

    public abstract String getDefaultImportType();
}
