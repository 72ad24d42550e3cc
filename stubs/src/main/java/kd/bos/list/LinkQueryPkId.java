// Stand-in for the host platform (kd.bos): the key of one record a list is opened on.
package kd.bos.list;

public class LinkQueryPkId {

    private final Object id;

    public LinkQueryPkId(Object id) {
        this.id = id;
    }

    public Object getId() {
        return id;
    }
}
