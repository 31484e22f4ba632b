/*
 * Parses uploaded Excel files for a batch import of benchmark results and limits the import to
 * overriding existing records matched by id. resolveExcel walks every uploaded file, resolves the
 * main entity type and passes the rows to BenchmarkResultImportSheetHandler. A failure on one file
 * is logged against that file's URL, and the loop goes on to the next file. The remaining
 * overrides fix the options: the import type is override, the key field is id, id is the only
 * override field offered, and three option controls are locked.
 */
package kd.mmc.mrp.opplugin.benchmark;

import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.HeartBeat;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.impt.ExcelReader;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class BenchmarkResultImportPlugin extends BatchImportPlugin {

    private static Log log = LogFactory.getLog(BenchmarkResultImportPlugin.class);

    /**
     * Each URL is always marked resolved in the finally block, even after an error, so no file is
     * left waiting as unresolved.
     */
    protected void resolveExcel() {
        FileService service = FileServiceFactory.getAttachmentFileService();
        ExcelReader reader = new ExcelReader();
        Map<String, Object> option = ctx.getOption();
        for (String url : ctx.getAllUrls()) {
            try {
                try (InputStream in = service.getInputStream(url)) {
                    MainEntityType mainEntityType = this.buildMainEntityType((JSONObject) null);
                    // When the built type is a query entity type, the handler is given its
                    // underlying main entity type instead.
                    if (mainEntityType instanceof QueryEntityType) {
                        QueryEntityType queryEntityType = ((QueryEntityType) mainEntityType);
                        mainEntityType = (MainEntityType) queryEntityType.getMainEntityType();
                    }
                    reader.read(in, new BenchmarkResultImportSheetHandler(ctx, mainEntityType, url, option, new HeartBeat()));
                }
            } catch (Throwable e) {
                log.error(e);
                if (SystemParamServiceHelper.isShowStackTrace()) {
                    ctx.getLogger(url).log(0, e);
                } else {
                    Throwable cause = e.getCause();
                    // The exception's own message is shown only when its cause is a
                    // KDBizException; any other failure shows the generic parse-error text.
                    String importErrMsg = cause instanceof KDBizException ? e.getMessage() : ResManager.loadKDString("解析异常，请查日志分析", "BatchImportPlugin_1", "bos-import");
                    ctx.getLogger(url).log(0, importErrMsg);
                }
                // A failed file still gets an empty bill data entry with zero counts.
                ctx.addBillData(url, new ImportBillData(new JSONObject(), 0, 0));
            } finally {
                ctx.setResolveComplete(url);
            }
        }

    }

    @Override
    public List<ComboItem> getOverrideFieldsConfig() {
        List<ComboItem> list = super.getOverrideFieldsConfig();
        List<ComboItem> newlist = new ArrayList<>();
        for(ComboItem comboItem : list){
            // Only the entry whose value is id is kept; if the parent list has no such entry, the
            // result is empty.
            if ("id".equals(comboItem.getValue())){
                newlist.add(comboItem);
            }
        }
        return newlist;
    }


    @Override
    public List<String> getDefaultLockUIs() {
        List<String> lockList = new ArrayList<>();
        lockList.add("radiofield");
        lockList.add("radiofield2");
        lockList.add("keyfields");
        return lockList;
    }

    @Override
    public String getDefaultKeyFields(){
        return "id";
    }

    @Override
    public String getDefaultImportType(){
        return "override";
    }
}
