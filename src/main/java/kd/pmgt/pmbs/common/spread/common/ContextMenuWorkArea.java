package kd.pmgt.pmbs.common.spread.common;

/**
 * 右键菜单项生效的区域
 */
public class ContextMenuWorkArea {

    /**
     * 是否在单元格区域生效
     */
    private boolean viewport;

    public boolean isViewport() {
        return viewport;
    }

    /**
     * Returns this so the setter can be chained right after construction; viewport is false until
     * set.
     */
    public ContextMenuWorkArea setViewport(boolean viewport) {
        this.viewport = viewport;
        return this;
    }
}
