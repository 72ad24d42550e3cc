// Stand-in for the host platform (kd.bos): listens to toolbar item clicks.
package kd.bos.form.control.events;

public interface ItemClickListener {

    void itemClick(ItemClickEvent event);
}
