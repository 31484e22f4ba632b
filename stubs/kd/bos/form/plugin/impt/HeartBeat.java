/* Stand-in for the host platform: keeps a long import alive; there is nothing to keep alive here. */
package kd.bos.form.plugin.impt;

public class HeartBeat {
}
