// Stand-in for the host platform (kd.bos): listens to row clicks of a grid.
package kd.bos.form.control.events;

public interface RowClickEventListener {
}
