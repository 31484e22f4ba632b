/* Stand-in for the host platform: the type of a DataSet field. */
package kd.bos.algo;

public class DataType {
    public static final DataType IntegerType = new DataType();
    public static final DataType LongType = new DataType();
}
