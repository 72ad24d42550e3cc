/*
 * Routes custom events from the spreadsheet control keyed by getSpreadKey to handlers in the
 * plugin. A selection change stores its start and end rows in a SpreadSelector, which subclasses
 * read back through getSpreadSelector. A context-menu click calls, by reflection, the public
 * one-argument method named by the item's key. A double click on a locked cell calls
 * doubleClickLockedCell. Every event reaches the superclass first, and events from other controls
 * stop there.
 */
package kd.pmgt.pmbs.common.spread;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.InvocationTargetException;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.pmgt.pmbs.common.spread.control.SpreadContainer;
import kd.pmgt.pmbs.common.spread.domain.SpreadSelector;

/**
 * 表格控件表单插件基类：接收控件的选区、右键菜单和双击事件
 */
public class SpreadBasePlugin extends AbstractFormPlugin {

    private static final String SPREAD_KEY = "spreadap";

    protected SpreadContainer spreadContainer;

    private SpreadSelector spreadSelector;

    /**
     * Subclasses can override this to listen to another control, because customEvent compares the
     * event key against this value rather than the constant.
     */
    public String getSpreadKey() {
        return SPREAD_KEY;
    }

    /**
     * Null until the first selectionChanged event arrives; after that it holds only the latest
     * selection.
     */
    public SpreadSelector getSpreadSelector() {
        return spreadSelector;
    }

    /**
     * Empty hook for subclasses; row and col are the event's row and col fields, and either reads
     * as 0 when missing.
     */
    public void doubleClickLockedCell(int row, int col) {
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        if (!StringUtils.equals(getSpreadKey(), e.getKey())) {
            return;
        }
        JSONObject args = JSON.parseObject(e.getEventArgs());
        switch (e.getEventName()) {
            case "selectionChanged":
                // Column bounds in the event are ignored, so {"startRow":3,"endRow":4} yields a
                // selector covering rows 3 to 4.
                spreadSelector = new SpreadSelector(args.getIntValue("startRow"), args.getIntValue("endRow"));
                break;
            case "contextMenuClick":
                // 右键菜单项的标识即本插件中同名的公共方法
                try {
                    // getMethod finds only public methods, inherited ones included, that take
                    // exactly one Object parameter. That parameter gets the raw argument string. A
                    // key with no such method ends as IllegalStateException.
                    getClass().getMethod(args.getString("key"), Object.class).invoke(this, e.getEventArgs());
                } catch (InvocationTargetException ex) {
                    // The handler's own runtime exceptions are rethrown unchanged, while checked
                    // exceptions and errors are wrapped.
                    if (ex.getCause() instanceof RuntimeException) {
                        throw (RuntimeException) ex.getCause();
                    }
                    throw new IllegalStateException(ex.getCause());
                } catch (ReflectiveOperationException ex) {
                    throw new IllegalStateException(ex);
                }
                break;
            case "doubleClickLockedCell":
                doubleClickLockedCell(args.getIntValue("row"), args.getIntValue("col"));
                break;
            default:
                break;
        }
    }
}
