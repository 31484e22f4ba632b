/* Stand-in for the host platform: numbers from coding rules; none is set up here, so there is no number. */
package kd.bos.servicehelper.coderule;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {
    public static String getNumber(String entity, DynamicObject data, String orgId) {
        return null;
    }
}
