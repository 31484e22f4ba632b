/* Stand-in for the host platform: a query entity type over a main entity type. */
package kd.bos.entity;

public class QueryEntityType extends MainEntityType {
    private final MainEntityType mainEntityType;

    public QueryEntityType(String name, MainEntityType mainEntityType) {
        super(name);
        this.mainEntityType = mainEntityType;
    }

    public MainEntityType getMainEntityType() {
        return mainEntityType;
    }
}
