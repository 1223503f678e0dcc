package oracle.ias.cache;

/**
 * One entry of a region as a listing gives it: its name, its group and its object.
 */
class ListObject {
    Object name;
    String group;
    Object value;

    ListObject(Object name, String group, Object value) {
        this.name = name;
        this.group = group;
        this.value = value;
    }

    public String toString() {
        return name + " group=" + group + " value=" + value;
    }
}
