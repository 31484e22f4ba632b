/*
 * Helpers of the benchmark sync: the option of its background operations on mpdm_benchmark, and
 * the text of a failed operation's result.
 */
package kd.mmc.mrp.benchmark.util;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;

public class BenchMarkHelper {

    /** Runs in the background: warnings are passed and nobody is asked. */
    public static OperateOption getOperateOption() {
        OperateOption option = OperateOption.create();
        option.setVariableValue("ignorewarn", String.valueOf(true));
        option.setVariableValue("ignoreinteraction", String.valueOf(true));
        return option;
    }

    /** The result's error messages in one text, or its message where it holds none. */
    public static String getErrorString(OperationResult result) {
        List<String> errors = result.getAllErrorInfo();
        return errors.isEmpty() ? result.getMessage() : String.join(" ", errors);
    }
}
