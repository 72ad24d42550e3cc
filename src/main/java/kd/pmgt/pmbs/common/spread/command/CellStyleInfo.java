/*
 * Holds the style for a set of cells as short-named fields, each of which may stay null.
 * SpreadContainer converts it to JSON, so a style with only bkc set arrives as an object holding
 * just bkc, and one with nothing set arrives empty, as the report test's row styles show.
 */
package kd.pmgt.pmbs.common.spread.command;

import java.util.List;

/**
 * 单元格样式；未设置的项为 null，不会发给控件
 */
public class CellStyleInfo {

    /**
     * 垂直对齐
     */
    private VerticalAlignEnum va;

    /**
     * 水平对齐
     */
    private HorizontalAlignEnum ha;

    /**
     * 边框线型
     */
    private List<String> bls;

    /**
     * 边框颜色
     */
    private List<String> blc;

    /**
     * 数字格式
     */
    private String fm;

    /**
     * 背景色
     */
    private String bkc;

    public VerticalAlignEnum getVa() {
        return va;
    }

    public void setVa(VerticalAlignEnum va) {
        this.va = va;
    }

    public HorizontalAlignEnum getHa() {
        return ha;
    }

    public void setHa(HorizontalAlignEnum ha) {
        this.ha = ha;
    }

    /**
     * The border lists are kept and returned as the same list objects, so later changes to the
     * caller's list show in a style sent afterwards.
     */
    public List<String> getBls() {
        return bls;
    }

    public void setBls(List<String> bls) {
        this.bls = bls;
    }

    public List<String> getBlc() {
        return blc;
    }

    public void setBlc(List<String> blc) {
        this.blc = blc;
    }

    public String getFm() {
        return fm;
    }

    public void setFm(String fm) {
        this.fm = fm;
    }

    public String getBkc() {
        return bkc;
    }

    public void setBkc(String bkc) {
        this.bkc = bkc;
    }
}
