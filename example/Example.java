/*
 * Plays the host's part for one plug-in: loads a JSON data file into the host stand-in's store,
 * runs the plug-in's operation on every record of the entity (or, for an import plug-in, parses
 * the Excel files) and prints what came out, with the recorded SQL and the whole store, in JSON.
 *
 * Usage: <plug-in class> <entity> <operation key> <data.json> [<excel file> ...]
 */
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Example keeps no state of its own: load and run both work through DB.TABLES and DB.BATCHES, so
 * load must come first, and each load wipes whatever an earlier run left behind.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        // Four arguments are needed because run reads args[0] to args[2] and main reads the data
        // file from args[3]; any further arguments are the Excel files of an import.
        if (args.length < 4) {
            System.err.println("usage: <plug-in class> <entity> <operation key> <data.json> [<excel file> ...]");
            System.exit(2);
        }
        // POI logs through Log4j 2, which has no implementation here.
        System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        // The data file is read as UTF-8 and loaded before run, so the plug-in finds the store
        // already filled.
        load(new String(Files.readAllBytes(Paths.get(args[3])), StandardCharsets.UTF_8));
        // The top level of the result is printed with no indent; each nested map adds two spaces.
        print("", run(args));
    }

    /** Prints a record, or a list of plain values, on one line, and other lists and maps item by item. */
    private static void print(String indent, Map<String, Object> values) {
        values.forEach((key, value) -> {
            // A list counts as nested only when some item is itself a list or map, for example the
            // array of bills under "billdata"; a list of plain strings such as "lockuis" is
            // printed on one line.
            boolean nested = value instanceof Collection && ((Collection<?>) value).stream()
                    .anyMatch(item -> item instanceof Collection || item instanceof Map);
            if (value instanceof Map) {
                System.out.println(indent + key + ":");
                // The maps that run builds are all JSONObjects, so the cast holds for its output.
                print(indent + "  ", (JSONObject) value);
            } else if (nested) {
                System.out.println(indent + key + ":");
                ((Collection<?>) value).forEach(item -> System.out.println(indent + "  " + JSON.toJSONString(item,
                        SerializerFeature.WriteDateUseDateFormat, SerializerFeature.DisableCircularReferenceDetect)));
            } else {
                System.out.println(indent + key + ": " + JSON.toJSONString(value, SerializerFeature.WriteDateUseDateFormat));
            }
        });
    }

    /** Runs the plug-in on the loaded store and gives what came out. */
    @SuppressWarnings("unchecked")
    public static JSONObject run(String... args) throws ReflectiveOperationException {
        // The class must be on the class path; its kind, not the operation key, picks which of the
        // two paths below runs.
        Class<?> type = Class.forName(args[0]);
        String entity = args[1];
        JSONObject out = new JSONObject(true);
        // Only a subclass of BatchImportPlugin takes the import path; any other class is cast
        // unchecked to an operation plug-in.
        if (BatchImportPlugin.class.isAssignableFrom(type)) {
            BatchImportPlugin plugin = (BatchImportPlugin) type.newInstance();
            // The Excel files are the arguments from index 4 on, so with exactly four arguments
            // the list is empty; on this path args[2] is not read.
            ImportContext ctx = new ImportContext(entity, Arrays.asList(args).subList(4, args.length));
            plugin.resolve(ctx);
            // Each file gets its own section keyed by its path, holding the parsed bills, the
            // logged lines and whether its parse finished.
            for (String url : ctx.getAllUrls()) {
                JSONObject file = new JSONObject(true);
                JSONArray bills = new JSONArray();
                ctx.getBillData(url).forEach(bill -> bills.add(bill.getData()));
                file.put("billdata", bills);
                file.put("log", ctx.getLogger(url).getLines());
                file.put("resolved", ctx.isResolveComplete(url));
                out.put(url, file);
            }
            out.put("importtype", plugin.getDefaultImportType());
            out.put("keyfields", plugin.getDefaultKeyFields());
            JSONArray overrideFields = new JSONArray();
            // Only the value of each override-field item is kept.
            plugin.getOverrideFieldsConfig().forEach(item -> overrideFields.add(item.getValue()));
            out.put("overridefields", overrideFields);
            out.put("lockuis", plugin.getDefaultLockUIs());
        } else {
            OperationServiceHelper.register(entity, args[2], (Class<? extends AbstractOperationServicePlugIn>) type);
            try {
                // Every record of the entity's table, as DB.copyAll gives it, is handed to the
                // operation at once.
                OperationResult result = OperationServiceHelper.executeOperate(args[2], entity,
                        DB.copyAll(DB.table(entity)).toArray(new DynamicObject[0]), OperateOption.create());
                out.put("success", result.isSuccess());
                out.put("errors", result.getAllErrorInfo());
            } catch (RuntimeException e) {
                out.put("success", false);
                out.put("exception", e.toString());
            }
        }
        JSONArray sql = new JSONArray();
        // Each recorded batch is an Object[] of route, SQL text and parameters at index 0, 1 and
        // 2; batches from both paths are listed.
        for (Object[] batch : DB.BATCHES) {
            JSONObject statement = new JSONObject(true);
            statement.put("route", batch[0]);
            statement.put("sql", batch[1]);
            statement.put("params", batch[2]);
            sql.add(statement);
        }
        out.put("sql", sql);
        out.put("store", toJson(DB.TABLES));
        return out;
    }

    /**
     * Loads the store: top-level keys are entity names, each an array of records; a nested object
     * is a reference and a nested array an entry collection; whole numbers become Long.
     */
    public static void load(String json) {
        // Both the tables and the SQL batches are cleared, so a second load, as each test makes,
        // starts from an empty store.
        DB.TABLES.clear();
        DB.BATCHES.clear();
        // OrderedField keeps the keys in file order, so tables are created and fields are set in
        // the order the file gives them.
        JSONObject root = JSON.parseObject(json, Feature.OrderedField);
        for (String entity : root.keySet()) {
            // Each top-level value must be an array of objects; any other shape fails on the cast.
            for (Object record : root.getJSONArray(entity)) {
                DB.table(entity).add(toRecord(entity, (JSONObject) record));
            }
        }
    }

    private static DynamicObject toRecord(String type, JSONObject json) {
        DynamicObject record = new DynamicObject(type);
        for (Map.Entry<String, Object> field : json.entrySet()) {
            Object value = field.getValue();
            if (value instanceof JSONObject) {
                // A nested object becomes a record typed by its field name, so "material": {…}
                // gives a record of type "material".
                value = toRecord(field.getKey(), (JSONObject) value);
            } else if (value instanceof JSONArray) {
                DynamicObjectCollection rows = new DynamicObjectCollection();
                for (Object row : (JSONArray) value) {
                    // Entry rows are typed as entity.field; for example, rows under "entryentity"
                    // of mrp_benchmarkresult get the type "mrp_benchmarkresult.entryentity".
                    rows.add(toRecord(type + "." + field.getKey(), (JSONObject) row));
                }
                value = rows;
            } else if (value instanceof Integer || value instanceof java.math.BigInteger) {
                // A whole number such as 5 is stored as 5L, so every whole number in the store is
                // a Long. Strings, booleans and decimals are kept as fastjson parsed them.
                value = ((Number) value).longValue();
            }
            record.set(field.getKey(), value);
        }
        return record;
    }

    /**
     * toJson converts the store into JSON recursively. A record is turned into its value map and
     * then into an object with string keys. A collection becomes an array, and any other value is
     * returned as it is. A record holding an entry collection therefore becomes an object that
     * holds an array of objects.
     */
    private static Object toJson(Object value) {
        // The record is unwrapped first so that the Map branch below handles it like any other
        // map.
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getValues();
        }
        if (value instanceof Map) {
            JSONObject json = new JSONObject(true);
            ((Map<?, ?>) value).forEach((key, item) -> json.put(String.valueOf(key), toJson(item)));
            return json;
        }
        if (value instanceof Collection) {
            JSONArray json = new JSONArray();
            ((Collection<?>) value).forEach(item -> json.add(toJson(item)));
            return json;
        }
        return value;
    }
}
