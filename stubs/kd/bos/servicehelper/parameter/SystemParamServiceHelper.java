/* Stand-in for the host platform: system parameters; stack traces are not shown to users. */
package kd.bos.servicehelper.parameter;

public class SystemParamServiceHelper {
    public static boolean isShowStackTrace() {
        return false;
    }
}
