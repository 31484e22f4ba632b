/*
 * Serves the test classes as a thin layer over Example. load reads a data file by name, run builds
 * Example's argument array from a plug-in name under kd.mmc.mrp.opplugin, and record finds a
 * stored record by primary key.
 */
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;

/** Runs a job as the example does, on a data file of example/data. */
public class Jobs {

    public static void load(String dataFile) throws Exception {
        Example.load(new String(Files.readAllBytes(Paths.get("example/data", dataFile)), StandardCharsets.UTF_8));
    }

    public static JSONObject run(String plugin, String entity, String key, String... files) throws Exception {
        // args[3], the data file slot, is left null because Example.run does not read it; the
        // Excel files go from index 4 on.
        String[] args = new String[4 + files.length];
        args[0] = "kd.mmc.mrp.opplugin." + plugin;
        args[1] = entity;
        args[2] = key;
        System.arraycopy(files, 0, args, 4, files.length);
        return Example.run(args);
    }

    public static DynamicObject record(String entity, long id) {
        // Gives the first record whose primary key DB.same matches the id, or null.
        return DB.table(entity).stream().filter(r -> DB.same(r.getPkValue(), id)).findFirst().orElse(null);
    }
}
