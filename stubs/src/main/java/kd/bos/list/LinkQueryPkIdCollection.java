// Stand-in for the host platform (kd.bos): the keys of the records a list is opened on.
package kd.bos.list;

import java.util.ArrayList;

public class LinkQueryPkIdCollection extends ArrayList<LinkQueryPkId> {
}
