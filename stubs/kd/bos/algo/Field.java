/* Stand-in for the host platform: a named, typed DataSet field. */
package kd.bos.algo;

public class Field {
    final String name;

    public Field(String name, DataType type) {
        this.name = name;
    }
}
